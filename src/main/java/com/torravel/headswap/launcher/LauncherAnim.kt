package com.torravel.headswap.launcher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.ranges.coerceIn

@Composable
fun rememberPressAnim(ms: Int): PressAnim {
  val scope = rememberCoroutineScope()
  // Keyed on ms, so a new duration builds a new PressAnim. Other recompositions keep the existing
  // one.
  return remember(ms) { PressAnim(scope, ms) }
}

// --- SVG path parsing (compose.ui.graphics.vector.PathParser) --------------------------------

private fun parse(d: String): Path = PathParser().parsePathString(d).toPath()

private fun DrawScope.strokePath(p: Path, color: Color, width: Float) =
  drawPath(
    p,
    color,
    style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round),
  )

/** Logo icon: every layer but the last spins 720° about the centre as progress goes 0..1; the
 * last layer stays upright. */
@Composable
fun LogoIcon(sizePx: Int, color: Color, progress: () -> Float) {
  val m = LocalMetrics.current
  // Parsed once. The list stays index-aligned with VIco.LOGO, so paths[i] belongs to layer i.
  val paths = remember { VIco.LOGO.map { parse(it.d) } }
  Canvas(Modifier.size(m.dp(sizePx))) {
    val s = size.minDimension / VIco.LOGO_VIEWPORT
    // Clamping keeps out-of-range progress from spinning past 720°.
    val p = progress().coerceIn(0f, 1f)
    // Clockwise swing.
    val ang = PressEasing.SPIN.transform(p) * 720f
    // Scaling about the origin maps path units to pixels, so later offsets and pivots stay in path
    // units. For example, a 96px canvas with a 48-unit viewport gives s = 2.
    withTransform({ scale(s, s, pivot = Offset.Zero) }) {
      VIco.LOGO.forEachIndexed { i, vp ->
        if (i >= VIco.LOGO.size - 1) {
          drawVPath(vp, paths[i], color) // last layer stays upright
        } else {
          // The pivot is in path units, not pixels, because this rotation is nested inside the
          // scale.
          withTransform({ rotate(ang, pivot = Offset(24f, 24f)) }) {
            drawVPath(vp, paths[i], color)
          }
        }
      }
    }
  }
}

private fun DrawScope.drawVPath(vp: VPath, p: Path, color: Color) {
  // A layer may be filled, stroked, both (fill first), or neither.
  if (vp.fill) drawPath(p, color, style = Fill)
  vp.strokeW?.let { strokePath(p, color, it) }
}

/** Gear icon: turns 360° with the spin easing as progress goes 0..1. */
@Composable
fun GearIcon(sizePx: Int, color: Color, progress: () -> Float) {
  SvgIcon(
    Ico.GEAR,
    sizePx,
    color,
    Modifier.graphicsLayer { rotationZ = PressEasing.SPIN.transform(progress().coerceIn(0f, 1f)) * 360f },
    2f,
  )
}

/**
 * Layers icon: as progress goes 0..1 the first path fades in while settling from above, the
 * second path drops in from above, and until progress reaches 1 a fading copy of the second
 * path slides downward.
 */
@Composable
fun LayersIcon(sizePx: Int, color: Color, progress: () -> Float) {
  val m = LocalMetrics.current
  val lowerLayer = remember { parse(Ico.LAYERS[0]) }
  val topLayer = remember { parse(Ico.LAYERS[1]) }
  Canvas(Modifier.size(m.dp(sizePx))) {
    val s = size.minDimension / 24f
    val p = progress().coerceIn(0f, 1f)
    val g = PressEasing.DROP.transform(p)
    withTransform({ scale(s, s, pivot = Offset.Zero) }) {
      // First path fades in while settling from 7 units above.
      translate(top = (1f - g) * -7f) {
        // Scaling by the colour's own alpha keeps any translucency passed in by the caller.
        strokePath(lowerLayer, color.copy(alpha = color.alpha * g), 2f)
      }
      // Second path drops in from above and settles.
      translate(top = (1f - g) * -5f) {
        strokePath(topLayer, color, 2f)
      }
      // The ghost is skipped once progress is complete.
      if (p < 1f) {
        // Ghost copy slides down and fades out as g rises to 1.
        translate(top = g * 6f) {
          strokePath(topLayer, color.copy(alpha = color.alpha * (1f - g)), 2f)
        }
      }
    }
  }
}

// --- Back icon -------------------------------------------------------------------------------

/**
 * Back chevron, mirrored in RTL; its horizontal offset and opacity come from [BackKeyframes] at
 * the current progress.
 */
@Composable
fun BackIcon(sizePx: Int, color: Color, progress: () -> Float) {
  val m = LocalMetrics.current
  val path = remember { parse(Ico.CHEV_BACK[0]) }
  Canvas(Modifier.mirrorRtl().size(m.dp(sizePx))) {
    val s = size.minDimension / 24f
    val (dx, alpha) = BackKeyframes.at(progress())
    withTransform({ scale(s, s, pivot = Offset.Zero) }) {
      translate(left = dx) { strokePath(path, color.copy(alpha = color.alpha * alpha), 2f) }
    }
  }
}
