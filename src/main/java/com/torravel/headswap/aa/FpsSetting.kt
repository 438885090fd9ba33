/*
 * Frame-rate options, each pairing title and subtitle string resources with a fixed rate, or null
 * for AUTO.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.R

/**
 * Настройка частоты кадров без Context. [AUTO] — автоматический выбор;
 * [fixed] != null — фиксированная частота.
 */
enum class FpsSetting(
    val titleRes: Int,
    val subRes: Int,
    val fixed: Int?,
) {
    AUTO(R.string.fps_auto_title, R.string.fps_auto_sub, null),
    FPS15(R.string.fps_15_title, R.string.fps_15_sub, 15),
    FPS30(R.string.fps_30_title, R.string.fps_30_sub, 30),
    FPS60(R.string.fps_60_title, R.string.fps_60_sub, 60);

    companion object {
        val DEFAULT = AUTO
        /**
         * Matches the exact constant name, so "FPS30" gives FPS30, while "30", null or an unknown
         * key gives AUTO.
         */
        fun parse(key: String?): FpsSetting = entries.find { it.name == key } ?: DEFAULT
    }
}
