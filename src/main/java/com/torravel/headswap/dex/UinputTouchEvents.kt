/*
 * Converts one pointer snapshot per call into a flat array of (type, code, value) triples using
 * multitouch slots, with slot number equal to pointer id. The active set and the tracking counter
 * persist between calls, so each touch surface needs its own instance fed in event order.
 */
package com.torravel.headswap.dex

import android.view.MotionEvent

/** Переводит касания MotionEvent в тройки событий uinput (type, code, value). */
class UinputTouchEvents {
    /**
     * Cycles 1..0xffff: 0xffff % 0xffff + 1 = 1, and 5 becomes 6.
     */
    private var nextTracking = 1
    private val active = LinkedHashSet<Int>()

    val touching: Boolean get() = active.isNotEmpty()

    fun convert(
        actionMasked: Int,
        actionIndex: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        width: Int,
        height: Int
    ): IntArray {
        val out = ArrayList<Int>(48)
        // 3 = EV_ABS (47 ABS_MT_SLOT, 53/54 ABS_MT_POSITION_X/Y, 57 ABS_MT_TRACKING_ID),
        // 1/330 = EV_KEY BTN_TOUCH, 0 = EV_SYN SYN_REPORT.
        fun event(type: Int, code: Int, value: Int) { out.add(type); out.add(code); out.add(value) }
        fun position(index: Int) {
            event(3, 47, ids[index])
            // Truncated and clamped: x = 1080.7 with width 1080 gives 1079.
            event(3, 53, xs[index].toInt().coerceIn(0, width - 1))
            event(3, 54, ys[index].toInt().coerceIn(0, height - 1))
        }
        fun release(id: Int) { event(3, 47, id); event(3, 57, -1) }

        // Throws before any output or state change, so active and nextTracking stay unchanged.
        for (id in ids) {
            require(id in 0 until MAX_SLOTS) { "id пальца вне слотов" }
        }

        when (actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A DOWN with contacts still active means the last gesture never ended, so it is
                // closed with its own report before the new contact.
                if (actionMasked == MotionEvent.ACTION_DOWN && active.isNotEmpty()) {
                    active.forEach(::release)
                    active.clear()
                    event(1, 330, 0)
                    event(0, 0, 0)
                }
                val id = ids[actionIndex]
                event(3, 47, id)
                event(3, 57, nextTracking)
                nextTracking = nextTracking % 0xffff + 1
                ids.indices.forEach(::position)
                // BTN_TOUCH goes to 1 only for the first contact.
                if (active.isEmpty()) event(1, 330, 1)
                active.add(id)
            }
            MotionEvent.ACTION_MOVE -> ids.indices.forEach { i -> if (ids[i] in active) position(i) }
            MotionEvent.ACTION_POINTER_UP -> {
                // Other pointers are updated first, then the lifted slot gets tracking id -1, and
                // BTN_TOUCH stays pressed.
                ids.indices.forEach { if (it != actionIndex && ids[it] in active) position(it) }
                release(ids[actionIndex])
                active.remove(ids[actionIndex])
            }
            // With active {0, 1}, this gives two releases plus the key and the sync: 5 triples, 15
            // ints.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                active.forEach(::release)
                active.clear()
                event(1, 330, 0)
            }
            else -> return IntArray(0)
        }
        // Each handled action ends with one sync, and an unhandled action returns an empty array,
        // which route does not send.
        event(0, 0, 0)
        return out.toIntArray()
    }

    companion object {
        const val MAX_SLOTS = 10
    }
}
