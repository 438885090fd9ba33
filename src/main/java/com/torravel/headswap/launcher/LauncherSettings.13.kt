package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Slider card layouts and the gradient track builders for the launcher settings.

// Hue stops fill the first 90% of the track; the last tenth is a fixed end colour.
private fun hueTrack(light: Boolean, accent: Boolean): Brush {
    // Offsets are h / 360 * 0.9, so hues 0, 60 … 360 land at 0, 0.15 … 0.9; hue 360 wraps to 0 for
    // the hsl colour.
    val stops = (0..360 step 60).map { h ->
        h / 360f * 0.9f to if (accent) LauncherColors.accent(light, h)
        else Color.hsl(h % 360f, if (light) 0.50f else 0.35f, if (light) 0.85f else 0.24f)
    } + listOf(
        0.901f to if (accent) LauncherColors.accent(light, 400) else if (light) Color.White else Color.Black,
        1.0f to if (accent) LauncherColors.accent(light, 400) else if (light) Color.White else Color.Black,
    )
    return Brush.horizontalGradient(*stops.toTypedArray())
}

private fun satTrack(light: Boolean, hue: Int): Brush {
    val l = if (light) 0.86f else 0.20f
    // A neutral hue gets a flat track with the same grey at both ends.
    if (ColorSet.neutral(hue)) return Brush.horizontalGradient(
        listOf(Color.hsl(0f, 0f, l), Color.hsl(0f, 0f, l))
    )
    // Wraps, for example, 360 to 0 and 400 to 40.
    val h = hue % 360f
    return Brush.horizontalGradient(
        listOf(Color.hsl(h, 0f, l), Color.hsl(h, if (light) 0.60f else 0.45f, l))
    )
}

@Composable
private fun CompactSliderCard(
    label: String,
    value: Int,
    top: Int,
    dims: SettingsDims,
    modifier: Modifier,
    track: Brush,
    enabled: Boolean = true,
    onRelease: () -> Unit = { LauncherModel.saveColors() },
    onChange: (Int) -> Unit,
) {
    val m = localMetrics.current
    Card(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().padding(
                start = m.dp(dims.padEnd),
                end = m.dp(dims.padEnd),
                top = m.dp(dims.padV / 2),
                bottom = m.dp(dims.padV / 2),
            ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Txt(label, dims.sub)
            ColorSlider(
                value,
                top,
                dims,
                track,
                Modifier.fillMaxWidth().weight(1f),
                onChange,
                enabled,
                onRelease,
            )
        }
    }
}

@Composable
private fun slidersCardContent(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    content: @Composable ColumnScope.(Modifier) -> Unit,
) {
    val cardContentModifier = Modifier.fillMaxSize().padding(
        start = metrics.dp(dims.padStart),
        end = metrics.dp(dims.padEnd),
        top = metrics.dp(dims.padV),
        bottom = metrics.dp(dims.padV),
    )
    Column(modifier = cardContentModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each child given this modifier takes an equal share of the column height.
        val targetModifier = Modifier.weight(1f).fillMaxWidth()
        content(targetModifier)
    }
}
