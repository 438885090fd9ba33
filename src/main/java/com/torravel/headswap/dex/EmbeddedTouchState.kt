/*
 * Tracks one press inside a widget of fixed size and turns raw actions into the events to forward.
 * A new DOWN first closes any press still open with a CANCEL at its last position. Moves and ups
 * that arrive with no press open are dropped, and an UP or CANCEL ends the press.
 */
package com.torravel.headswap.dex

import android.view.MotionEvent

/**
 * Состояние одиночного касания внутри виджета
 */
class EmbeddedTouchState(private val width: Int, private val height: Int) {
    private var pressed = false
    private var lastX = 0f
    private var lastY = 0f

    data class Event(val action: Int, val x: Float, val y: Float)

    fun events(action: Int, x: Float, y: Float): List<Event> {
        /**
         * The range DOWN..CANCEL covers action codes 0 to 3, so pointer actions from extra fingers
         * are rejected.
         */
        require(action in MotionEvent.ACTION_DOWN..MotionEvent.ACTION_CANCEL) {
            "Виджет принимает только одиночное касание"
        }
        require(x.isFinite() && y.isFinite() && x >= 0f && y >= 0f && x < width && y < height) {
            "Координаты за пределами виджета"
        }
        val result = ArrayList<Event>(2)
        if (action == MotionEvent.ACTION_DOWN) {
            cancel()?.let(result::add); pressed = true
        } else if (!pressed) return emptyList()
        result += Event(action, x, y)
        lastX = x; lastY = y
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) pressed = false
        return result
    }

    fun cancel(): Event? = if (!pressed) null else Event(MotionEvent.ACTION_CANCEL, lastX, lastY)
        .also { pressed = false }
}
