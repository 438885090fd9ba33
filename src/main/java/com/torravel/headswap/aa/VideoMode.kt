/*
 * Describes each supported video format as an enum entry carrying the resolution announced to AA,
 * the margins around the content, density, the CarLife frame size and bitrate, and exposes them
 * through VideoGeometry. The AA resolution string is split into integer width and height once per
 * entry. effective() swaps a mode for a usable one when transcoding is off, describe() builds a
 * one-line log summary, and parse() restores a mode from its saved name.
 */
package com.torravel.headswap.aa

import androidx.annotation.StringRes
import com.torravel.headswap.R
import java.util.Locale

/**
 * Формат видеокадра: разрешение, которое объявляем AA, поля вокруг контента, density,
 * размер кадра CarLife и битрейт.
 *
 * @param aaResolution разрешение видео для AA в формате "WxH".
 * @param marginW / marginH поля вокруг контента по X и по Y
 * @param density density, передаваемая AA
 * @param outW / outH размер кадра CarLife
 */
enum class VideoMode(
    @StringRes val titleRes: Int,
    @StringRes val subRes: Int,
    override val aaResolution: String,
    override val marginW: Int,
    override val marginH: Int,
    override val density: Int,
    override val outW: Int,
    override val outH: Int,
    /** AA video bitrate в бит/сек. */
    override val bitrate: Int
) : VideoGeometry {
    R800(R.string.video_r800_title, R.string.video_r800_sub, "800x480", 0, 0, 120, 800, 480, 4000000),
    /**
     * AA resolution minus the margins gives the CarLife frame: 1280−256 = 1024 and 720−120 = 600.
     */
    R1024(R.string.video_r1024_title, R.string.video_r1024_sub, "1280x720", 256, 120, 160, 1024, 600, 2000000),
    R720(R.string.video_r720_title, R.string.video_r720_sub, "1280x720", 0, 0, 160, 1280, 720, 4000000),
    R1080(R.string.video_r1080_title, R.string.video_r1080_sub, "1920x1080", 0, 0, 240, 1920, 1080, 8000000),
    WIDE(R.string.video_wide_title, R.string.video_wide_sub, "1280x720", 0, 240, 160, 1280, 480, 4000000),
    WIDE_MID(R.string.video_wide_mid_title, R.string.video_wide_mid_sub, "1920x1080", 192, 432, 160, 1728, 648, 5000000),
    WIDE_HD(R.string.video_wide_hd_title, R.string.video_wide_hd_sub, "1920x1080", 0, 360, 160, 1920, 720, 6000000),
    WIDE_640(R.string.video_wide_640_title, R.string.video_wide_640_sub, "1920x1080", 0, 440, 160, 1920, 640, 6000000),
    WIDE_2_1(R.string.video_wide_2_1_title, R.string.video_wide_2_1_sub, "1280x720", 0, 80, 160, 1280, 640, 4000000),
    WIDE_976(R.string.video_wide_976_title, R.string.video_wide_976_sub, "1920x1080", 0, 244, 160, 2240, 976, 8000000),
    WIDE_836(R.string.video_wide_836_title, R.string.video_wide_836_sub, "1920x1080", 0, 244, 160, 1920, 836, 6000000),
    /**
     * Portrait modes announce a tall AA resolution to AA; here 1080−120 = 960 wide and 1920−640 =
     * 1280 high.
     */
    PORTRAIT_960(
        R.string.video_portrait_960_title, R.string.video_portrait_960_sub, "1080x1920", 120, 640, 160, 960,
        1280, 6000000
    ),
    PORTRAIT_1152(
        R.string.video_portrait_1152_title, R.string.video_portrait_1152_sub, "1080x1920", 120, 768, 160, 960,
        1152, 6000000
    );

    /**
     * Splits on the first 'x', so "1280x720" gives 1280 and 720; a string that does not parse
     * throws when the enum is initialized.
     */
    override val aaW: Int = aaResolution.substringBefore('x').toInt()
    override val aaH: Int = aaResolution.substringAfter('x').toInt()

    override val label: String get() = name

    /** Режим, который реально можно использовать: без транскода WIDE_976 -> WIDE_836, прочие некропаемые -> R720. */
    override fun effective(transcode: Boolean): VideoMode {
        // With transcoding, every mode stays as it is. Without it, WIDE_976 is checked first, so
        // it maps to WIDE_836 instead of falling to R720. Other modes with needsTranscode set and
        // spsCropable false fall back to R720.
        if (!transcode) {
            if (this == WIDE_976) return WIDE_836
            if (needsTranscode && !spsCropable) return R720
        }
        return this
    }

    override fun describe(densityOverride: Int): String {
        fun f(value: Float) = String.format(Locale.US, "%.3f", value)

        val cropText = if (crop.isNone) {
            "без кропа"
        } else {
            val builder = StringBuilder("кроп")
            // Each axis is printed only if its start is non-zero, so a crop with u0 = 0 shows just
            // the v range. Values use a dot and three decimals, so 0.1 becomes "0.100".
            if (crop.u0 != 0f) builder.append(" u " + f(crop.u0) + ".." + f(crop.u1))
            if (crop.v0 != 0f) builder.append(" v " + f(crop.v0) + ".." + f(crop.v1))
            builder.toString()
        }
        // Zero means no manual override; 200 on R720 prints "200 (вручную, авто 160)".
        val densityText = if (densityOverride == 0) {
            density.toString()
        } else {
            "$densityOverride (вручную, авто $density)"
        }
        return "видео-режим $name: AA $aaResolution margins ${marginW}x$marginH density $densityText, " +
            "CarLife ${outW}x$outH, $cropText"
    }

    companion object {
        val DEFAULT: VideoMode = R720

        /** Разбор сохранённого имени режима; неизвестное имя даёт [DEFAULT]. */
        fun parse(key: String?): VideoMode {
            // Matching is exact and case-sensitive, so null, "r720" or any unknown name all give
            // R720.
            return entries.firstOrNull { it.name == key } ?: DEFAULT
        }
    }
}
