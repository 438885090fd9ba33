package com.torravel.headswap.dex

/**
 * Чистая логика того, когда нужно будить спящий мир на прикосновении.
 */
object TouchWakePolicy {
    /** Будим только на SDK не выше этого. */
    const val MAX_SDK = 35

    const val WAIT_MS = 800L

    const val SETTLE_MS = 60L

    /**
     * Wakes only on touch-down with interactive known false; null never wakes, nor does SDK 36 or
     * a Samsung device.
     */
    fun shouldWake(
        sdk: Int,
        isDown: Boolean,
        interactive: Boolean?,
        manufacturer: String?,
    ): Boolean =
        sdk <= MAX_SDK && isDown && interactive == false &&
            !passesInputAsleep(manufacturer)

    /** На Samsung ввод во сне проходит сам — будить не нужно. */
    fun passesInputAsleep(manufacturer: String?): Boolean = manufacturer.equals("samsung", ignoreCase = true)
}
