/*
 * Defines three cubic-bezier Compose easings; SPIN and DROP differ only in first x.
 */
package com.torravel.headswap.launcher

import androidx.compose.animation.core.CubicBezierEasing

object PressEasing {
    val SPIN = CubicBezierEasing(.45f, 0f, .2f, 1f)
    val DROP = CubicBezierEasing(.3f, 0f, .2f, 1f)
    val IN_OUT = CubicBezierEasing(.42f, 0f, .58f, 1f)
}
