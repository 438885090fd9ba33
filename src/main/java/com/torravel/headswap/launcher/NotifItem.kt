package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.ImageBitmap

/** A notification item joined with its app and (optional) author artwork as ready ImageBitmaps. */
class NotifItem(
    val entry: NotifEntry,
    val appLabel: String,
    val avatar: ImageBitmap?,
    val appIcon: ImageBitmap?,
) {
    /**
     * Read from entry on every access, so it always equals entry.key.
     */
    val key: String get() = entry.key
}
