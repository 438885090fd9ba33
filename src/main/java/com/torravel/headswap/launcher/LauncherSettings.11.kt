package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt

@Composable private fun PresetRow(
    l: LauncherMetrics, dims: SettingsDims, spec: LauncherSpec,
    preset: ColorPreset, light: Boolean, draft: String,
) {
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = l.dp(dims.pillPad / 2)),
        horizontalArrangement = Arrangement.spacedBy(l.dp(spec.g8), Alignment.CenterHorizontally),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        PresetSwatch(preset, light, dims)
        Txt(
            draft, (spec.f2 * 0.70f).roundToInt(),
            Modifier.weight(1f, fill = false),
            fontWeight = FontWeight.SemiBold,
            maxLines   = 2,
            ellipsis   = false,
        )
    }
}

@Composable private fun PresetSwatch(preset: ColorPreset, light: Boolean, dims: SettingsDims) {
    val l     = LocalMetrics.current
    val ps    = preset.set(light)
    val pal   = LauncherColors.palette(light, ps)
    val third = dims.ctl / 3
    // The swatch is at least 8 units tall and 16:9 wide, using integer division. For example, ctl
    // = 48 gives h = 16 and w = 28, with a corner radius of max(2, 16 / 6) = 2.
    val h     = maxOf(8, third)
    val w     = h * 16 / 9
    val shape = RoundedCornerShape(l.dp(maxOf(2, h / 6)))

    Box(
        Modifier
            .width(l.dp(w))
            .height(l.dp(h))
            .clip(shape)
            .background(
                Brush.linearGradient(pal.bgStops.map { it.second }),
            )
            .border(l.dp(1), pal.sep, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // With h = 16 and w = 28, the accent block is 7 × 6, pinned to the bottom-left corner.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(l.dp(w / 4))
                .height(l.dp(h * 4 / 10))
                .background(pal.accent),
        )
        if (preset.garland) {
            val hue  = ps.accentHue
            // The colors are recomputed only when the accent hue changes.
            val cols = remember(hue) { GarlandLogic.colors(hue) }
            // Five garland bulbs spread evenly across the top of the swatch
            Canvas(Modifier.fillMaxSize()) {
                // The bulb radius never drops below 1 px, even in very short swatches.
                val gr    = maxOf(1f, size.height / 11f)
                val barY  = size.height * 0.16f
                repeat(5) { i ->
                    drawCircle(
                        cols[i % cols.size],
                        gr,
                        Offset(size.width * (i + 0.5f) / 5f, barY),
                    )
                }
            }
        }
    }
}

@Composable private fun ColorsModeCard(dims: SettingsDims, modifier: Modifier) {
    val l = LocalMetrics.current
    Card(modifier) {
        ColorsModeRow(
            dims,
            Modifier
                .fillMaxSize()
                .padding(start = l.dp(dims.padStart), end = l.dp(dims.padEnd)),
        )
    }
}
