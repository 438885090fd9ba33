package com.torravel.headswap.aa

/** MEDIA_INFO for the head unit (Msgs.mediaInfo writes it; the cover goes beside it). */
data class CarlifeMediaInfo(
    val source: String = "",
    val song: String,
    val artist: String,
    val album: String,
    val coverJpg: ByteArray?,
    val durationSeconds: Int,
    val playlistNum: Int = 0,
    val songId: String,
    val mode: Int = 0,
    val iconVersion: String,
)
