package com.torravel.headswap.aa

/**
 * Информация о следующем манёвре навигации.
 */
class NaviTurnInfo(
    /** код действия манёвра */
    val action: Int,
    /** код следующего поворота */
    val nextTurn: Int,
    /** имя следующей дороги */
    val roadName: String,
    /** общее расстояние, м */
    val totalDistance: Int,
    /** оставшееся расстояние, м */
    val remainDistance: Int,
    /** время, с */
    val timeSeconds: Int
) {
    override fun toString(): String =
        "action=$action nextTurn=$nextTurn road=\"$roadName\" total=${totalDistance}m remain=${remainDistance}m time=${timeSeconds}s"
}
