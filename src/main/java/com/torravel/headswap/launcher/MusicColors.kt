/*
 * Builds a six-colour palette from an accent colour. Each fixed design colour keeps its lightness
 * and alpha, its hue is rotated by the accent's hue offset from Pal.GOLD, and its saturation is
 * scaled by the ratio of the two saturations. The private constructor leaves of() as the only way
 * to create an instance.
 */
package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

internal class MusicColors private constructor(
    val base: Color,
    val gradFrom: Color,
    val gradTo: Color,
    val spotA: Color,
    val spotB: Color,
    val noteInk: Color,
) {
    companion object {

        fun of(accent: Color): MusicColors = MusicColors(
            base = tint(Color(0xFF211C10), accent),
            gradFrom = tint(Color(0xFF6B5420), accent),
            gradTo = tint(Color(0xFF3A2440), accent),
            spotA = tint(Color(0xFFE8C65A), accent),
            spotB = tint(Color(0xFFC45434), accent),
            noteInk = tint(Color(0xFF201A05), accent),
        )

        // Shifts a colour designed around GOLD to the accent's hue and relative saturation.
        fun tint(base: Color, accent: Color): Color {
            val a = hsl(accent)
            val g = hsl(Pal.GOLD)
            val b = hsl(base)
            // The ratio is capped at 1.2, so a vivid accent raises saturation by at most 20%; for
            // example, accent 0.3 over gold 0.6 gives 0.5. A zero gold saturation gives 1, which
            // avoids dividing by zero.
            val satT = if (g[1] <= 0f) 1f else (a[1] / g[1]).coerceIn(0f, 1.2f)
            // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again wraps
            // negatives: 10 + 0 − 45 gives −35, which becomes 325.
            val hue = ((b[0] + a[0] - g[0]) % 360f + 360f) % 360f
            return Color.hsl(hue, (b[1] * satT).coerceIn(0f, 1f), b[2], alpha = base.alpha)
        }

        /**
         * Converts 0..1 RGB channels to hue in degrees, saturation and lightness.
         */
        private fun hsl(c: Color): FloatArray {
            val max = maxOf(c.red, maxOf(c.green, c.blue))
            val min = minOf(c.red, minOf(c.green, c.blue))
            val l = (max + min) / 2f
            val d = max - min
            // Greys have no hue, so they return hue 0 and saturation 0 before the division by d.
            if (d <= 0f) return floatArrayOf(0f, 0f, l)
            val s = d / (1f - abs(2f * l - 1f))
            val h = 60f * when {
                max == c.red -> (c.green - c.blue) / d % 6f
                max == c.green -> (c.blue - c.red) / d + 2f
                else -> (c.red - c.green) / d + 4f
            }
            // The red branch can produce a negative hue, which is wrapped here.
            return floatArrayOf((h + 360f) % 360f, s.coerceIn(0f, 1f), l)
        }
    }
}
