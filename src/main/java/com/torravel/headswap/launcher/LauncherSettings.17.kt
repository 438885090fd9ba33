package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

@Composable
fun WallpaperThumbs(model: LauncherModel, m: LauncherMetrics, w: Int, h: Int) {
    WallpaperThumb {
        WallpaperPreview(WallpaperId.CUSTOM, model.wallpaperVer, w, h)
    }
    WallpaperThumb {
        // Corner radius scales with the thumbnail size, but never below 2dp
        val StCornerLg = m.dp(Math.max(2, min(w, h) / 10))
        // The icon takes 40% of the shorter side, using integer division. For example, 100x60
        // gives 24.
        Box(Modifier.fillMaxSize().border(m.dp(2), Pal.SEC, RoundedCornerShape(StCornerLg)),
            contentAlignment = Alignment.Center) { SvgIcon(Ico.IMAGE, min(w, h) * 4 / 10, Pal.SEC) }
    }
}

/**
 * Wallpaper thumbnail, decoded off the main thread and reloaded whenever
 * the wallpaper id, its version or the requested size changes.
 */
@Composable
private fun WallpaperPreview(id: WallpaperId, ver: Int, w: Int, h: Int) {
    val context = LocalContext.current
    // Any change in id, ver, w or h cancels the running decode and starts a new one. Until the
    // first decode completes, the value is null.
    val image by produceState<ImageBitmap?>(initialValue = null, id, ver, w, h) {
        value = withContext(Dispatchers.IO) {
            wallpaperPreviewBitmap(context, id, ver, w, h)
        }
    }
    // The surface colour stays visible while the bitmap is null, either before the decode ends or
    // if it yields nothing.
    Box(Modifier.fillMaxSize().background(Pal.SURFACE_HI), contentAlignment = Alignment.TopStart) {
        image?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
