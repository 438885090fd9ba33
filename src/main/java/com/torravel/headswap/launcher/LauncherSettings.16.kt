package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

// Row of wallpaper choices, each shown as a thumbnail with its preview.
@Composable
private fun WallpaperThumbs(glass: Boolean, hasCustom: Boolean, thumbW: Int, thumbH: Int, dims: SettingsDims) {
    val metrics = localMetrics.current
    val model = LauncherModel
    val pal = localPalette.current

    // A festive wallpaper, when there is one, takes the place of the "none" choice.
    model.festiveWallpaper?.let { festiveId ->
        val name = stringResource(
            if (festiveId == WallpaperId.TREE) R.string.l_s_wallpaper_tree
            else R.string.l_s_wallpaper_winter_road
        )
        // Any festive id other than TREE gets the winter road label, so a new festive id would
        // need its own string here.
        WallpaperThumb(name, model.wallpaper == festiveId, glass, thumbW, thumbH, dims,
            { model.chooseWallpaper(festiveId) }) {
            WallpaperPreview(festiveId, model.wallpaperVer, thumbW, thumbH)
        }
    } ?: run {
        WallpaperThumb(
            stringResource(R.string.l_s_wallpaper_none),
            model.wallpaper == WallpaperId.NONE,
            glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.NONE) },
        ) {
            // The "none" tile shows no image: it draws the palette's background gradient from the
            // colour of each stop, with an accent block in the bottom-left corner a quarter wide
            // and 40% high.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.linearGradient(pal.bgStops.map { it.second })),
                content = {
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth(0.25f)
                            .fillMaxHeight(0.4f)
                            .background(pal.accent),
                    )
                },
            )
        }
    }

    WallpaperThumb(
        stringResource(R.string.l_s_wallpaper_headswap),
        model.wallpaper == WallpaperId.HEADSWAP,
        glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.HEADSWAP) },
    ) { WallpaperPreview(WallpaperId.HEADSWAP, model.wallpaperVer, thumbW, thumbH) }
    WallpaperThumb(
        stringResource(R.string.l_s_wallpaper_mountains),
        model.wallpaper == WallpaperId.MOUNTAINS,
        glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.MOUNTAINS) },
    ) { WallpaperPreview(WallpaperId.MOUNTAINS, model.wallpaperVer, thumbW, thumbH) }

    // The custom tile appears only when a custom wallpaper exists, and it always sits after the
    // built-in choices.
    if (hasCustom) {
        WallpaperThumb(
            stringResource(R.string.l_s_wallpaper_custom),
            model.wallpaper == WallpaperId.CUSTOM,
            glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.CUSTOM) },
        ) { WallpaperPreview(WallpaperId.CUSTOM, model.wallpaperVer, thumbW, thumbH) }
    }
    // The gallery tile is never marked selected, because tapping it opens the picker instead of
    // choosing a wallpaper.
    WallpaperThumb(
        stringResource(R.string.l_s_wallpaper_gallery), false, glass, thumbW, thumbH, dims,
        { LauncherActions.openWallpaperPicker() },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppGlyph(metrics.glyphSize(26), localPalette.current.ink2)
        }
    }
}
