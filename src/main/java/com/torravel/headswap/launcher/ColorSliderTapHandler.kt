package com.torravel.headswap.launcher

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/**
 * Tap handling for the color slider: a tap sets the value at the tapped x position
 * and then reports the release.
 */
internal class ColorSliderTapHandler(
    private val onChange: State<(Int) -> Unit>,
    private val knobPx: Float,
    private val span: Float,
    private val top: Int,
    private val onRelease: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tap at knobPx gives 0 and at knobPx + span gives top, with x clamped between them. With
        // knobPx 10, span 100, top 255 and x 60: round(127.5) = 128.
        detectTapGestures(onTap = { offset ->
            /* A tap sets the value at once and ends the change right away. */
            onChange.value((((offset.x - knobPx).coerceIn(0f, span)) / span * top).roundToInt())
            onRelease.value()
        })
    }
}
