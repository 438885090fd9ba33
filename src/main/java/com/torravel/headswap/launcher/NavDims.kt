/*
 * Holds the pixel sizes for the Navigation tab layout, all computed once at construction by
 * multiplying base values by k and rounding. The flag picks larger bases for the card, panel and
 * grid.
 */
package com.torravel.headswap.launcher

import kotlin.math.roundToInt

// Metrics for the launcher Navigation tab, all scaled by the display factor `k`.
// [wide] selects the larger set of sizes for wide hosts.
internal class NavDims(private val k: Float, wide: Boolean) {
    /**
     * Rounds to the nearest pixel, so with k = 1.5 a base of 21 gives 31.5, which becomes 32.
     */
    private fun px(v: Int) = (v * k).roundToInt()

    // Gaps and buttons.
    val gap = px(21)
    val btn = px(90)
    val btnIc = px(44)

    // Maneuver card.
    val card = px(if (wide) 560 else 440); val eta = px(if (wide) 660 else 540)
    val cardPadH = px(if (wide) 28 else 22); val cardPadV = px(if (wide) 24 else 18)
    val manIc = px(if (wide) 110 else 88)
    val dist = px(if (wide) 64 else 54); val road = px(if (wide) 34 else 30)

    // ETA.
    val end = px(84); val etaBig = px(46); val etaMid = px(40); val etaSmall = px(26)

    // Panel and destination grid.
    val panel = px(if (wide) 780 else 560); val header = px(110); val title = px(36)
    val rowTitle = px(34); val rowText = px(28); val rowMin = px(150); val pill = px(96); val pillText = px(32)
    /**
     * This is a column count, not a size, so it does not go through px.
     */
    val gridCols = if (wide) 6 else 4
    val gridIc = px(if (wide) 96 else 72); val gridText = px(28)

    val radius = px(18)
}
