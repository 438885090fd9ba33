package com.torravel.headswap.aa

/**
 * Трек для MEDIA_INFO на ГУ. [mediaId] уходит в поле song_ID, [coverJpg] — обложка (её
 * уменьшает транспорт), [iconVersion] меняется вместе с треком.
 */
data class CarlifeMediaInfo(
    val mediaId: String,
    val song: String,
    val artist: String,
    val album: String,
    val coverJpg: ByteArray?,
    val durationSeconds: Int,
    val iconVersion: String,
    val source: String = "",
    val playlistNum: Int = 0,
    val mode: Int = 0,
)
