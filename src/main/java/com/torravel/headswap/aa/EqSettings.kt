/*
 * Equalizer band gains and a preamp as integers, with helpers to clamp them and to convert bands
 * to and from comma-separated text.
 */
package com.torravel.headswap.aa

import kotlin.collections.getOrNull
import kotlin.ranges.coerceIn

data class EqSettings(
    val bands: List<Int> = FLAT_BANDS,
    val preamp: Int = 0,
) {
    fun isFlat(): Boolean = preamp == 0 && bands.all { it == 0 }

    // Полосы приводятся к числу частот эквалайзера и к диапазону -12..12 дБ, предусиление — к -12..6 дБ.
    fun normalized(): EqSettings {
        // Extra bands are dropped and missing ones become 0.
        val normalizedBands = List(EQ_FREQS.size) { index ->
            (bands.getOrNull(index) ?: 0).coerceIn(EQ_BAND_MIN, EQ_BAND_MAX)
        }
        return EqSettings(normalizedBands, preamp.coerceIn(EQ_PREAMP_MIN, EQ_PREAMP_MAX))
    }

    /**
     * Writes bands unnormalized; parseBands reads this format back, padded or cut to
     * EQ_FREQS.size.
     */
    fun bandsCsv(): String = bands.joinToString(",")

    companion object {
        val FLAT_BANDS: List<Int> = List(7) { 0 }

        // Недостающие или нечисловые значения становятся 0.
        fun parseBands(csv: String?): List<Int> {
            // Null input gives all zeros; e.g. "3, x" gives 3, then 0 for the rest.
            val parts = csv?.split(',') ?: emptyList()
            return List(EQ_FREQS.size) { index ->
                parts.getOrNull(index)?.trim()?.toIntOrNull() ?: 0
            }
        }
    }
}
