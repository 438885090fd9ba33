package com.torravel.headswap.aa

/**
 * One-shot timer on a shared scheduler. [start] replaces a pending run; [onFire] runs when start
 * is given no block of its own.
 */
class AudioTimer(
    private val sched: (Long, Runnable) -> MicTimerHandle,
    private val onFire: () -> Unit = {},
) {
    private var handle: MicTimerHandle? = null
    private var gen = 0

    /** True between [start] and the run or [cancel]. */
    var pending = false
        @Synchronized get
        private set

    fun start(delayMs: Long, block: () -> Unit = onFire) {
        val g = synchronized(this) {
            cancelLocked()
            pending = true
            ++gen
        }
        val h = sched(delayMs, Runnable {
            // A run left over from a cancelled or restarted timer does nothing.
            val due = synchronized(this) { (g == gen && pending).also { if (it) { pending = false; handle = null } } }
            if (due) block()
        })
        synchronized(this) { if (g == gen && pending) handle = h }
    }

    /** @return true if a run was pending. */
    @Synchronized
    fun cancel(): Boolean = cancelLocked()

    private fun cancelLocked(): Boolean {
        val was = pending
        pending = false
        gen++
        handle?.cancel()
        handle = null
        return was
    }
}
