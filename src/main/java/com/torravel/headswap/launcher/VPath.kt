/*
 * Holds one SVG path of an icon with its fill flag, optional stroke width and alpha; VIco.signal
 * uses alpha 0.35 to fade bars.
 */
package com.torravel.headswap.launcher

class VPath(
    val d: String,
    val fill: Boolean = false,
    val strokeW: Float? = null,
    val alpha: Float = 1f
)
