package com.torravel.headswap.launcher

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure geometry/position helpers for the notifications island, free of Compose.
 */
internal object NotifGeom {

    /**
     * The notch tongue widths (dp) for a display of [areaW] dp at notch height [t] dp, as
     * (compact width, full width). The full width is at least 60% of the display, capped at the
     * display minus both ears and margins (never below 1).
     */
    fun tongueWidth(t: Int, areaW: Int, ear: Int, margin: Int): Pair<Int, Int> {
        val cap = (areaW - ear * 2 - margin * 2).coerceAtLeast(1)
        // coerceAtMost runs last, so cap beats the 60% minimum: areaW=100, ear=20, margin=10 give
        // cap 40, so 40 rather than 60.
        val fullW = (t * 900 / 96f).roundToInt().coerceAtLeast((areaW * 0.6f).roundToInt()).coerceAtMost(cap)
        // The compact width never exceeds the full one. Example: t=32, areaW=400, ear=20, margin=8
        // give cap 344, full 300, compact 160.
        val compactW = min((t * 480 / 96f).roundToInt(), fullW)
        return compactW to fullW
    }

    /** The list's height budget: three quarters of the screen minus the top, footer and padding. */
    fun listMaxHeight(screenH: Int, top: Int, footer: Int, pad: Int): Int =
        max(0, (screenH * 0.75f).roundToInt() - top - footer - pad)

    /**
     * Moves a line centred at [x] (half-width [half], clearance [gap]) off any [busy] range it
     * overlaps, stepping to whichever side of the range has more room within [minX]..[maxX].
     */
    fun lineAvoiding(
        x: Float,
        half: Float,
        gap: Float,
        busy: List<ClosedFloatingPointRange<Float>>,
        minX: Float,
        maxX: Float,
    ): Float {
        var lineX = x
        // At most one step per busy range.
        repeat(busy.size) {
            // Strict comparisons mean that an edge plus gap exactly touching a range is not a hit.
            // With no hit, the search ends early.
            val hit = busy.firstOrNull { lineX + half + gap > it.start && lineX - half - gap < it.endInclusive }
                ?: return lineX
            // Ties go to the start side. The bounds only choose a side; the result is not clamped
            // to minX..maxX.
            lineX = if (hit.start - minX >= maxX - hit.endInclusive) {
                hit.start - gap - half
            } else {
                hit.endInclusive + gap + half
            }
        }
        return lineX
    }

    /** The line position past the music slot, measured from the leading edge of the area. */
    fun fixedLineX(areaLeft: Float, areaRight: Float, g: Float, music: Float, rtl: Boolean): Float =
        if (rtl) {
            areaRight - g - music - g / 2f
        } else {
            areaLeft + g + music + g / 2f
        }

    /** In portrait the line sits at the centre of the area. */
    fun portraitLineX(areaLeft: Float, areaRight: Float): Float = (areaLeft + areaRight) / 2f
}
