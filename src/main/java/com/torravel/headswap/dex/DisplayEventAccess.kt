/*
 * Reads and sets the display id of input events through DisplayEventMethods, which is built for
 * MotionEvent, KeyEvent and InputEvent. preflight() lets these calls be tried once before real
 * events are routed.
 */
package com.torravel.headswap.dex

import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent

class DisplayEventAccess {
    private val methods = DisplayEventMethods(
        MotionEvent::class.java,
        KeyEvent::class.java,
        InputEvent::class.java
    )

    /** Exercises the display id setters once on throwaway events so failures surface early. */
    fun preflight() {
        methods.preflight()
        val event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        try {
            methods.setDisplayId(event, 1)
            methods.setDisplayId(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN), 1)
        } finally {
            // Recycled in finally so the pooled event is returned even when a setter throws.
            event.recycle()
        }
    }

    fun setDisplayId(event: InputEvent, displayId: Int) {
        methods.setDisplayId(event, displayId)
    }

    fun getDisplayId(event: InputEvent): Int = methods.getDisplayId(event)
}
