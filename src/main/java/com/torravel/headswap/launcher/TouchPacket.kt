package com.torravel.headswap.launcher

import android.os.SystemClock
import android.view.MotionEvent

// One touch event: action, pointer index, pointer ids and coordinates,
// time-stamped on the uptime clock.
class TouchPacket(
    val action: Int,
    val index: Int,
    val ids: IntArray,
    val xs: FloatArray,
    val ys: FloatArray,
    val at: Long = SystemClock.uptimeMillis()
) {
    // Cancel for the same gesture, at the same pointer positions and time.
    fun cancel(): TouchPacket = TouchPacket(MotionEvent.ACTION_CANCEL, 0, ids, xs, ys, at)
}
