/*
 * Holds process-wide Android Auto status text and counters as volatile fields plus an atomic frame
 * count; summary() formats them into a four-line report and reset() zeroes the counters.
 */
package com.torravel.headswap.aa

import java.util.concurrent.atomic.AtomicLong

object AaState {
    @Volatile var status: String = "не запущено"
    @Volatile var cert: String = "-"
    @Volatile var selftest: String = "-"
    val frames = AtomicLong(0)
    /**
     * Byte totals are shown in KiB by integer division, so 1536 bytes appears as 1.
     */
    fun summary(): String =
        "AA: $status\nAA cert: $cert  selftest: $selftest\n" +
        "AA кадров: ${frames.get()} (config $codecConfigs, ${bytes / 1024} КиБ)\n" +
        "МОСТ: в CarLife отправлено $bridgeSent, отброшено $bridgeDropped, звук ${audioBytes / 1024} КиБ"
    @Volatile var bytes: Long = 0
    @Volatile var codecConfigs: Long = 0
    @Volatile var setupError: String? = null
    @Volatile var bridgeSent: Long = 0
    @Volatile var bridgeDropped: Long = 0
    @Volatile var audioBytes: Long = 0
    @Volatile var running: Boolean = false
    /**
     * Status, cert, selftest, setupError and running are left unchanged.
     */
    fun reset() { frames.set(0); bytes = 0; codecConfigs = 0; bridgeSent = 0; bridgeDropped = 0; audioBytes = 0 }

    /** Учёт сбоев сервера. */
    val serverFailures = ServerFailures()
}
