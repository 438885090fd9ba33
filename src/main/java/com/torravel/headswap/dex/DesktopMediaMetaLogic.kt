package com.torravel.headswap.dex

/**
 * Чистая логика DesktopMediaMeta: позиция с экстраполяцией между
 * тиками и ключ трека.
 */
object DesktopMediaMetaLogic {
    /**
     * Позиция сейчас, сек. updateMs - elapsedRealtime(), на котором
     * позиция актуальна: от него крутим вперёд с поправкой на скорость,
     * но только если трек реально играет (пауза стоит на месте).
     */
    fun positionSeconds(
        positionMs: Long,
        updateMs: Long,
        speed: Float,
        playing: Boolean,
        nowMs: Long,
    ): Int? {
        // A negative position means unknown and gives null.
        if (positionMs < 0) return null
        // The position moves forward only while playing and with a valid update time. For example,
        // 10000 ms at update 5000, now 7000 and speed 1.5 gives 13000 ms, which is 13 s.
        val advanced = if (playing && updateMs > 0 && nowMs > updateMs) {
            ((nowMs - updateMs) * speed).toLong()
        } else 0L
        // Integer division truncates, so 13999 ms gives 13.
        return ((positionMs + advanced) / 1000).toInt()
    }

    /** Смена ключа = новый трек (нужна обложка). */
    fun trackKey(pkg: String, song: String?, artist: String?, album: String?, duration: Int?): String =
        listOf(pkg, song, artist, album, duration).joinToString("\u0000")

    /** Длительность в секундах; неизвестная (≤ 0) — null. */
    fun durationSeconds(durationMs: Long): Int? =
        if (durationMs > 0) (durationMs / 1000).toInt() else null
}
