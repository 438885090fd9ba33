/*
 * Picks the base sizes for a LauncherSpec from a table of reference screens. forSize clamps the
 * size, picks the portrait table when h > w and otherwise the landscape one, and returns an exact
 * row match unscaled. Otherwise it takes the nearest row and has of scale that row's t, g, m and
 * font values by one factor.
 */
package com.torravel.headswap.launcher

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Таблица эталонных экранов и подбор [LauncherSpec] под произвольный размер.
 *
 * СХЕМА СТРОКИ: { w, h, t, g, m, f1, f2, f3 }
 */
object LauncherSpecs {

    fun forSize(
        width: Int,
        height: Int,
        railSize: RailSize = RailSize.NORMAL,
        twelveHour: Boolean = false,
    ): LauncherSpec {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        // A square screen uses the landscape table.
        val table = if (h > w) PORTRAIT_TABLE else TABLE
        // An exact match passes k = 1.0, so scaled leaves every value as it is.
        table.firstOrNull { it[0] == w && it[1] == h }?.let { hit -> return of(hit, 1.0, size = railSize, twelveHour = twelveHour) }
        // Иначе — ближайшая строка по логарифмической разнице высоты и соотношения сторон,
        // отмасштабированная под экран.
        val x = w.toDouble(); val y = h.toDouble()
        // The distance adds the log gap in height to the log gap in aspect ratio, so both count in
        // proportion rather than in pixels.
        fun dist(it: IntArray) =
            abs(ln(y / it[1])) + abs(ln(x / y / (it[0].toDouble() / it[1])))
        // When two rows tie, minBy keeps the first one in list order.
        val ref = table.minBy { dist(it) }
        // The smaller ratio is used so the scaled sizes fit both axes: 1600x600 against the
        // 1920x720 row gives k ≈ 0.833, so t = 90 becomes 75.
        return of(ref, minOf(x / ref[0], y / ref[1]), w, h, railSize, twelveHour)
    }

    private fun of(r: IntArray, k: Double, w: Int = r[0], h: Int = r[1], size: RailSize = RailSize.NORMAL, twelveHour: Boolean = false) = LauncherSpec(
        w = w, h = h,
        t = r[2].scaled(k), g = r[3].scaled(k), m = r[4].scaled(k),
        f1 = r[5].scaled(k), f2 = r[6].scaled(k), f3 = r[7].scaled(k),
        railSize = size, twelveHour = twelveHour,
    )

    /**
     * Rounding can give 0 for a small k, so each scaled value is kept at 1 or more.
     */
    private fun Int.scaled(k: Double) = if (k == 1.0) this else (this * k).roundToInt().coerceAtLeast(1)

    /**
     * Альбомные экраны: { w, h, t, g, m, f1, f2, f3 }.
     */
    val TABLE = listOf(
        intArrayOf(1920, 720, 90, 21, 29, 34, 28, 42),
        intArrayOf(2240, 976, 110, 25, 35, 42, 35, 52),
        intArrayOf(1920, 1080, 100, 23, 32, 38, 31, 47),
        intArrayOf(1920,  640,  86, 20, 28, 32, 27, 40),
        intArrayOf(1728,  648,  86, 20, 28, 32, 27, 40),
        intArrayOf(1280,  720, 96, 20, 28, 36, 30, 44),
        intArrayOf(1280, 640, 85, 20, 28, 32, 27, 40),
        intArrayOf(1280,  480,  92, 21, 31, 35, 29, 43),
        intArrayOf(1024,  600,  74, 17, 22, 27, 22, 34),
        intArrayOf( 800,  480,  62, 14, 18,  23, 19,  29),
    )

    // Портретные экраны.
    val PORTRAIT_TABLE = listOf(
        intArrayOf(960, 1152, 96, 20, 28, 36, 30, 44),
        intArrayOf(720, 1280, 80, 18, 24, 30, 26, 38),
    )
}
