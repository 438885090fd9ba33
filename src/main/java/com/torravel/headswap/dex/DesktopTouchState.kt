/*
 * Checks one- or two-finger touch reports and turns them into MotionEvent-style events while
 * remembering which contacts are down. events validates the input, clamps coordinates into the
 * display and compares the reported ids with the active set. It then either emits events or
 * rejects an inconsistent sequence through require, which throws. cancel produces an ACTION_CANCEL
 * for whatever is still down.
 */
package com.torravel.headswap.dex

import android.view.MotionEvent

internal class DesktopTouchState {
    data class Point(val id: Int, val x: Float, val y: Float)
    data class Event(val action: Int, val actionIndex: Int, val points: List<Point>)

    private var active = emptyList<Point>()

    fun events(
        action: Int,
        index: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        width: Int,
        height: Int
    ): List<Event> {
        validate(action, index, ids, xs, ys)
        require(width > 0 && height > 0)
        val next = ids.indices.map {
            Point(
                ids[it],
                xs[it].coerceIn(0f, (width - 1).toFloat()),
                ys[it].coerceIn(0f, (height - 1).toFloat())
            )
        }
        val oldIds = active.map(Point::id).toSet()
        val newIds = ids.toSet()
        return when (action) {
            MotionEvent.ACTION_CANCEL -> listOfNotNull(cancel())
            MotionEvent.ACTION_DOWN -> {
                // A DOWN while contacts are still active first emits a CANCEL for them, so the
                // receiver never sees two DOWNs in a row.
                val implicit = cancel()
                active = next
                listOfNotNull(implicit, Event(MotionEvent.ACTION_DOWN, 0, next))
            }
            else -> if (active.isEmpty()) {
                emptyList()
            } else when (action) {
                MotionEvent.ACTION_UP -> {
                    // UP must release the only active contact, under the same id that went down.
                    require(active.size == 1 && oldIds == newIds) { "Unexpected final contact" }
                    emptyList<Point>().also { active = it }
                }
                MotionEvent.ACTION_MOVE -> {
                    require(oldIds == newIds) { "Contacts changed without pointer event" }
                    next
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // POINTER_DOWN must add exactly one new id, at index, beside the single active
                    // one.
                    require(
                        active.size == 1 && next.size == 2 &&
                            ids[index] !in oldIds && newIds - ids[index] == oldIds
                    ) { "Unexpected new contact" }
                    next
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    require(active.size == 2 && next.size == 2 && newIds == oldIds) { "Unexpected contact release" }
                    // The released contact leaves the active set but still appears in the emitted
                    // event, so ids [3,5] with index 0 leave only 5 active.
                    next.filterIndexed { position, _ -> position != index }
                }
                else -> next
            }.also { active = it }.let { listOf(Event(action, index, next)) }
        }
    }

    fun cancel(): Event? = active.takeIf(List<Point>::isNotEmpty)?.also {
        active = emptyList()
    }?.let { Event(MotionEvent.ACTION_CANCEL, 0, it) }

    companion object {
        fun validate(action: Int, index: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) {
            require(
                action in setOf(
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_POINTER_DOWN,
                    MotionEvent.ACTION_POINTER_UP
                )
            ) { "Unsupported touch action" }
            require(
                ids.size in 1..2 &&
                    xs.size == ids.size && ys.size == ids.size &&
                    ids.distinct().size == ids.size && ids.all { it in 0 until 32 } &&
                    xs.all(Float::isFinite) && ys.all(Float::isFinite)
            ) { "Invalid touch contacts" }
            // Only pointer actions may name a contact other than the first.
            require(index in ids.indices && (action in setOf(
                    MotionEvent.ACTION_POINTER_DOWN,
                    MotionEvent.ACTION_POINTER_UP
                ) || index == 0)) { "Invalid contact index" }
            require(action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP || ids.size == 1) {
                "DOWN/UP requires one contact"
            }
            require(action !in setOf(MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP) ||
                ids.size == 2) { "Pointer action requires two contacts" }
        }
    }
}
