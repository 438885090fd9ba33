package com.torravel.headswap.launcher

import kotlin.math.PI
import kotlin.math.sin

/**
 * Детерминированная раскладка новогодних искр: LCG с фиксированным сидом 12345.
 */
object NewYearSparks {
    const val COUNT = 20

    data class Spark(
        val x: Float,     // отн. ширина
        val y: Float,     // отн. высота
        val phase: Float, // 0..1 фаза мерцания в цикле
        val size: Float,  // множитель размера 0.6..1.4
        val white: Boolean,
    )

    /** Раскладка искр; искры в центральной области (|x−0.5| < 0.3, |y−0.5| < 0.2)
     *  пропускаются. */
    fun layout(count: Int = COUNT): List<Spark> {
        /**
         * The seed is reset on every call, so equal counts always yield equal lists.
         */
        var seed = 12345L
        fun next(): Float {
            // The mask keeps 31 bits, so the seed stays non-negative and next() returns multiples
            // of 0.0001 in [0, 0.9999].
            seed = (seed * 1103515245L + 12345L) and 0x7fffffffL
            return ((seed % 10000).toFloat()) / 10000f
        }
        return buildList {
            // This repeats until count sparks lie outside the centre, and count <= 0 gives an
            // empty list. A rejected candidate still uses five draws.
            while (size < count) {
                val xx = next(); val yy = next(); val ph = next()
                val sz = 0.6f + next() * 0.8f
                val white = next() < 0.4f
                val nearCenter = kotlin.math.abs(xx - 0.5f) < 0.30f &&
                    kotlin.math.abs(yy - 0.5f) < 0.20f
                if (nearCenter) continue
                add(Spark(xx, yy, ph, sz, white))
            }
        }
    }

    /**
     * Вспышка по полуволне синуса в первой четверти цикла, остальное время — 0.
     * [offset] сдвигает фазу.
     */
    fun twinkle(phase: Float, offset: Float): Float {
        // The second modulo maps negative sums into [0, 1). For example, -0.1 becomes 0.9.
        val t = ((phase + offset) % 1f + 1f) % 1f
        return if (t < 0.25f) sin(t / 0.25f * PI.toFloat()) else 0f
    }
}
