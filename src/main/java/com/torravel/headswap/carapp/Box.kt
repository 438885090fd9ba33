package com.torravel.headswap.carapp

/** A rectangle in px: [left], [top] inclusive, [right], [bottom] exclusive. */
data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
