package com.torravel.headswap.launcher

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Adds nothing when show is false; otherwise draws an outer ring plus a thinner gap-coloured ring
 * just inside it.
 */
fun Modifier.knobRing(
    show: Boolean,
    shape: Shape,
    color: Color,
    gap: Color,
    widthPx: Float,
): Modifier = if (!show) this else drawWithContent {
    // Content is drawn first so both rings sit on top of it.
    drawContent()
    ring(shape, inset = 0f, width = widthPx, color = color)
    // Inset equals the outer width, so this ring runs from widthPx to 1.6 × widthPx, directly
    // inside the outer ring (0 to widthPx).
    ring(shape, inset = widthPx, width = widthPx * 0.6f, color = gap)
}

// Strokes the shape's outline shrunk by the inset, with the stroke centred inside the bounds.
private fun DrawScope.ring(shape: Shape, inset: Float, width: Float, color: Color) {
    // Example: inset 0, width 4 gives pad 2, so the outline shrinks by 4 per axis.
    val pad = inset + width / 2f
    val inner = Size(size.width - 2f * pad, size.height - 2f * pad)
    // Too small to hold the stroke, so nothing is drawn.
    if (inner.width <= 0f || inner.height <= 0f) return
    val outline = shape.createOutline(inner, layoutDirection, this)
    drawContext.transform.translate(pad, pad)
    drawOutline(outline, color = color, style = Stroke(width = width))
    // Undoes the translate so drawing that follows is not shifted.
    drawContext.transform.translate(-pad, -pad)
}

fun Modifier.knobTouchReset(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees presses before children, and nothing is consumed, so
                // children still receive them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press && LauncherKnob.visible) {
                    LauncherKnob.visible = false
                }
            }
        }
    }
