package com.torravel.headswap.launcher

import kotlin.ranges.coerceIn

/**
 * Per-day/night palette. Hues 0..360 lie on the color wheel; anything above
 * 360 is neutral (see [neutral]). [accentHue] and [bgHue] range 0..[HUE_NEUTRAL],
 * [bgSat] 0..100. Encoded as "accent,bg,sat".
 */
data class ColorSet(val accentHue: Int, val bgHue: Int, val bgSat: Int) {
    fun encode() = "$accentHue,$bgHue,$bgSat"
    companion object {
        const val HUE_NEUTRAL = 400
        val NIGHT = ColorSet(accentHue = 46, bgHue = 207, bgSat = 80)
        val DAY = ColorSet(accentHue = 46, bgHue = 44, bgSat = 100)
        /** Any hue beyond the color wheel is neutral. */
        fun neutral(hue: Int) = hue > 360
        fun decode(s: String?, fallback: ColorSet): ColorSet {
            // Non-integer parts are dropped before the size check, so "1,x,2,3" decodes as
            // (1,2,3).
            val p = s?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: return fallback
            // Values are clamped, not rejected: "500,-3,120" gives (400,0,100).
            return if (p.size == 3) ColorSet(p[0].coerceIn(0, HUE_NEUTRAL), p[1].coerceIn(0, HUE_NEUTRAL), p[2].coerceIn(0, 100)) else fallback
        }
    }
}
