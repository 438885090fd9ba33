package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.torravel.headswap.R
import kotlin.math.max
import kotlin.math.roundToInt

// Content of the ColorSlider track: the gradient bar and the draggable knob.
@Composable
private fun BoxWithConstraintsScope.ColorSliderTrack(
    knobPx: Float,
    enabled: Boolean,
    steps: Int,
    onChange: State<(Int) -> Unit>,
    onDone: State<() -> Unit>,
    knob: Dp,
    metrics: LauncherMetrics,
    dims: SettingsDims,
    brush: Brush,
    density: Density,
    value: Int
) {
    // The knob's left edge can travel the full width minus one knob, so 300px with a 40px knob
    // gives 260px. The floor of 1 keeps the divisions below finite when the box is narrower than
    // the knob.
    val trackWidth = (constraints.maxWidth - knobPx).coerceAtLeast(1f)
    Box(
        Modifier.fillMaxSize().then(
            if (enabled) {
                // Detectors restart only when steps or trackWidth change. The callbacks are read
                // through State, so newer lambdas apply without restarting.
                Modifier
                    .pointerInput(steps, trackWidth) {
                        detectTapGestures { offset ->
                            onChange.value(colorSliderThumbOffset(knobPx, trackWidth, steps, offset.x))
                            // A tap is a whole interaction, so done follows its single change.
                            onDone.value()
                        }
                    }
                    .pointerInput(steps, trackWidth) {
                        // A drag reports every move through onChange and reports done only once,
                        // when the drag ends.
                        detectHorizontalDragGestures(onDragEnd = { onDone.value() }) { change, _ ->
                            change.consume()
                            onChange.value(colorSliderThumbOffset(knobPx, trackWidth, steps, change.position.x))
                        }
                    }
            } else {
                Modifier
            }
        )
    ) {
        // Half-knob padding makes the bar's ends line up with the knob centre at both extremes.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = knob / 2f)
                .fillMaxWidth()
                .height(metrics.dp(dims.trackH * 4 / 10))
                .clip(RoundedCornerShape(metrics.dp(dims.trackH / 5)))
                .background(brush)
        )
        // Offset is value/steps of the travel, so 0 sits flush left and value == steps sits flush
        // right. With 260px and 10 steps, value 5 lands at 130px.
        val knobX = with(density) { (trackWidth * value / steps).toDp() }
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = knobX)
                .size(knob)
                .clip(CircleShape)
                .background(Pal.WHITE)
                .border(metrics.dp(max(2, dims.knob / 12)), Color(0x8C000000), CircleShape)
        )
    }
}

// Maps a pointer x position on the track to a step index in 0..steps.
private fun colorSliderThumbOffset(thumbSize: Float, trackWidth: Float, steps: Int, x: Float) =
    ((x - thumbSize / 2) / trackWidth).coerceIn(0f, 1f).times(steps).roundToInt()

@Composable
private fun RailSizeCard(
    dims: SettingsDims,
    modifier: Modifier
) {
    val s = LocalMetrics.current.spec
    val model = LauncherModel
    val rsOpts = buildList {
        // CUT is offered only when s.h480 holds.
        if (s.h480) add(RailSize.CUT to stringResource(R.string.l_s_rail_cut))
        add(RailSize.SMALL to stringResource(R.string.l_s_rail_small))
        add(RailSize.MEDIUM to stringResource(R.string.l_s_rail_medium))
        add(RailSize.NORMAL to stringResource(R.string.l_s_rail_normal))
    }
    // In portrait the shown selection comes from the spec, not from model.railSize.
    val sel = if (s.portrait) s.rs else model.railSize
    LookRow(
        stringResource(if (s.portrait) R.string.l_s_rail_bottom else R.string.l_s_rail_size),
        null,
        dims,
        modifier
    ) {
        // With four options (CUT present) labels shrink more to fit. For f2 = 20 that gives 16
        // instead of 18.
        val labelFs = (s.f2 * if (rsOpts.size > 3) 0.8f else 0.9f).roundToInt()
        Segmented(rsOpts, sel, dims, labelFs, remember { { size: RailSize -> model.chooseRailSize(size) } })
    }
}

@Composable
private fun RailStyleCard(
    dims: SettingsDims,
    modifier: Modifier
) {
    val model = LauncherModel
    LookRow(stringResource(R.string.l_s_rail_style), null, dims, modifier) {
        val opts = listOf(
            RailStyle.SOLID to stringResource(R.string.l_s_style_solid),
            RailStyle.GLASS to stringResource(R.string.l_s_style_glass)
        )
        Segmented(
            opts,
            model.railStyle,
            dims,
            LocalMetrics.current.spec.f2,
            remember { { style: RailStyle -> model.chooseRailStyle(style) } }
        )
    }
}
