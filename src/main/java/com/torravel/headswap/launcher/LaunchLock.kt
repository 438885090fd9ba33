package com.torravel.headswap.launcher

/**
 * The launch invariant, as a pure class so the rules are tested without an
 * activity: ONE launch is owned at a time. The lock clears on [finish] or
 * once the timeout has passed.
 */
class LaunchLock(private val timeoutMs: Long = 8_000L) {
    /** The launch that currently owns the lock, or null if it is free. */
    var key: String? = null; private set
    /**
     * begin overwrites since, so starting a new launch restarts the timeout.
     */
    private var since = 0L

    /** Takes the lock for [key], starting the timeout at [now]. */
    fun begin(key: String, now: Long) { this.key = key; since = now }

    /** Releases the lock for the next launch. */
    fun finish() { key = null }

    /**
     * True while a launch holds the lock. Past the timeout a held lock
     * self-clears, so launching can never wedge forever.
     */
    fun isLocked(now: Long): Boolean {
        if (key == null) return false
        // Expiry is inclusive: begun at 1000 with 8000 ms, the lock is free at 9000. This check
        // also clears key.
        if (now - since >= timeoutMs) { key = null; return false }
        return true
    }
}
