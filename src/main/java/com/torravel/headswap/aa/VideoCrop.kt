package com.torravel.headswap.aa

/** Visible part of the canvas in texture coordinates: (u0, v0) top left, (u1, v1) bottom right. */
data class VideoCrop(val u0: Float, val v0: Float, val u1: Float, val v1: Float) {
    val isNone: Boolean get() = this == NONE

    override fun toString() = if (isNone) "без обрезки" else "u $u0..$u1 v $v0..$v1"

    companion object {
        val NONE = VideoCrop(0f, 0f, 1f, 1f)
    }
}
