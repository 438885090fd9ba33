package com.torravel.headswap.launcher

import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Render-geometry policy for embedded applications. */
internal object EmbedRenderPolicy {
    /** Yandex map packages: density relative to step 1, size upscaled within [TILE_PIXELS]. */
    val MAP_PACKAGES = setOf("ru.yandex.yandexnavi", "ru.yandex.yandexmaps")

    /** Known navigators: the panel density scaled by the window step. */
    val NAV_PACKAGES = (NavigatorPick.KNOWN + NavigatorPick.KNOWN_ZH).toSet()

    /** Target density the map packages are upscaled towards. */
    const val MAP_DPI = 400

    /** Lowest density produced for wide views. */
    const val MIN_DPI = 96

    /** Shorter-edge width, in dp, that wide views are fitted to. */
    const val WIDE_DP = 610

    /** Pixel budget for the upscaled map surface. */
    const val TILE_PIXELS = 5_184_000L

    /** Density multipliers, indexed by window step. */
    val WINDOW_STEPS = floatArrayOf(0.60f, 0.75f, 1.0f, 1.20f)

    /** Multiplier for step [i], clamped to the ladder. */
    fun windowStep(i: Int): Float = WINDOW_STEPS[i.coerceIn(0, WINDOW_STEPS.lastIndex)]

    /** [dpi] scaled by the multiplier of [step]. */
    private fun stepped(dpi: Int, step: Int): Int = scaled(dpi, windowStep(step))

    /** Like [stepped], but relative to step 1, so step 1 keeps [dpi]. */
    private fun yandexStepped(dpi: Int, step: Int): Int = scaled(dpi, windowStep(step) / windowStep(1))

    /** Rounds dpi * k and clamps it to 96..1280. */
    private fun scaled(dpi: Int, k: Float): Int = (dpi * k).roundToInt().coerceIn(96, 1280)

    data class Geometry(val width: Int, val height: Int, val density: Int)

    /**
     * Density that fits the shorter edge to [WIDE_DP] dp, not below [MIN_DPI]
     * and never above the panel's own [dpi].
     */
    fun wideDensity(width: Int, height: Int, dpi: Int): Int =
        minOf(dpi, maxOf(MIN_DPI, floor(minOf(width, height) * 160.0 / WIDE_DP).toInt()))

    /** Render size and density for [pkg] on a panel of the given size and density. */
    fun geometry(
        pkg: String?,
        width: Int,
        height: Int,
        dpi: Int,
        wide: Boolean = true,
        step: Int = AUTO_STEP,
    ): Geometry {
        // Non-positive input is returned unchanged, which also keeps the divisions by dpi, width
        // and height below away from zero.
        if (width <= 0 || height <= 0 || dpi <= 0) {
            return Geometry(width, height, dpi)
        }
        // A package in both sets falls through to the map path.
        if (pkg in NAV_PACKAGES && pkg !in MAP_PACKAGES) {
            return Geometry(width, height, stepped(dpi, step))
        }
        if (pkg !in MAP_PACKAGES) {
            return Geometry(width, height, if (wide) wideDensity(width, height, dpi) else dpi)
        }
        // Upscale factor, limited by the map density, 3840x2160 bounds,
        // a 1280 dpi cap and the pixel budget.
        val base = Geometry(width, height, yandexStepped(dpi, step))
        // Example with 1920x1080 at 160 dpi: the candidates are 2.5, 2.0, 2.0, 8 and sqrt(2.5) ≈
        // 1.581. The size becomes 3035x1707 and the density 253 before stepping. The Long product
        // keeps large panels from overflowing Int.
        val factor =
            minOf(
                MAP_DPI.toDouble() / dpi,
                3840.0 / width,
                2160.0 / height,
                1280.0 / dpi,
                sqrt(TILE_PIXELS.toDouble() / (height.toLong() * width)),
            )
        // At or past any limit the panel size is kept, and only the stepped density applies.
        if (factor <= 1.0) return base
        return Geometry(
            width = floor(width * factor).toInt(),
            height = floor(height * factor).toInt(),
            density = yandexStepped(minOf(1280, maxOf(dpi, (dpi * factor).roundToInt())), step),
        )
    }

    /** Default window step. */
    const val AUTO_STEP = 1
}
