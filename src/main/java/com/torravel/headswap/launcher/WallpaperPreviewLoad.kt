package com.torravel.headswap.launcher

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.max

/** Loads the wallpaper preview at the given size, at least 1×1 pixels. */
internal fun loadWallpaperPreview(
    ctx: Context, id: WallpaperId, ver: Int, w: Int, h: Int,
): ImageBitmap? = WallpaperLoader.load(ctx, id, ver, max(1, w), max(1, h))
