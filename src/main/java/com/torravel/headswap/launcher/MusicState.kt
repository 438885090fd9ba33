/*
 * Immutable snapshot of a music display; the defaults mean access is granted, there is no session,
 * text is empty and progress is unknown.
 */
package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.ImageBitmap

data class MusicState(
    val access: Boolean = true,
    val hasSession: Boolean = false,
    val pkg: String? = null,
    val title: String = "",
    val artist: String = "",
    val art: ImageBitmap? = null,
    val playing: Boolean = false,
    val like: LikeInfo? = null,
    val progress: Float? = null,
)
