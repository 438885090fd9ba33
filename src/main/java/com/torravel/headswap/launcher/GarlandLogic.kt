package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/** Pure garland geometry. */
object GarlandLogic {
    data class Pt(val x: Float, val y: Float)
    data class Bulb(val x: Float, val y: Float, val colorIdx: Int, val delay: Float)
    data class Shape(
        val hooks: List<Pt>,
        val wire: List<List<Pt>>,
        val bulbs: List<Bulb>,
    )

    const val STEP = 1.18f             // hook spacing ×t
    const val SAG = 0.23f              // max wire sag ×t
    const val BULBS_PER_ARC = 3
    private const val SAMPLES = 10
    const val PERIOD_MS = 2800
    const val MIN_OPACITY = 0.35f

    private val WARM_WHITE = Color(0xFFFFF3D6)

    /** True when [x] falls inside the optional [gap]; nothing is placed there. */
    private fun inGap(gap: ClosedFloatingPointRange<Float>?, x: Float) =
        gap != null && x in gap

    fun build(
        left: Float, right: Float, y: Float, t: Float,
        gap: ClosedFloatingPointRange<Float>?,
    ): Shape {
        val step = t * STEP
        val sag = t * SAG
        val hooks = mutableListOf<Pt>()
        val wire = mutableListOf<MutableList<Pt>>()
        val bulbs = mutableListOf<Bulb>()
        var cur = mutableListOf<Pt>()
        fun flush() {
            if (cur.size > 1) wire.add(cur) // single points are useless; the wire restarts anew
            cur = mutableListOf()
        }
        var j = 0
        var k = 0
        var x = left
        // x is recomputed from j rather than accumulated, so rounding does not drift. The last
        // hook is the first one at or past right, and its arc reaches beyond it.
        while (x < right + step) {
            if (!inGap(gap, x)) hooks.add(Pt(x, y))
            for (s in 0..SAMPLES) {
                val frac = s / SAMPLES.toFloat()
                val px = x + frac * step
                // This is a parabola: zero at both hooks and full sag at mid-arc, where frac 0.5
                // gives 4·0.25 = 1.
                val py = y + 4f * sag * frac * (1f - frac)
                if (inGap(gap, px)) flush() else cur.add(Pt(px, py))
            }
            for (b in 1..BULBS_PER_ARC) {
                // Fractions 1/4, 2/4 and 3/4 keep bulbs inside the arc, never on a hook.
                val frac = b / (BULBS_PER_ARC + 1).toFloat()
                val bx = x + frac * step
                if (!inGap(gap, bx)) bulbs.add(
                    Bulb(bx, y + 4f * sag * frac * (1f - frac), k, (k * 0.37f) % 1f)
                )
                // Skipped bulbs are counted too, so each position keeps its colour and delay
                // whether or not a gap hides it.
                k++
            }
            j++
            x = left + j * step
        }
        flush()
        return Shape(hooks, wire, bulbs)
    }

    /** Blink 1.0→0.35→1.0 with a per-bulb delay so they do not flash in unison. */
    fun opacity(phase: Float, delay: Float): Float {
        val t = (((phase + delay) % 1f) + 1f) % 1f
        // This is a triangle wave: t of 0 or 1 gives 1.0 and t of 0.5 gives 0.35; 0.65 is 1 −
        // MIN_OPACITY.
        return abs(t * 2f - 1f) * 0.65f + MIN_OPACITY
    }

    /** HSL colour with the hue wrapped into 0..359. */
    private fun hsl(h: Int, s: Float, l: Float): Color =
        Color.hsl(((h % 360 + 360) % 360).toFloat(), s, l)

    /** Accent family palette; neutral accent maps to the classic lights. */
    fun colors(accentHue: Int): List<Color> =
        if (ColorSet.neutral(accentHue)) listOf(WARM_WHITE, hsl(46, 0.7f, 0.8f))
        else listOf(
            hsl(accentHue, 0.95f, 0.6f),
            WARM_WHITE,
            hsl(accentHue + 25, 0.92f, 0.62f),
            hsl(accentHue - 25, 0.92f, 0.6f),
        )
}
