package com.torravel.headswap.aa

/** Навигационная дистанция до следующего манёвра. */
class AaNavDistance(
    val meters: Int,
    val timeSeconds: Int?,
    /** Дистанция до конечной цели, если известна. */
    val destinationMeters: Int? = null,
    /** Название текущей дороги, если известно. */
    val currentRoad: String? = null,
    /** Признак кадра устаревшего формата. */
    val legacy: Boolean = false,
) {
    /**
     * The destination and road parts are left out when null, and legacy is never printed. Example:
     * 350 m and 40 s give "remain=350m time=40s".
     */
    override fun toString(): String {
        val dest = destinationMeters?.let { " до цели=${it}m" }.orEmpty()
        val label = currentRoad?.let { " текущая=\"$it\"" }.orEmpty()
        return "remain=${meters}m time=${timeSeconds}s$dest$label"
    }
}
