/*
 * Queues registry entries whose apply step failed and retries them with doubling backoff. refresh
 * handles due routes in order of retryAt. A success removes the route. The first failure
 * reschedules it and ends the pass, so later routes wait for the next call.
 */
package com.torravel.headswap.dex

class DelegatedImeRoutes {
    private val pending = linkedMapOf<Int, Route>()

    @Synchronized
    fun add(entry: DelegatedInputRegistry.Entry) {
        // A new Route has retryAt 0, so it is due at once. Re-adding an id resets its backoff.
        pending[entry.id] = Route(entry)
    }

    @Synchronized
    fun retain(live: Set<Int>) {
        pending.keys.retainAll(live)
    }

    @Synchronized
    fun clear() {
        pending.clear()
    }

    @Synchronized
    fun refresh(now: Long, apply: (DelegatedInputRegistry.Entry) -> Boolean) {
        pending.values.filter { it.retryAt <= now }.sortedBy { it.retryAt }.forEach { route ->
            if (apply(route.entry)) {
                pending.remove(route.entry.id)
            } else {
                route.retryAt = now + route.delay
                // The delay runs 5000, 10000, 20000, 40000, then stays at the 60000 cap.
                route.delay = (route.delay * 2).coerceAtMost(MAX_RETRY_MS)
                return
            }
        }
    }

    private class Route(val entry: DelegatedInputRegistry.Entry) {
        var retryAt = 0L
        var delay = FIRST_RETRY_MS
    }

    private companion object {
        const val FIRST_RETRY_MS = 5_000L
        const val MAX_RETRY_MS = 60_000L
    }
}
