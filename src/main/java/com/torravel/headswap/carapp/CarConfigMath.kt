package com.torravel.headswap.carapp

import kotlin.math.roundToInt

object CarConfigMath {
    const val BASE_DPI = 160

    const val AUTO_STEP = 1

    /** The allowed density range. */
    const val MIN_DPI = BASE_DPI / 2
    /**
     * Densities run from 80 to 640; dpi(5f) would be 800 and is clamped to 640.
     */
    const val MAX_DPI = BASE_DPI * 4

    /** The density steps offered, smallest first. */
    val STEPS = floatArrayOf(0.5f, 2f / 3f, 5f / 6f, 1f)

    /**
     * An index out of range takes the nearest end step.
     */
    fun step(i: Int): Float = STEPS[i.coerceIn(0, STEPS.size - 1)]

    /** A scale factor as density: 160 × factor, 1 for a non-positive factor. */
    fun dpi(scale: Float): Int =
        (BASE_DPI * (if (scale > 0f) scale else 1f)).roundToInt().coerceIn(MIN_DPI, MAX_DPI)

    /** A pixel measure laid out at [dpi], re-expressed in dp. */
    fun dp(px: Int, dpi: Int): Int = if (px > 0 && dpi > 0) px * BASE_DPI / dpi else 0
}
