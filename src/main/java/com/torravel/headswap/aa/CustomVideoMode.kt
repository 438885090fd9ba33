package com.torravel.headswap.aa

import java.util.Locale
import kotlin.math.max

/**
 * Пользовательский режим видео с произвольным размером кадра [outW]×[outH] — см. [VideoGeometry].
 *
 * Android Auto получает наименьшую стандартную плашку [aaW]×[aaH], в которую влезает кадр.
 * Контент берётся [areaW]×[areaH] (с соотношением сторон кадра, вписан в плашку) и растягивается
 * в кадр с множителем [scale]. Видео всегда перекодируется, плотность фиксирована ([DENSITY]).
 *
 * @param outW ширина кадра; допустимость размеров проверяет [check].
 * @param outH высота кадра.
 */
data class CustomVideoMode(
    override val outW: Int,
    override val outH: Int,
) : VideoGeometry {

    /** Минимальная стандартная плашка, куда влезает кадр (или самая большая, если не влезает ни в одну). */
    private val plate: Pair<Int, Int> = plateFor(outW, outH)

    /** Площадь контента с соотношением сторон кадра. Совпадает с кадром, если он влезает
     *  в плашку, — тогда растяжения нет. */
    private val area: Pair<Int, Int> = areaFor(outW, outH, plate)

    override val aaW: Int get() = plate.first
    override val aaH: Int get() = plate.second
    override val aaResolution: String get() = "${aaW}x$aaH"
    /**
     * Never negative, because areaFor keeps the area inside the plate and rounding to even cannot
     * pass the plate's even sides. 2240×1080 gets plate 1920×1080, area 1920×926 and margins
     * 0×154.
     */
    override val marginW: Int get() = aaW - areaW
    override val marginH: Int get() = aaH - areaH
    override val density: Int get() = DENSITY
    override val label: String get() = "custom ${outW}x${outH}"

    /** Размер «площади контента» (растягивается в кадр); всегда чётный. */
    val areaW: Int get() = area.first
    val areaH: Int get() = area.second

    /** Битрейт пропорционально площади кадра (1280×720 → [BASE_BITRATE]), с клампом. */
    override val bitrate: Int get() = (outW * BASE_BITRATE.toLong() * outH / 921_600L)
        .coerceIn(MIN_BITRATE.toLong(), MAX_BITRATE.toLong()).toInt()

    /** Множитель увеличения контента в кадре (≥1): растягиваем area до outW×outH. */
    val scale: Double get() = max(outW.toDouble() / areaW, outH.toDouble() / areaH)

    override val needsTranscode: Boolean get() = true

    override fun describe(densityOverride: Int): String {
        val dpi = densityFor(densityOverride)
        val mbit = bitrate / 1e6
        // Whole megabits print without decimals (8M). Otherwise one decimal is printed with
        // Locale.US so the separator is always a point, e.g. 2,500,000 → 2.5M.
        val rate = if (bitrate % 1_000_000 == 0) {
            "${bitrate / 1_000_000}M"
        } else {
            String.format(Locale.US, "%.1fM", mbit)
        }
        return "custom ${outW}x${outH} ← AA ${aaResolution} поля ${marginW}x$marginH ×${String.format(Locale.US, "%.3f", scale)} " +
            "dpi $dpi $rate"
    }

    companion object {
        /** Границы кадра в альбомной ориентации; в портретной границы ширины и высоты меняются местами. */
        const val MIN_W = 640; const val MAX_W = 2240
        const val MIN_H = 640; const val MAX_H = 1080
        /** Фиксированная плотность. */
        const val DENSITY = 160

        /**
         * Bitrate scales with frame area against 1280×720 (921,600 px), is computed in Long, then
         * clamped. 1920×1080 gives 9,000,000 → 8,000,000; 640×640 gives 1,777,777 → 2,000,000.
         */
        const val BASE_BITRATE = 4_000_000
        const val MIN_BITRATE = 2_000_000
        const val MAX_BITRATE = 8_000_000

        /** Стандартные альбомные плашки по возрастанию. */
        private val PLATES = listOf(800 to 480, 1280 to 720, 1920 to 1080)
        /** Стандартные портретные плашки по возрастанию. */
        private val PORTRAIT_PLATES = listOf(720 to 1280, 1080 to 1920)

        /**
         * Square frames use the landscape plates.
         */
        private fun platesFor(w: Int, h: Int) =
            if (w < h) PORTRAIT_PLATES else PLATES

        /**
         * null = годится; иначе причина. [w] — ширина, [h] — высота кадра.
         * Портрет: ширина 640..1080, высота 640..2240; альбом/квадрат: ширина 640..2240,
         * высота 640..1080. Обе стороны должны быть чётными.
         */
        fun check(w: Int, h: Int): CustomResError? {
            val portrait = w < h
            // Portrait swaps the limits: width is capped by MAX_H (1080) and height by MAX_W
            // (2240).
            val wr = if (portrait) MIN_W..MAX_H else MIN_W..MAX_W
            val hr = if (portrait) MIN_H..MAX_W else MIN_H..MAX_H
            return when {
                // The checks run in this order, so an out-of-range size reports a range error even
                // when it is also odd.
                w !in wr -> CustomResError.WIDTH_RANGE
                h !in hr -> CustomResError.HEIGHT_RANGE
                w % 2 != 0 || h % 2 != 0 -> CustomResError.ODD
                else -> null
            }
        }

        /** Собирает режим [w]×[h] или null, если размер невалиден. */
        fun from(w: Int, h: Int): CustomVideoMode? =
            if (check(w, h) == null) CustomVideoMode(w, h) else null

        /** Резолв активного режима: пользовательский при включённом [enabled] и валидных размерах,
         *  иначе [preset]. */
        fun resolve(enabled: Boolean, w: Int, h: Int, preset: VideoMode): VideoGeometry =
            (if (enabled) from(w, h) else null) ?: preset

        /** Минимальная стандартная плашка, куда влезает `w`×`h` (оба не больше плашки по отдельности). */
        private fun plateFor(w: Int, h: Int): Pair<Int, Int> {
            val list = platesFor(w, h)
            // Relies on ascending order. A frame larger than every plate, such as 1080×2240, gets
            // the largest one, and areaFor then shrinks its content.
            return list.firstOrNull { w <= it.first && h <= it.second } ?: list.last()
        }

        /**
         * Rounds to the nearest even value, halves up: 925.714 → 926.
         */
        private fun even(v: Double) = (Math.round(v / 2.0) * 2).toInt()

        /** Самая большая площадь с соотношением кадра, целиком влезающая в плашку.
         *  Если кадр влезает в плашку — сам кадр. */
        private fun areaFor(w: Int, h: Int, plate: Pair<Int, Int>): Pair<Int, Int> {
            if (w <= plate.first && h <= plate.second) return Pair(w, h)
            val pw = plate.first; val ph = plate.second
            // A frame at least as wide as the plate fills the plate's width; a narrower one fills
            // its height.
            return if (w / h.toDouble() >= pw / ph.toDouble()) {
                Pair(pw, even(pw.toDouble() * h / w))   // упирается в ширину
            } else {
                Pair(even(ph.toDouble() * w / h), ph)   // упирается в высоту
            }
        }
    }
}
