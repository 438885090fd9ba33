package com.torravel.headswap.launcher

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

private fun overlayPanelOffset(width: Int, y: Int, anchorX: Float, spec: LauncherSpec, ranges: List<ClosedFloatingPointRange<Float>>, bounds: Rect, density: Density): IntOffset =
    IntOffset(Math.round(NotificationsOverlayBodyLineX(anchorX, spec, ranges, bounds)) - width / 2, y)

private fun overlayPanelLayout(inset: Boolean, spec: LauncherSpec, anchorX: Float, bounds: Rect, shown: Shown, bottomY: Float, scope: MeasureScope, measurable: Measurable, constraints: Constraints):MeasureResult {
    // minWidth is dropped so the child can be narrower than the full-width layout and then be
    // positioned.
    val p = measurable.measure(constraints.copy(minWidth = 0))
    val margin = if (inset) spec.g else 0
    // Centres the panel on anchorX relative to bounds.left, then clamps it inside the margins. The
    // max() keeps the range non-empty when the panel is wider than the room left, since coerceIn
    // throws if max is below min. For example, anchorX − left = 100 and width 80 give x = 60.
    val x = Math.round(anchorX - bounds.left - p.width / 2.0f).coerceIn(margin, Math.max(margin, constraints.maxWidth - p.width - margin))
    // Stores the panel centre in bounds coordinates and its bottom edge, which overlayTongueOffset
    // reads.
    shown.panelCx = bounds.left + x + p.width / 2.0f; shown.panelBottom = bottomY + p.height
    return scope.layout(constraints.maxWidth, p.height) { place(p, x, 0) } }

@Composable
private fun overlayContent(shadeOpen: Boolean, list: List<NotifItem>, bounds: Rect, top: Float, spec: LauncherSpec, modifier: Modifier, tongueVisible: Boolean, shown: Shown, scale: Float, minW: Int, dragThr: Float, lineDx: () -> Int, hideLine: Boolean, maxW: Int
) {
    if (shadeOpen) {
        // An empty list falls back to the items kept in shown.
        val items = if (list.isEmpty()) shown.items else list
        val cap = NotifGeom.listMaxHeight(Math.round(bounds.bottom), Math.round(top), spec.t, NotificationsOverlayBodyPx(scale, 8.0f))
        Box(modifier, contentAlignment = Alignment.TopStart) { ShadeBody(items, minW, cap, dragThr, lineDx, !hideLine) }
    } else if (tongueVisible) { shown.head?.let { Box(modifier, contentAlignment = Alignment.TopStart) { TongueBody(it, maxW, minW, dragThr, lineDx, !hideLine) } } }
    else NotchBody() }

private fun overlayTongueOffset(progress: Animatable<Float, *>, startY: Float, shown: Shown, shadeY: Float, hiddenY: Float, showLine: Boolean, tongueTop: Float, anchorX: Float, width: Float, height: Float, density: Density): IntOffset {
    // y moves linearly from startY at progress 0 to shadeY or hiddenY at progress 1.
    val p = progress.value; val rest = if (shown.shade) shadeY else hiddenY; val y = startY + (rest - startY) * p
    // Unless showLine is set, lift it by the distance from tongueTop to the panel bottom, shrinking to none as progress reaches 1.
    val lift = if (showLine) 0f else -(shown.panelBottom - tongueTop) * (1f - p)
    return IntOffset(Math.round(anchorX - width / 2f), Math.round(shown.panelBottom + lift - y - height / 2f)) }

// Scales a length given for the reference spec by the current scale.
private fun TongueBodyPx(scale: Float, value: Float): Int = Math.round(value * scale)

// The tongue: one notification in a pill with rounded bottom corners; a tap opens the shade at it.
@Composable
private fun TongueBody(item: NotifItem, minW: Int, maxW: Int, dragThr: Float, lineDx: () -> Int, showLine: Boolean) {
    val metrics = localMetrics.current; val spec = metrics.spec
    // Scale is relative to a spec.t of 96, so t = 48 gives 0.5.
    val scale = spec.t / 96f
    // Width between minW and maxW, sized to the content's max intrinsic width.
    val mod = Modifier.widthIn(metrics.dp(minW), metrics.dp(maxW)).width(IntrinsicSize.Max)
    // At scale 0.5 the 44 px corner becomes 22 px.
    val corner = metrics.dp(TongueBodyPx(scale, 44f))
    val shape = RoundedCornerShape(bottomStart = corner, bottomEnd = corner)
    // remember(item) keeps one click lambda per item across recompositions.
    Pressable(mod, description = item.entry.who + ": " + item.entry.text, shape = shape, onClick = remember(item) { { NotificationsRepo.openShade(item.key) } }) { tongueContent(metrics, lineDx, scale, item, spec, NotificationsRepo, dragThr, showLine) } }
