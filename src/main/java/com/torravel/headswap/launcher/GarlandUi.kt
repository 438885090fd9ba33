package com.torravel.headswap.launcher

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import kotlin.math.min

/** Fairy-lights garland along the bottom of the status bar area (see [GarlandLogic]). */
@Composable
fun Garland(home: LauncherSpec) {
    val areaRect = LauncherModel.areaRect
    val y = LauncherModel.statusBottom
    if (!LauncherModel.garland || home.portrait || LauncherModel.hideStatusBar ||
        areaRect == null || y == null
    ) return

    val p = LocalPalette.current
    val dpi = home.t.toFloat()
    // Capped at 2/15 of the height.
    val lineSize = min(dpi, Math.round(home.h * 2f / 15f).toFloat())
    // Leave a gap in the garland around the notification line.
    val gap = if (LauncherModel.notifications && NotificationsRepo.items.isNotEmpty()) {
        val cx = NotifGeom.fixedLineX(
            areaRect.left, areaRect.right, home.g.toFloat(), home.music.toFloat(), localeRtl(),
        )
        val avoid = NotifGeom.lineAvoiding(
            cx, lineSize / 2f, home.g.toFloat(), LauncherModel.statusBusyX,
            areaRect.left, areaRect.right,
        )
        // Half the line's size plus a margin.
        val half = lineSize / 2f + lineSize * 0.4f
        // With lineSize 30, half is 27, so no hooks, wire or bulbs are placed between avoid − 27 and
        // avoid + 27.
        avoid - half..avoid + half
    } else null
    // The shape is rebuilt only when the bounds, wire height, scale or gap change.
    val shape = remember(areaRect.left, areaRect.right, y, dpi, gap) {
        GarlandLogic.build(areaRect.left, areaRect.right, y, dpi, gap)
    }
    val accentHue =
        (if (LauncherModel.shownLight) LauncherModel.dayColors else LauncherModel.nightColors).accentHue
    val colors = remember(accentHue) {
        GarlandLogic.colors(accentHue)
    }
    // The wire is a faint thread behind the bulbs.
    val wireColor = p.fg3.copy(alpha = 0.55f)
    val wirePath = remember(shape) {
        Path().apply {
            for (seg in shape.wire) {
                // seg[0] always exists, because flush keeps only segments of two or more points.
                moveTo(seg[0].x, seg[0].y)
                for (i in 1 until seg.size) lineTo(seg[i].x, seg[i].y)
            }
        }
    }
    // One animated phase, read only in DrawScope: all opacities are derived from it there.
    val phase: State<Float>? = if (LauncherModel.animations) {
        rememberInfiniteTransition("garland").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(GarlandLogic.PERIOD_MS, easing = LinearEasing)),
            "blink",
        )
    } else null
    val r = dpi * 0.1f      // bulb base radius
    val drop = dpi * 0.16f  // silhouette height
    // Never thinner than 1.5px.
    val wireStroke = max(1.5f, dpi / 48f)

    Canvas(Modifier.fillMaxSize()) {
        // Draw order matters: the wire goes first, then hooks, glows and bulbs paint over it.
        drawPath(
            wirePath, wireColor, style = Stroke(wireStroke, cap = StrokeCap.Round),
        )
        for (h in shape.hooks) {
            // Hook dots are 1.2× the stroke so they stand out from the wire.
            drawCircle(
                wireColor, radius = wireStroke * 1.2f, center = Offset(h.x, h.y),
            )
        }
        val t = phase?.value ?: 0f
        // The glow is centred mid-drop, below the hang point.
        val hangOffset = drop * 0.55f
        for (b in shape.bulbs) {
            // Without animations every bulb stays fully opaque.
            val a = if (phase == null) 1f else GarlandLogic.opacity(t, b.delay)
            // colorIdx grows without bound, and the modulo cycles the palette; e.g. index 5 with
            // four colours picks WARM_WHITE.
            val base = colors[b.colorIdx % colors.size]
            val c = base.copy(alpha = a)
            val glowY = b.y + hangOffset
            // Glow behind the shape: two translucent circles.
            drawCircle(
                base.copy(alpha = a * 0.1f), radius = drop * 1.5f, center = Offset(b.x, glowY),
            )
            drawCircle(
                base.copy(alpha = a * 0.22f), radius = 0.95f * drop, center = Offset(b.x, glowY),
            )
            // The bulb is drawn after both glow circles so its body covers them; r is passed as
            // the width argument.
            drawPath(dropPath(b.x, b.y, r, drop), c)
        }
    }
}

/** Teardrop bulb: cusp at [x],[y] on the wire, rounded body [h] tall and
 * about [w] wide below it. */
private fun dropPath(x: Float, y: Float, w: Float, h: Float): Path =
    Path().apply {
        moveTo(x, y)
        // The right flank runs down to 0.78h, the bottom rounds near 0.98h, and the left flank
        // mirrors back to the cusp.
        cubicTo(x + w * 0.35f, y + h * 0.25f, x + w * 0.62f, y + h * 0.55f, x + w * 0.5f, y + h * 0.78f)
        cubicTo(x + w * 0.4f, y + h * 0.98f, x - w * 0.4f, y + h * 0.98f, x - w * 0.5f, y + h * 0.78f)
        cubicTo(x - w * 0.62f, y + h * 0.55f, x - w * 0.35f, y + h * 0.25f, x, y)
        close()
    }
