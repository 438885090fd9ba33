package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Scales a design value by the shade's scale factor and rounds it to whole pixels.
private fun shadeBodyPx(scale: Float, value: Float): Int = Math.round(value * scale)

// Content of a pressable shade row: a pressed highlight behind a centered text label.
@Composable
private fun BoxScope.shadeBodyPressedContent(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    scale: Float,
    text: String,
    pressed: Boolean
) {
    if (pressed) {
        // matchParentSize covers the parent without changing its measured size; placed first so it
        // draws beneath the label.
        Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
    }
    // Horizontal padding is 24 scaled and rounded, e.g. scale 1.5 gives 36.
    Box(
        Modifier
            .height(metrics.dp(spec.t))
            .padding(horizontal = metrics.dp(shadeBodyPx(scale, 24.0f))),
        contentAlignment = Alignment.Center
    ) {
        // Soft wrap off keeps the label on one line.
        Txt(text, spec.f2, color = Pal.SEC2, softWrap = false)
    }
}
