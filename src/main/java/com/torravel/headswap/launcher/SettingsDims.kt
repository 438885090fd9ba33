package com.torravel.headswap.launcher

import kotlin.math.roundToInt

/**
 * Settings dimensions derived from the spec's scale and the row height.
 * Every size computed through [toPixels] is at least 1 px.
 */
internal class SettingsDims(s: LauncherSpec, rowH: Int) {
    /**
     * Sizes are given for s.t == 96; with s.t = 48 they halve, so catW = 145.
     */
    private val scale = s.t / 96.0

    private fun toPixels(value: Double) = kotlin.math.max(1, value.roundToInt())

    val catW = toPixels(290 * scale)
    val gap = s.g8
    val padStart = toPixels(24 * scale)
    val padEnd = toPixels(16 * scale)
    val padV = toPixels(10 * scale)
    val catIcon = toPixels(34 * scale)
    val catGap = toPixels(16 * scale)
    val sub = toPixels(s.f2 * 0.8)

    /** Control height, bounded by the row height minus its vertical padding. */
    val ctl = kotlin.math.min(s.t, rowH - padV * 2)
    /**
     * Control parts scale with ctl rather than s.t, so they shrink with short rows: ctl = 48 gives
     * trackW = 60.
     */
    private val ctlScale = ctl / 96.0

    val pillPad = toPixels(26 * ctlScale)
    val trackW = toPixels(120 * ctlScale)
    val trackH = toPixels(64 * ctlScale)
    val knob = toPixels(52 * ctlScale)
    val knobPad = toPixels(6 * ctlScale)
    val switchW = toPixels(136 * ctlScale)

    val stepValueW = toPixels(230 * scale)

    val tileIcon = kotlin.math.min(toPixels(86 * scale), rowH - padV * 2)
    val tileGap = toPixels(20 * scale)

    /**
     * Fits inside the padded row with a further 6 * scale on each side.
     */
    val playerIcon = kotlin.math.min(
        toPixels(68 * scale),
        rowH - padV * 2 - toPixels(6 * scale) * 2
    )
    /**
     * At least 2 px even when 3 * scale rounds lower.
     */
    val ring = kotlin.math.max(2, toPixels(3 * scale))
    /** Outline of an unselected player icon, and the ring of a selected one. */
    val sep = toPixels(2 * scale)
    val sel = toPixels(5 * scale)
    val playerGap = toPixels(20 * scale)
}
