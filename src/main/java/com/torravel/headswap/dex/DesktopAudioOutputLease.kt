package com.torravel.headswap.dex

/**
 * Capture lease for one audio output: capture is allowed while the lease is open
 * and the last completed write is fresh.
 */
class DesktopAudioOutputLease(private val startedAtMs: Long) {
    private var completedAtMs: Long? = null
    private var closed = false

    @Synchronized
    fun writeCompleted(nowMs: Long) {
        // Timestamps before the start or before the last completion are ignored, so completedAtMs
        // never moves backwards.
        if (!closed && nowMs >= startedAtMs &&
            nowMs >= (completedAtMs ?: startedAtMs)
        ) {
            completedAtMs = nowMs
        }
    }

    @Synchronized
    fun canCapture(nowMs: Long): Boolean {
        if (closed) return false
        // Before any write, the window counts from startedAtMs.
        val last = completedAtMs ?: startedAtMs
        // With last = 10_000, now = 13_000 passes and 13_001 fails. A now earlier than last also
        // fails.
        return nowMs >= last && nowMs - last <= FRESHNESS_MS
    }

    @Synchronized
    fun close() {
        // Closing is permanent, and later writes are ignored.
        closed = true
    }

    companion object {
        const val FRESHNESS_MS = 3_000L
    }
}
