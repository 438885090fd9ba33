package com.torravel.headswap.aa

/** One finger of a touch event. */
data class TouchPoint(val id: Int, val x: Int, val y: Int)
