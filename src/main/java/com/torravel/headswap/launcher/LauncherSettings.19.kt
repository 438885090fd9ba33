package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// A label followed by a color slider that takes the remaining width.
@Composable
private fun ColorSliderRow(
    label: String,
    value: Int,
    top: Int,
    dims: SettingsDims,
    modifier: Modifier,
    brush: Brush,
    enabled: Boolean = true,
    onRelease: () -> Unit = { LauncherModel.saveColors() },
    onChange: (Int) -> Unit,
) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(label, spec.f2, Modifier.weight(0.34f), maxLines = 2, shrink = false)
        ColorSlider(
            value = value,
            top = top,
            dims = dims,
            brush = brush,
            modifier = Modifier
                .weight(0.66f)
                .fillMaxHeight(),
            onChange = onChange,
            enabled = enabled,
            onRelease = onRelease,
        )
    }
}

/**
 * Horizontal slider over 0..top, drawn as a track filled with brush under a white knob.
 */
@Composable
private fun ColorSlider(
    value: Int,
    top: Int,
    dims: SettingsDims,
    brush: Brush,
    modifier: Modifier,
    onChange: (Int) -> Unit,
    enabled: Boolean = true,
    onRelease: () -> Unit = { LauncherModel.saveColors() },
) {
    val metrics = LocalMetrics.current
    val density = LocalDensity.current
    val knobDp = metrics.dp(dims.knob)
    val knobPx = with(density) { knobDp.toPx() }

    // The drag coroutine outlives recompositions, so it reads callbacks through these states to
    // call the latest lambdas without restarting.
    val onChangeState = rememberUpdatedState(onChange)
    val onReleaseState = rememberUpdatedState(onRelease)

    BoxWithConstraints(modifier = modifier) {
        // The knob centre travels between half a knob from each edge of the track.
        val widthPx = with(density) { maxWidth.toPx() }
        // Floor of 1 keeps valueAt from dividing by zero when the track is no wider than the knob.
        val travel = (widthPx - knobPx).coerceAtLeast(1f)
        // A non-positive top pins the knob to the start instead of dividing by zero.
        val fraction = if (top > 0) (value.toFloat() / top).coerceIn(0f, 1f) else 0f

        // Maps a touch x to 0..top, measured from the knob centre. With width 220, knob 20 and top
        // 255, x = 110 gives 100 / 200 = 0.5, so 127.5 rounds to 128.
        fun valueAt(x: Float): Int =
            (((x - knobPx / 2f) / travel).coerceIn(0f, 1f) * top).roundToInt()

        val input = if (enabled) {
            // Keyed on top and travel because valueAt captures them, so the detector restarts when
            // either changes.
            Modifier.pointerInput(top, travel) {
                detectHorizontalDragGestures(
                    onDragStart = { offset -> onChangeState.value(valueAt(offset.x)) },
                    onDragEnd = { onReleaseState.value() },
                    onDragCancel = { onReleaseState.value() },
                ) { change, _ -> onChangeState.value(valueAt(change.position.x)) }
            }
        } else {
            // When disabled, the slider still draws but takes no drags and never calls onChange or
            // onRelease.
            Modifier
        }

        Box(
            Modifier
                .fillMaxSize()
                .then(input),
        ) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(knobDp / 2)
                    .clip(RoundedCornerShape(50))
                    .background(brush),
            )
            // The left edge moves from 0 to travel, keeping the whole knob inside the track.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset { IntOffset((fraction * travel).roundToInt(), 0) }
                    .size(knobDp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}
