package com.torravel.headswap.dex

/**
 * A generation is checked and its action is executed atomically, so a stale
 * token never runs its action.
 */
class DesktopAudioSessionGate {
    private var generation = 0L

    @Synchronized
    fun next(): Long {
        // Each call invalidates all earlier tokens. Token 0 matches until next() is first called.
        generation += 1L
        return generation
    }

    /**
     * The action runs under the lock, so a concurrent next() waits until it finishes.
     */
    fun runIfCurrent(token: Long, action: () -> Unit): Boolean =
        synchronized(this) {
            if (token != generation) return false
            action()
            true
        }
}
