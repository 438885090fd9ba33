package com.torravel.headswap.aa

/**
 * Общее правило переполнения очереди видео.
 *
 * hard cap        = 30 кадров / max(64 KiB, drainBytesPerSec * 500 / 1000), 512 KiB если дренаж не измерен;
 * policy backlog  = max(real, 1000 мс) в течение 1.5 с после overflow;
 */
object VideoQueueLimit {
    const val MAX_FRAMES = 30
    const val MIN_BYTES = 64 * 1024L
    const val MAX_BACKLOG_MS = 500L
    const val OVERFLOW_BACKLOG_MS = 1000.0
    const val OVERFLOW_HOLD_MS = 1500L
    const val UNMEASURED_MAX_BYTES = 512 * 1024L

    fun overflow(queueFrames: Int, queueBytes: Long, drainBytesPerSec: Double): Boolean {
        // More than 30 frames is an overflow whatever the byte size.
        if (queueFrames > MAX_FRAMES) return true
        val maxBytes = if (drainBytesPerSec > 0) {
            // At 1,000,000 B/s the cap is 500,000 bytes. Below 131,072 B/s the 64 KiB floor
            // applies.
            maxOf(((drainBytesPerSec * MAX_BACKLOG_MS) / 1000.0).toLong(), MIN_BYTES)
        } else {
            UNMEASURED_MAX_BYTES
        }
        return queueBytes > maxBytes
    }

    /**
     * Backlog-значение для policy: если с последнего переполнения прошло < [OVERFLOW_HOLD_MS],
     * берём max(real, [OVERFLOW_BACKLOG_MS]). Иначе - реальный.
     */
    fun policyBacklogMs(realMs: Long, sinceOverflowMs: Long): Double =
        if (sinceOverflowMs in 0 until OVERFLOW_HOLD_MS) {
            maxOf(realMs.toDouble(), OVERFLOW_BACKLOG_MS)
        } else {
            realMs.toDouble()
        }

    /** Очередь в мс от размера в байтах и измеренного дренажа; 0 если дренаж неизвестен. */
    fun backlogMs(queueBytes: Long, drainBytesPerSec: Double): Long =
        if (drainBytesPerSec > 0) (queueBytes * 1000L / drainBytesPerSec).toLong() else 0L
}
