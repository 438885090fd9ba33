package com.torravel.headswap.launcher

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Glass look of the home cards and the buttons over them, used while the rail is glass.

/** Home cards are glass while the rail is. */
val homeGlassStyle: Boolean get() = LauncherModel.railStyle == RailStyle.GLASS

/** Background of a home card: see-through in the glass style, the palette's surface otherwise. */
@Composable
fun homeCardBg(): Color = if (homeGlassStyle) Color.Transparent else Pal.SURFACE

/** Translucent backdrop and rim of the round buttons drawn over the tiles. */
val GlassBg = Color.Black.copy(alpha = 0.35f)
val GlassBorder = Color.White.copy(alpha = 0.35f)

/** A linear gradient at 170° (top to bottom, leaning right) across the whole draw area. */
fun DrawScope.brush170(vararg stops: Pair<Float, Color>): Brush {
    val rad = Math.toRadians(170.0)
    val dx = sin(rad).toFloat()
    val dy = -cos(rad).toFloat()
    val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f
    val c = Offset(size.width / 2f, size.height / 2f)
    return Brush.linearGradient(*stops, start = Offset(c.x - dx * half, c.y - dy * half), end = Offset(c.x + dx * half, c.y + dy * half))
}

/** Glass fill with a rim; [scale] is spec.t / 96. */
fun Modifier.homeGlass(shape: Shape, scale: Float): Modifier = drawBehind {
    val outline = shape.createOutline(size, layoutDirection, this)
    drawOutline(outline, brush170(0f to Color.White.copy(0.16f), 0.6f to Color.White.copy(0.05f), 1f to Color.White.copy(0.1f)))
    rim(outline, 1.5f * scale)
}

/** Only the glass rim, [stroke] px wide, when [enabled] (by default, in the glass style). */
@Composable
fun Modifier.homeGlassEdge(shape: Shape, stroke: Float, enabled: Boolean = homeGlassStyle): Modifier =
    if (!enabled) this else drawBehind { rim(shape.createOutline(size, layoutDirection, this), stroke) }

private fun DrawScope.rim(outline: Outline, width: Float) =
    drawOutline(outline, Color.White.copy(alpha = 0.3f), style = Stroke(width = width))
