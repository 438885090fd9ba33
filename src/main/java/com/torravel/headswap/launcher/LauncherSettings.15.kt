package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlin.math.roundToInt

// Body of the wallpaper card: the title and the wallpaper thumbnails, stacked in a column in portrait
// and side by side in a row otherwise.
@Composable
internal fun WallpaperCardBody(metrics: LauncherMetrics, dims: SettingsDims, spec: LauncherSpec, large: Boolean,
                               active: Boolean, isPortrait: Boolean, title: @Composable (Modifier) -> Unit) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(
                start = metrics.dp(dims.padStart),
                end = metrics.dp(dims.padEnd),
                top = metrics.dp(dims.padV),
                bottom = metrics.dp(dims.padV),
            )
    ) {
        val g = spec.g
        val tier = if (large) 5 else 4
        // Height kept free below the thumbnails.
        val thumbHeightReserve = (dims.sub * 1.3).roundToInt() + spec.g4
        // Inactive cards dim the thumbnails to 0.38 alpha but leave the title at full alpha.
        val alpha = Modifier.alpha(if (active) 1f else 0.38f)

        if (isPortrait) {
            // Estimates the title's height as its text sizes times a 1.3 line height, plus 4.
            val titleHeight = ((spec.f2 + dims.sub) * 1.3).roundToInt() + 4
            // Thumb width: the largest that fits both the remaining height and the width split into tier frames.
            val thumbW = minOf(
                (constraints.maxHeight - titleHeight - g - thumbHeightReserve) * spec.w / spec.h,
                (constraints.maxWidth - (tier - 1) * g) / tier,
            )
            // Deriving the height from the width keeps the spec's w:h aspect ratio. Integer
            // division rounds down.
            val thumbH = thumbW * spec.h / spec.w
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(g)),
                horizontalAlignment = Alignment.Start
            ) {
                title(Modifier.fillMaxWidth())
                Row(
                    Modifier
                        .fillMaxWidth()
                        .then(alpha),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) { WallpaperThumbs(active, large, thumbW, thumbH, dims) }

            }
        } else {
            // The title gets 22% of the width, and the thumbnails share what is left after one
            // gap. For example, 1000 wide with g = 20 gives 220 for the title and 760 for the row.
            val titleWidth = constraints.maxWidth * 22 / 100
            val rowWidth = constraints.maxWidth - titleWidth - g
            // Thumbs use a 16:9 frame here.
            val thumbW = minOf(
                (constraints.maxHeight - thumbHeightReserve) * 16 / 9,
                (rowWidth - (tier - 1) * g) / tier,
            )
            // With thumbW = 160 this gives 90.
            val thumbH = thumbW * 9 / 16
            Row(
                Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(metrics.dp(g)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                title(Modifier.width(metrics.dp(titleWidth)))
                Row(
                    Modifier
                        .weight(1f)
                        .then(alpha),
                    horizontalArrangement = Arrangement.spacedBy(metrics.dp(g), Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) { WallpaperThumbs(active, large, thumbW, thumbH, dims) }

            }
        }
    }
}
