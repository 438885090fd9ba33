/*
 * Tracks at most one activation as a lease holding its stop callback. begin fails while a lease is
 * held, end clears it only for the matching lease, and requestStop marks it stopping once before
 * calling the callback.
 */
package com.torravel.headswap.dex

internal class DelegatedBootstrapState {
    internal class Lease internal constructor(internal val stop: () -> Unit) {
        internal var stopping = false
    }

    private var current: Lease? = null

    @Synchronized
    fun begin(stop: () -> Unit): Lease {
        check(current == null) { "Активация уже выполняется" }
        return Lease(stop).also { current = it }
    }

    @Synchronized
    fun isActive(): Boolean = current?.stopping == false

    @Synchronized
    fun end(lease: Lease) {
        if (current === lease) current = null
    }

    fun requestStop(): Boolean {
        val lease = synchronized(this) {
            val activeLease = current?.takeIf { !it.stopping } ?: return false
            activeLease.also { it.stopping = true }
        }
        // The stop callback runs outside the lock
        lease.stop()
        return true
    }
}
