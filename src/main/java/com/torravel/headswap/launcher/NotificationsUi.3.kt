package com.torravel.headswap.launcher

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.R
import kotlin.math.max
import kotlin.math.roundToInt

private val EASE_OUT = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

@Composable
internal fun notificationsOverlayContent(
    notifications: List<*>, model: LauncherModel, visible: Boolean, spec: LauncherSpec,
    handleOnSheet: Boolean, off: Float, statusBottomPx: Float, anchorPx: Float, anchors: List<*>,
    band: Rect, progress: Animatable<Float, *>, visibleRaw: Boolean, scrimVisible: Boolean,
    metrics: LauncherMetrics, shown: Shown, dragOpenPx: Float, repo: NotificationsRepo,
    notch: Int, notchDepth: Int, tuck: Int, blockTouches: Boolean, riseUp: Boolean,
    densityScale: Float, px: (Float) -> Int, palette: LauncherPalette, onTap: () -> Unit
) {
    // The pill appears only when there are notifications and either the status bar bottom is known
    // or the panel is visible.
    if (notifications.isNotEmpty() && (model.statusBottom != null || visible)) {
        // The pill sits on the panel top while the handle rides the sheet, otherwise it is centred on the status bar's bottom.
        val pillTarget = spec.t * 2
        // Off the sheet, a pill with t = 24 and a status bottom at 100 px gets a top of 88 px.
        val pillY = if (handleOnSheet) off.roundToInt() else statusBottomPx.roundToInt() - spec.t / 2
        // Off the sheet, the pill fades out as progress rises toward 1.
        Box(
            Modifier
                .absoluteOffset { overlayPillOffset(pillTarget, pillY, anchorPx, spec, anchors, band) }
                .graphicsLayer { alpha = if (!handleOnSheet) 1f - progress.value else 1f }
        ) {
            // Input is accepted only while the panel is fully closed, so the pill cannot fire
            // during an open or close animation.
            Pressable(
                Modifier.size(metrics.dp(pillTarget), metrics.dp(spec.t)),
                enabled = !visibleRaw && progress.value == 0f,
                contentDescription = stringResource(R.string.l_notif_show_all, notifications.size),
                shape = RoundedCornerShape(metrics.dp(spec.t / 2)),
                onPull = { _, y ->
                    if (y > dragOpenPx) {
                        // The shade opens only once the pull passes dragOpenPx, and the returned
                        // flag reports whether it did.
                        repo.openShade(); true
                    } else false
                },
                onClick = { repo.openShade() }
            ) { if (!handleOnSheet) Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) { GoldHandle() } }
        }
    }
    // Keep laying this out while it is closing, so the panel can play its close motion.
    if (visibleRaw || progress.value > 0f || visible) {
        // A tap anywhere on the scrim makes the same openShade call as the pill.
        if (scrimVisible) Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures { repo.openShade() } })

        // The panel hangs from `off` inside the band; clipToBounds confines it to the space below that.
        val bandHeight = band.bottom - off
        // When off is at or below the band bottom, there is no room, and the panel is not laid out
        // at all.
        if (bandHeight > 0f) {
            Box(
                Modifier
                    .absoluteOffset { IntOffset(band.left.roundToInt(), off.roundToInt()) }
                    .size(metrics.dp((band.right - band.left).roundToInt()), metrics.dp(bandHeight.roundToInt()))
                    .clipToBounds()
            ) {
                // With glass on the panel only rounds its bottom corners, otherwise it takes the notch shape.
                val glassShade = homeGlassStyle
                // The shape is rebuilt only when the notch size, depth or glass mode changes.
                val shape: Shape = remember(notch, notchDepth, glassShade) {
                    if (glassShade) RoundedCornerShape(
                        bottomEnd = notchDepth.toFloat(),
                        bottomStart = notchDepth.toFloat()
                    ) else NotchShape(notch, notchDepth)
                }

                val readWidthPx = (band.right - band.left).roundToInt()
                val (tongue, squeeze) = NotifGeom.tongueWidth(spec.t, readWidthPx, tuck, spec.g)

                // && binds tighter than ||, so this is blockTouches and (scrim shown, or shade
                // shown while visibleRaw is false).
                val showAllLocked = blockTouches && (scrimVisible || shown.shade && !visibleRaw)
                // A settled glass panel drops its shadow and surface.
                val bare = homeGlassStyle && visible && !visibleRaw && progress.value == 0f
                // When not visible, the panel is shifted up by height × (1 − progress). A 400 px
                // panel at progress 0.25 sits 300 px up.
                Column(
                    Modifier
                        .layout { measurable, constraints ->
                            overlayPanelMeasure(riseUp, spec, anchorPx, band, shown, off, measurable, constraints)
                        }
                        .graphicsLayer { translationY = if (visible) 0f else -size.height * (1f - progress.value) }
                        .then(
                            if (bare) Modifier
                            else Modifier.shadow(
                                metrics.dp(px(12f)),
                                shape = shape,
                                clip = false
                            )
                        )
                        .clip(shape)
                        .then(
                            if (bare) Modifier
                            else if (homeGlassStyle) Modifier.homeGlassPanel(shape, densityScale)
                            else Modifier.background(palette.bar, shape)
                        )
                        .animateContentSize(tween(if (handleOnSheet) 420 else 260, easing = EASE_OUT))
                        .then(if (showAllLocked) Modifier.pointerInput(Unit) {} else Modifier)
                        .padding(horizontal = metrics.dp(if (glassShade) 0 else notch))
                ) {
                    // With the handle on the sheet, the labels fade in with progress.
                    val labelModifier = Modifier.graphicsLayer { alpha = if (handleOnSheet) progress.value else 1f }
                    LocaleDir {
                        overlayHandleContent(
                            showAllLocked, notifications, band, off, spec, labelModifier, blockTouches, shown,
                            densityScale, squeeze, dragOpenPx, onTap, handleOnSheet, tongue
                        )
                    }
                }
            }

            // The handle rides the sheet as a sibling of the panel.
            if (handleOnSheet) {
                // The stroke is a twelfth of the bar height but never under 4 px. For t = 60 it is
                // 5, so span = 1.6 × 5 × 2 = 16, spanWithBar = 76 and spanWithStroke = 21.
                val stroke = max(4, (spec.t / 12f).roundToInt()).toFloat()
                val bar = spec.t.toFloat()
                val span = 1.6f * stroke * 2f
                val spanWithBar = bar + span
                val spanWithStroke = span + stroke
                val halfStroke = stroke / 2f
                // Adding half the stroke puts the outer edge of the stroke, not its centre, at the
                // 8 px and 14 px insets.
                val topInset = px(8f) + halfStroke
                val sideInset = px(14f) + halfStroke
                val halfBar = spec.t / 2f
                Box(
                    Modifier.absoluteOffset {
                        // The lambda form of absoluteOffset reads progress during placement, so
                        // animation frames need no recomposition.
                        overlayHandleOffset(
                            progress, topInset, shown, halfBar, sideInset, visible, off, anchorPx,
                            spanWithBar, spanWithStroke
                        )
                    }
                ) {
                    GoldHandle()
                }
            }
        }
    }
}
