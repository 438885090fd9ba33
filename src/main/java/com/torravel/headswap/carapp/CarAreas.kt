package com.torravel.headswap.carapp

import kotlin.math.roundToInt

/**
 * The areas of a projected Android Auto surface left free by the app's own layout, computed from
 * the measured left, right and top edges.
 */
object CarAreas {

    /** The second area starts at least this share of the height below the top edge. */
    const val MIN_TOP_SHARE = 0.15f

    /** @param leftPx the left edge in px; @param rightPx the width cut off on the right;
     * @param topPx the top edge, 0 when unknown.
     * @return the (upper, lower) areas; empty boxes when the frame has no size. */
    fun of(w: Int, h: Int, leftPx: Int, rightPx: Int, topPx: Int): Pair<Box, Box> =
        of(Box(0, 0, w, h), leftPx, rightPx, topPx)

    /** The same for a frame whose origin is not 0,0; the results are offset by the frame's origin. */
    fun of(frame: Box, leftPx: Int, rightPx: Int, topPx: Int): Pair<Box, Box> {
        val w = frame.width
        val h = frame.height
        if (w <= 0 || h <= 0) return Box(0, 0, 0, 0) to Box(0, 0, 0, 0)
        val l = leftPx.coerceIn(0, w - 1)
        // r stays at least one px right of l, so each area is at least one px wide.
        val r = (w - rightPx.coerceAtLeast(0)).coerceIn(l + 1, w)
        // Capped at h - 2 so that tAll can still fall strictly between t and h.
        val t = topPx.coerceIn(0, h - 2)
        // For h = 720 this is 108, so with t = 0 the lower area starts at 108.
        val tBar = (h * MIN_TOP_SHARE).roundToInt()
        val tAll = (t + tBar).coerceIn(t + 1, h - 1)
        val (fl, ft) = frame.left to frame.top
        return Box(fl + l, ft + t, fl + r, ft + h) to Box(fl + l, ft + tAll, fl + r, ft + h)
    }

    /** Center-crops a (w x h) window down to (cw x ch). */
    fun crop(w: Int, h: Int, cw: Int, ch: Int): Box {
        // A crop larger than the window starts at 0; w = 1280, cw = 1000 gives l = 140.
        val l = ((w - cw) / 2).coerceAtLeast(0)
        val t = ((h - ch) / 2).coerceAtLeast(0)
        return Box(l, t, l + cw.coerceAtMost(w), t + ch.coerceAtMost(h))
    }

    /** Maps a point of the (viewW x viewH) view back to the source frame, through the [crop]
     * rectangle when there is one, proportionally otherwise. */
    fun touch(x: Float, y: Float, viewW: Int, viewH: Int, w: Int, h: Int, crop: Box?): Pair<Float, Float> =
        if (crop != null && crop.width > 0 && crop.height > 0)
            crop.left + x * crop.width / viewW to crop.top + y * crop.height / viewH
        else x * w / viewW to y * h / viewH

    /** The areas when nothing was measured: 36% of the width on the left, 10% on the right, top 0. */
    fun default(w: Int, h: Int): Pair<Box, Box> {
        // For w = 1280: 461 px cut on the left and 128 on the right, leaving x 461 to 1152.
        val leftCut = (w * 0.36f).roundToInt()
        val rightCut = (w * 0.10f).roundToInt()
        return of(w, h, leftCut, rightCut, topPx = 0)
    }
}
