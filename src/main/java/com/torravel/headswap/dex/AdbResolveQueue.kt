/*
 * Queues keyed work items up to a fixed capacity and lets only one run at a time. offer appends a
 * ticket unless its key is already tracked or the queue is full, and take hands out the head only
 * while nothing is running. remove and clear mark tickets invalid, and expire marks the running
 * one expired, so complete then returns null instead of the ticket.
 */
package com.torravel.headswap.dex

internal class AdbResolveQueue<T>(private val capacity: Int) {
    internal class Ticket<T>(val key: String, val value: T) {
        internal var valid = true
        internal var expired = false
    }

    private val tracked = linkedMapOf<String, Ticket<T>>()
    private val pending = ArrayDeque<Ticket<T>>()
    private var running: Ticket<T>? = null

    init {
        require(capacity > 0)
    }

    fun offer(key: String, value: T): Boolean {
        // A running ticket stays in tracked until complete, so it counts against capacity; with
        // capacity 1, offer fails while one runs.
        if (key in tracked || tracked.size >= capacity) return false
        val ticket = Ticket(key, value)
        tracked[key] = ticket
        pending.addLast(ticket)
        return true
    }

    fun take(): Ticket<T>? {
        if (running != null) return null
        val ticket = pending.removeFirstOrNull() ?: return null
        running = ticket
        return ticket
    }

    fun remove(key: String) {
        tracked.remove(key)?.let {
            it.valid = false
            pending.remove(it)
        }
    }

    fun clear() {
        tracked.values.forEach { it.valid = false }
        tracked.clear()
        pending.clear()
    }

    fun expire(ticket: Ticket<T>): Boolean {
        if (running !== ticket || !ticket.valid || ticket.expired) return false
        ticket.expired = true
        return true
    }

    // Returns the ticket only if it was neither removed nor expired while running
    fun complete(ticket: Ticket<T>): Ticket<T>? {
        if (running !== ticket) return null
        running = null
        // The identity check stops a completing ticket from dropping a newer ticket offered under
        // the same key after a remove.
        if (tracked[ticket.key] === ticket) tracked.remove(ticket.key)
        return ticket.takeIf { it.valid && !it.expired }
    }
}
