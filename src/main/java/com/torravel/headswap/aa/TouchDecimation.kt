package com.torravel.headswap.aa

import com.torravel.headswap.R

/**
 * Настройка прореживания MOVE-событий тача: [every] — из скольких событий
 * сразу отправляется одно.
 */
enum class TouchDecimation(val titleRes: Int, val every: Int) {
    OFF(R.string.tdec_off, 1),
    X2(R.string.tdec_x2, 2);
    companion object {
        val DEFAULT = OFF
        /**
         * A null or unknown key falls back to OFF.
         */
        fun parse(key: String?): TouchDecimation = entries.firstOrNull { it.name == key } ?: DEFAULT
    }
}
