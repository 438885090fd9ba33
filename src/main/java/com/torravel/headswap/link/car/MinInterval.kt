/*
 * Rate limiter: tryAcquire succeeds on the first call, and afterwards only once intervalMs has
 * passed since the last success.
 */
package com.torravel.headswap.link.car

class MinInterval(private val intervalMs: Long, private val clock: () -> Long) {
    private var last = -1L
    fun tryAcquire(): Boolean {
        val now = clock()
        return (last < 0 || now - last >= intervalMs).also { if (it) last = now }
    }
}
