package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

/**
 * Палитры лаунчера из [ColorSet]: цвет фона ([ColorSet.bgHue]/[ColorSet.bgSat]) и
 * акцент ([ColorSet.accentHue]).
 *
 * Всё здесь — ЧИСТЫЕ функции от снимка [ColorSet]: ни состояния, ни подписок.
 *
 * Фоны меряются в HSL (`bgSat × базовый_%S/100`), так что ручка насыщенности ведёт себя
 * одинаково по всему кругу оттенков.
 */
object LauncherColors {

    /**
     * s and l are percents. h % 360 maps 370 to 10, and a negative remainder is clamped to 0. For
     * example, hsl(200, 65f, 45f) becomes Color.hsl(200f, .65f, .45f).
     */
    private fun hsl(h: Int, s: Float, l: Float, a: Float = 1f): Color =
        Color.hsl((h % 360).toFloat().coerceIn(0f, 359.9f), (s / 100f).coerceIn(0f, 1f), (l / 100f).coerceIn(0f, 1f), a)

    /**
     * Only the exact default sets use the prebuilt palettes; any other set is computed.
     */
    fun palette(light: Boolean, set: ColorSet): LauncherPalette = when {
        !light && set == ColorSet.NIGHT -> Palettes.DARK
        light && set == ColorSet.DAY -> Palettes.LIGHT
        light -> day(set)
        else -> night(set)
    }

    private fun night(c: ColorSet): LauncherPalette {
        val hue = c.bgHue
        // A fraction that scales every base saturation; bgSat 50 turns a base of 40% into 20%.
        val sat = c.bgSat / 100f
        // When neutral, bgSat is ignored and only lightness matters.
        val gray = ColorSet.neutral(hue)
        // Базовая насыщенность × bgSat; при нейтральном оттенке — серый той же светлоты.
        fun bg(s: Float, l: Float, a: Float = 1f): Color =
            if (gray) hsl(0, 0f, l, a) else hsl(hue, s * sat, l, a)
        // Нейтральный оттенок — чистый чёрный фон.
        val bgStops = if (gray) listOf(0f to Color.Black, 1f to Color.Black)
            else listOf(
                0f to bg(40f, 6f),
                .42f to bg(34f, 10f),
                .7f to bg(26f, 14f),
                1f to bg(30f, 10f),
            )
        return LauncherPalette(
            false,
            bgStops,
            if (gray) 0f else .24f,
            if (gray) 0f else .13f,
            bg(20f, 96f),
            bg(45f, 86f),
            bg(34f, 76f),
            bg(60f, 85f, .07f),
            bg(60f, 85f, .12f),
            bg(60f, 85f, .2f),
            bg(60f, 85f, .1f),
            bg(20f, 96f),
            Color(0xFFFFB4A9),
            bg(15f, 44f),
            bg(30f, 7f, .6f),
            bg(25f, 12f),
            if (gray) Color.Black else bg(25f, 14f),
            bg(30f, 7f),
            bg(22f, 13f),
            Color(1f, 1f, 1f, .08f),
            accent(false, c.accentHue),
        )
    }

    private fun day(c: ColorSet): LauncherPalette {
        val hue = c.bgHue
        val sat = c.bgSat / 100f
        val gray = ColorSet.neutral(hue)
        // Базовая насыщенность × bgSat; при нейтральном оттенке — серый той же светлоты.
        fun bg(s: Float, l: Float, a: Float = 1f): Color =
            if (gray) hsl(0, 0f, l, a) else hsl(hue, s * sat, l, a)
        // Полупрозрачный тон по оттенку акцента; нейтральный акцент — тёмно-серый.
        fun tint(a: Float): Color =
            if (ColorSet.neutral(c.accentHue)) hsl(0, 0f, 20f, a) else hsl(c.accentHue, 55f, 30f, a)
        // Нейтральный оттенок — чистый белый фон.
        val bgStops = if (gray) listOf(0f to Color.White, 1f to Color.White)
            else listOf(
                0f to bg(60f, 95f),
                .5f to bg(52f, 91f),
                1f to bg(45f, 86f),
            )
        return LauncherPalette(
            true,
            bgStops,
            if (gray) 0f else .45f,
            if (gray) 0f else .25f,
            bg(22f, 23f),
            bg(17f, 30f),
            bg(14f, 38f),
            tint(.1f),
            tint(.15f),
            tint(.22f),
            tint(.15f),
            bg(17f, 30f),
            Color(0xFFB3361F),
            bg(12f, 60f),
            Color(1f, 1f, 1f, .88f),
            bg(25f, 92f),
            if (gray) Color.White else bg(52f, 91f),
            if (gray) Color.White else bg(60f, 95f),
            bg(40f, 86f),
            tint(.14f),
            accent(true, c.accentHue),
        )
    }

    fun accent(light: Boolean, hue: Int): Color = when {
        // A neutral accent is near-black on light palettes and near-white on dark ones. A hued
        // accent uses 45% lightness on light and 52% on dark.
        ColorSet.neutral(hue) -> hsl(0, 0f, if (light) 12f else 94f)
        light -> hsl(hue, 65f, 45f)
        else -> hsl(hue, 65f, 52f)
    }
}
