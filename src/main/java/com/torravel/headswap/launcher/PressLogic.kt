/*
 * Holds press timing constants and classifies a press by duration.
 */
package com.torravel.headswap.launcher

object PressLogic {
    const val LONG_MS = 600L
    const val DEBOUNCE_MS = 400L
    const val COLD_START_MS = 8000L
    const val LONG_HU_EXIT_MS = 1000L

    /**
     * The threshold is inclusive: down 0 and up 600 give LONG unless allowLong is false.
     */
    fun classify(downMs: Long, upMs: Long, allowLong: Boolean, longMs: Long = LONG_MS): Press =
        if (allowLong && upMs - downMs >= longMs) Press.LONG else Press.TAP
}
