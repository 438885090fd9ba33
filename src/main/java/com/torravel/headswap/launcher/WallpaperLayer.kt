package com.torravel.headswap.launcher

import android.content.Context
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the active wallpaper off the main thread; null when the feature is off or has no image.
 * Reloads whenever [active], [id], [ver], [w] or [h] change.
 */
@Composable
fun rememberWallpaper(
    active: Boolean,
    id: WallpaperId,
    ver: Int,
    w: Int,
    h: Int,
    ctx: Context,
): ImageBitmap? = produceState<ImageBitmap?>(null, active, id, ver, w, h) {
    // When a key changes, the previous bitmap stays in place until this assignment, so the old
    // wallpaper remains visible while the new one loads.
    value = if (!active || id == WallpaperId.NONE) null
    else withContext(Dispatchers.IO) { WallpaperLoader.load(ctx, id, ver, w, h) }
}.value

/**
 * Draws a wallpaper: center-crop fill, blurred (API 31+) and darkened by the slider
 * levels. The image layer is scaled up by an overscan factor derived from the blur radius
 * and [minSidePx]. Fills its parent.
 */
@Composable
fun WallpaperLayer(
    image: ImageBitmap,
    blur: Int,
    dim: Int,
    minSidePx: Int,
    modifier: Modifier = Modifier,
) {
    // Modifier.blur takes Dp, so the pixel radius is converted with the current density.
    val density = LocalDensity.current
    val blurPx = WallpaperLogic.blurPx(blur, minSidePx)
    // The overscan factor grows with the blur radius, so a stronger blur enlarges the image more.
    val overscan = WallpaperLogic.overscan(blurPx, minSidePx)
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // graphicsLayer scales about the center by default without changing layout, so
                    // the enlarged image overflows its bounds evenly and the soft blurred edges
                    // fall outside the visible area.
                    scaleX = overscan
                    scaleY = overscan
                }
                .then(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurPx >= 0.5f)
                        Modifier.blur(with(density) { blurPx.toDp() })
                    else Modifier,
                ),
            contentScale = ContentScale.Crop,
        )
        // This overlay is a sibling drawn after the image, so the dim sits on top and is never
        // blurred.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = WallpaperLogic.dimAlpha(dim))),
        )
    }
}
