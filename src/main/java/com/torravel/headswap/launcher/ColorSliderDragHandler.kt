package com.torravel.headswap.launcher

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/**
 * Horizontal drag handling for the color slider: each drag event consumes the change
 * and sets the value at the pointer's x position; drag end and cancel report the release.
 */
internal class ColorSliderDragHandler(
    private val onRelease: State<() -> Unit>,
    private val onChange: State<(Int) -> Unit>,
    private val knobPx: Float,
    private val span: Float,
    private val top: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Cancel also reports the release, so a change never stays open after the gesture is lost.
        detectHorizontalDragGestures(
            onDragEnd = { onRelease.value() },
            onDragCancel = { onRelease.value() },
        ) { change, _ ->
            change.consume()
            // Same mapping as the tap handler. span must be above zero, since 0/0 is NaN and
            // roundToInt throws on NaN.
            onChange.value((((change.position.x - knobPx).coerceIn(0f, span)) / span * top).roundToInt())
        }
    }
}
