/*
 * Gives each connection at most two delayed recovery attempts, 1 s and then 3 s. It keeps the one
 * pending attempt by value, so a late callback holding an older attempt fails isCurrent and
 * consume.
 */
package com.torravel.headswap.dex

internal class DesktopRecoveryPolicy {
    data class Attempt(val token: Long, val number: Int, val delayMs: Long)

    private var attempts = 0
    private var serial = 0L
    private var pending: Attempt? = null

    fun newConnection() {
        cancel()
        attempts = 0
    }

    fun begin(eligible: Boolean): Attempt? {
        if (!eligible || pending != null || attempts >= 2) return null
        attempts += 1
        serial += 1
        // The number restarts at 1 after newConnection, but the token keeps rising, so an old
        // attempt never equals a new one.
        pending = Attempt(serial, attempts, if (attempts == 1) 1_000L else 3_000L)
        return pending
    }

    fun isCurrent(attempt: Attempt): Boolean = pending == attempt

    fun consume(attempt: Attempt): Boolean {
        if (!isCurrent(attempt)) return false
        pending = null
        return true
    }

    fun cancel() {
        pending = null
        serial += 1
    }
}
