package com.torravel.headswap.aa

/** Навигационный манёвр: тип поворота и следующая дорога. */
class AaNavTurn(
    val nextTurn: Int,
    /** Название дороги для показа. */
    val road: String,
    /** Текст манёвра. */
    val maneuver: String,
    /** Номер съезда (если кольцо); null — не кольцо. */
    val roundaboutExit: Int?,
    /** Картинка манёвра (сырые байты), если есть. */
    val image: ByteArray?,
    /** Признак кадра устаревшего формата. */
    val legacy: Boolean = false,
    /** Ключ дороги для сравнения манёвров; по умолчанию = [road]. */
    val keyRoad: String = road,
) {
    /**
     * The exit is shown only when not null, and the image is shown as a blobInfo summary rather
     * than raw bytes. keyRoad and legacy are never printed.
     */
    override fun toString(): String =
        "maneuver=$maneuver -> nextTurn=$nextTurn road=\"$road\"" +
            "${roundaboutExit?.let { " exit=$it" }.orEmpty()}" +
            (image?.let { " image=${AaMeta.blobInfo(it)}" } ?: "")
}
