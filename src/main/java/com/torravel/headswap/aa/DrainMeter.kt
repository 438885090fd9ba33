/*
 * The rate divides video bytes by summed write duration rather than by elapsed time. Window
 * counters are unsynchronized; only bytesPerSec is volatile for readers.
 */
package com.torravel.headswap.aa

// Оценка скорости слива видеобайтов по окнам; значение сглаживается между окнами.
class DrainMeter(private val windowMs: Long = WINDOW_MS) {

    @Volatile
    var bytesPerSec = 0.0
        private set

    private var winVideoBytes = 0L
    private var winBusyNs = 0L
    private var winStartMs = NEVER

    fun onWrite(nowMs: Long, video: Boolean, bytes: Int, durNs: Long) {
        if (winStartMs == NEVER) winStartMs = nowMs
        if (video) winVideoBytes += bytes
        winBusyNs += durNs
        // The write that closes a window still counts toward it.
        if (nowMs - winStartMs < windowMs) return
        val busy = winBusyNs
        // Windows without video or with under 50 ms busy keep the old estimate; e.g. 3,000,000
        // bytes in 200 ms busy is 15,000,000 B/s, which averages with a previous 10,000,000 to
        // 12,500,000.
        if (winVideoBytes > 0 && busy >= MIN_BUSY_NS) {
            val sample = winVideoBytes.toDouble() * 1e9 / busy
            val prev = bytesPerSec
            bytesPerSec = if (prev <= 0.0) sample else ALPHA * sample + (1 - ALPHA) * prev
        }
        winStartMs = nowMs
        winVideoBytes = 0
        winBusyNs = 0
    }

    private companion object {
        const val NEVER = Long.MIN_VALUE
        const val WINDOW_MS = 1_000L
        const val MIN_BUSY_NS = 50_000_000L
        const val ALPHA = 0.5
    }
}
