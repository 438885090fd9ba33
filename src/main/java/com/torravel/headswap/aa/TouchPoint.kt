package com.torravel.headswap.aa

/** Точка касания: [id] — pointer id, [x]/[y] — координаты в кадре AA. */
data class TouchPoint(val id: Int, val x: Int, val y: Int)
