package com.torravel.headswap.aa

/** MediaPlaybackMetadata from AA (or the desktop player); [art] is the raw cover image. */
class AaMediaMetadata(
    val song: String?,
    val artist: String?,
    val album: String?,
    val art: ByteArray?,
    val playlist: String?,
    val durationSeconds: Int?,
    val rating: Int?,
) {
    override fun toString() =
        "song=\"$song\" artist=\"$artist\" album=\"$album\" duration=${durationSeconds}s" +
            (art?.let { " art=${AaMeta.blobInfo(it)}" } ?: "")
}
