/*
 * Draws the launcher's notification overlay: a pill that opens the shade, a scrim, a clipped panel
 * that holds either the shade list or a one-item heads-up preview, and an animated gold handle.
 * NotificationsOverlay may shrink the spec and re-provide metrics, then NotificationsOverlayBody
 * reads LauncherModel and NotificationsRepo, works out the geometry and passes it all to
 * notificationsOverlayContent by position. One Animatable runs from 0 to 1 for opening and back
 * for closing. A remembered Shown object keeps the last items, heads-up item, shade flag and line
 * x so closing can still draw them. overlayPanelLayout writes the panel centre and bottom into
 * Shown during layout, and the handle offsets read them back during placement.
 */
package com.torravel.headswap.launcher

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Curve for the opening slide and for the panel's size changes: it rises steeply and settles
 * slowly.
 */
private val EASE_OUT = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f)

/**
 * Highlight stop in GoldHandle, used in place of a lightened accent when the accent is Pal.GOLD.
 */
private val GOLD_LIGHT = Color(0xFFFFF1B8)

/**
 * Notifications overlay: scales the launcher spec down when its `t` exceeds two
 * fifteenths of the height, provides the resulting metrics and draws the overlay body.
 */
@Composable
fun NotificationsOverlay() {
    val base = LocalMetrics.current
    val spec = base.spec
    // Cap t at two fifteenths of the height, scaling the dependent sizes with it.
    val trimmed = minOf(spec.t, Math.round(spec.h * 2f / 15f))
    // Example: h = 1080 caps t at 144, so with t = 192 the factor is 0.75 and g = 24 becomes 18;
    // if t is already at or below the cap, the original spec is kept as the same object.
    val adjusted = if (trimmed < spec.t) {
        val factor = trimmed.toFloat() / spec.t
        // Each scaled size is kept at 1 or more, so a value of 1 at factor 0.4 (which rounds to 0)
        // stays 1.
        fun sc(v: Int) = maxOf(1, Math.round(v * factor))
        // w, h, railSize and twelveHour are copied unchanged; only t, g, m and the three f sizes
        // are scaled.
        LauncherSpec(
            w = spec.w, h = spec.h, t = trimmed,
            g = sc(spec.g), m = sc(spec.m),
            f1 = sc(spec.f1), f2 = sc(spec.f2), f3 = sc(spec.f3),
            railSize = spec.railSize, twelveHour = spec.twelveHour,
        )
    } else spec
    val density = LocalDensity.current
    // When no trimming happened the identity check reuses the inherited metrics instead of
    // building new ones.
    val metrics = remember(adjusted, density) {
        if (adjusted !== spec) LauncherMetrics(adjusted, density) else base
    }
    CompositionLocalProvider(LocalMetrics provides metrics) {
        // The body gets the untrimmed spec's statusBandH and the untrimmed spec as home, while
        // LocalMetrics inside carries the adjusted spec.
        NotificationsOverlayBody(spec.statusBandH, spec)
    }
}

@Composable
private fun NotificationsOverlayBody(barBandH: Int, home: LauncherSpec) {
    val model = LauncherModel
    val repo = NotificationsRepo
    val areaRect = model.areaRect
    // Registered before the early return below, so screenShown runs on entry even when
    // notifications are off or there is no area rect; ScreenDisposer(repo) is the dispose result.
    DisposableEffect(Unit) {
        repo.screenShown()
        ScreenDisposer(repo)
    }
    if (!model.notifications || areaRect == null) return

    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val palette = LocalPalette.current
    // Design lengths are given for t = 96; with t = 144 the scale is 1.5, so px(32f) gives 48.
    val scale = spec.t / 96f

    fun px(v: Float): Int = NotificationsOverlayBodyPx(scale, v)

    val items = repo.items
    val head = repo.headsUp
    // An open shade with an empty list counts as closed, so the panel animates out once the last
    // item goes.
    val shadeOn = repo.shadeOpen && items.isNotEmpty()
    val show = shadeOn || head != null

    // keeps the last shown content alive while the panel animates out
    val shown = remember { Shown() }
    // Shown is only overwritten with non-empty items and a non-null heads-up, so when they vanish
    // the old content stays for the close motion; the shade flag turns true with the shade, false
    // for a heads-up alone, and is left as is while closing.
    if (items.isNotEmpty()) shown.items = items
    if (head != null) shown.head = head.item
    if (shadeOn) shown.shade = true else if (head != null) shown.shade = false

    val p = remember { Animatable(0f) }
    // Keyed on show, so each flip cancels the running animation and starts from the current value.
    // Opening takes 420 ms and closing 300 ms.
    LaunchedEffect(show) {
        p.animateTo(
            if (show) 1f else 0f,
            tween(if (show) 420 else 300, easing = if (show) EASE_OUT else FastOutSlowInEasing),
        )
        // Runs only if the close animation completes; if show flips back mid-close, animateTo is
        // cancelled and these lines are skipped, so the content is not wiped.
        if (!show) {
            shown.shade = false
            shown.head = null
        }
    }

    // a heads-up ends on its own after a time that depends on its text
    LaunchedEffect(head?.seq) {
        val up = head ?: return@LaunchedEffect
        delay(NotificationsLogic.showMs(up.item.entry.text))
        repo.endHeadsUp(up.seq)
    }

    val glass = homeGlassStyle
    // With glass the panel top is the area top; otherwise it is the status bar bottom when known,
    // else the area top.
    val top = (if (!glass) model.statusBottom else null) ?: areaRect.top
    val pillH = px(32f)
    // Example: a status bar bottom of 100 and a band of 60 give 70.
    val barMid = (model.statusBottom ?: areaRect.top) - barBandH / 2f

    // a fullscreen app keeps the line where it already is
    if (!(model.area is Area.App && EmbedHost.app.fullscreen && shown.lineX != null)) {
        shown.lineX = if (home.portrait) {
            NotifGeom.portraitLineX(areaRect.left, areaRect.right)
        } else {
            NotifGeom.fixedLineX(areaRect.left, areaRect.right, home.g.toFloat(), home.music.toFloat(), localeRtl())
        }
    }
    // Not null here: it was either just assigned or kept from an earlier pass by the condition
    // above.
    val line = shown.lineX!!
    val gap = px(30f).toFloat()

    // Collapsed means the status bar is hidden in its slot with no bottom edge; busy ranges are
    // then ignored when placing the line.
    val collapsed = model.hideStatusBar && model.statusSlot && model.statusBottom == null
    val busy = if (collapsed) emptyList() else model.statusBusyX

    fun lineX(x: Float): Float = NotificationsOverlayBodyLineX(x, spec, busy, areaRect)

    // A lambda, so shown.panelCx is read when a handle is placed, after overlayPanelLayout has
    // stored it for this pass.
    val panelOffset = { Math.round(lineX(line) - shown.panelCx) }

    val badgeOnly = collapsed && items.isNotEmpty()
    val visible = !collapsed || show && p.value > 0f
    // While collapsed the pill grows with progress: at scale 1 and p = 0.5 the width is 16 + (32 -
    // 16) * 0.5 = 24 and the height is 15 + (44 - 15) * 0.5 = 29.5, rounded to 30.
    val pillW = if (collapsed) Math.round(px(16f) + (pillH - px(16f)) * p.value) else pillH
    val pillHeight = if (collapsed) Math.round(px(15f) + (px(44f) - px(15f)) * p.value) else px(44f)

    Ltr {
        // Arguments go by position under other names: badgeOnly becomes visible, collapsed becomes
        // handleOnSheet, top becomes off, barMid becomes statusBottomPx, busy becomes anchors,
        // show becomes visibleRaw, shadeOn becomes scrimVisible, gap becomes dragOpenPx, pillW,
        // pillHeight and pillH become notch, notchDepth and tuck, visible becomes blockTouches,
        // glass becomes riseUp and panelOffset becomes lineDx.
        notificationsOverlayContent(
            items, model, badgeOnly, spec, collapsed, top, barMid, line, busy, areaRect, p, show, shadeOn,
            metrics, shown, gap, repo, pillW, pillHeight, pillH, visible, glass, scale, ::px, palette, panelOffset,
        )
    }
}

/**
 * Lays out two layers: the pill over the status bar when there are notifications, then, while
 * open, opening or closing, the scrim, the clipped band with the panel, and the handle that can
 * ride the sheet.
 */
@Composable
internal fun notificationsOverlayContent(
    notifications: List<NotifItem>, model: LauncherModel, visible: Boolean, spec: LauncherSpec,
    handleOnSheet: Boolean, off: Float, statusBottomPx: Float, anchorPx: Float, anchors: List<ClosedFloatingPointRange<Float>>,
    band: Rect, progress: Animatable<Float, *>, visibleRaw: Boolean, scrimVisible: Boolean,
    metrics: LauncherMetrics, shown: Shown, dragOpenPx: Float, repo: NotificationsRepo,
    notch: Int, notchDepth: Int, tuck: Int, blockTouches: Boolean, riseUp: Boolean,
    densityScale: Float, px: (Float) -> Int, palette: LauncherPalette, lineDx: () -> Int
) {
    // The pill needs notifications and either a known status bar bottom or `visible` (badgeOnly
    // from the caller).
    if (notifications.isNotEmpty() && (model.statusBottom != null || visible)) {
        // The pill sits on the panel top while the handle rides the sheet, otherwise it is centred on the status bar's bottom.
        val pillTarget = spec.t * 2
        val pillY = if (handleOnSheet) off.roundToInt() else statusBottomPx.roundToInt() - spec.t / 2
        // Its x centres the t * 2 wide pill on the line x after it steps off the busy ranges; when
        // the handle does not ride the sheet, it fades out as progress rises.
        Box(
            Modifier
                .absoluteOffset { overlayPanelOffset(pillTarget, pillY, anchorPx, spec, anchors, band, this) }
                .graphicsLayer { alpha = if (!handleOnSheet) 1f - progress.value else 1f }
        ) {
            // Taps and drags only work when the overlay is neither showing nor animating; a drag
            // wins once its vertical total exceeds dragOpenPx, returning true when it opened the
            // shade.
            Pressable(
                Modifier.size(metrics.dp(pillTarget), metrics.dp(spec.t)),
                enabled = !visibleRaw && progress.value == 0f,
                contentDescription = stringResource(R.string.l_notif_show_all, notifications.size),
                shape = RoundedCornerShape(metrics.dp(spec.t / 2)),
                onSwipe = { _, y ->
                    if (y > dragOpenPx) {
                        repo.openShade(); true
                    } else false
                },
                onClick = { repo.openShade() }
            ) { if (!handleOnSheet) Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) { GoldHandle() } }
        }
    }
    // Keep laying this out while it is closing, so the panel can play its close motion.
    if (visibleRaw || progress.value > 0f || visible) {
        // A tap anywhere on the scrim closes the shade.
        if (scrimVisible) Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit, ShadeTapHandler(repo)))

        // The panel hangs from `off` inside the band; clipToBounds confines it to the space below that.
        val bandHeight = band.bottom - off
        if (bandHeight > 0f) {
            Box(
                Modifier
                    .absoluteOffset { IntOffset(band.left.roundToInt(), off.roundToInt()) }
                    .size(metrics.dp((band.right - band.left).roundToInt()), metrics.dp(bandHeight.roundToInt()))
                    .clipToBounds()
            ) {
                // With glass on the panel only rounds its bottom corners, otherwise it takes the notch shape.
                val glassShade = homeGlassStyle
                // While collapsed, notch and notchDepth follow progress, so the shape is rebuilt
                // on each animation frame.
                val shape: Shape = remember(notch, notchDepth, glassShade) {
                    if (glassShade) RoundedCornerShape(
                        bottomEnd = notchDepth.toFloat(),
                        bottomStart = notchDepth.toFloat()
                    ) else NotchShape(notch.toFloat(), notchDepth.toFloat())
                }

                val readWidthPx = (band.right - band.left).roundToInt()
                // The first value of the pair becomes overlayContent's maxW and the second its
                // minW; the second also sets the shade list width.
                val (tongue, squeeze) = NotifGeom.tongueWidth(spec.t, readWidthPx, tuck, spec.g)

                // True while the overlay is shown and the scrim is up, or while a shade is
                // closing; it also picks the shade list over the preview in overlayContent.
                val showAllLocked = blockTouches && (scrimVisible || shown.shade && !visibleRaw)
                // A settled glass panel drops its shadow and surface.
                val bare = homeGlassStyle && visible && !visibleRaw && progress.value == 0f
                // Modifier order matters: the layout places the column, the shadow and clip use
                // the shape, then the surface is painted and content-size changes animate inside
                // that clip.
                Column(
                    Modifier
                        .layout { measurable, constraints ->
                            overlayPanelLayout(riseUp, spec, anchorPx, band, shown, off, this, measurable, constraints)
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
                            else if (homeGlassStyle) Modifier.homeGlass(shape, densityScale)
                            else Modifier.background(palette.bar, shape)
                        )
                        .animateContentSize(tween(if (handleOnSheet) 420 else 260, easing = EASE_OUT))
                        .then(if (showAllLocked) Modifier.pointerInput(Unit, NoOpTapHandler) else Modifier)
                        .padding(horizontal = metrics.dp(if (glassShade) 0 else notch))
                ) {
                    // When the handle rides the sheet, the panel content fades in with progress.
                    val labelModifier = Modifier.graphicsLayer { alpha = if (handleOnSheet) progress.value else 1f }
                    LocaleDir {
                        // showAllLocked arrives as shadeOpen, blockTouches as tongueVisible,
                        // squeeze as minW, tongue as maxW and handleOnSheet as hideLine, so the
                        // in-panel handle is hidden when the riding one is drawn.
                        overlayContent(
                            showAllLocked, notifications, band, off, spec, labelModifier, blockTouches, shown,
                            densityScale, squeeze, dragOpenPx, lineDx, handleOnSheet, tongue
                        )
                    }
                }
            }

            // The handle rides the sheet as a sibling of the panel.
            if (handleOnSheet) {
                // Mirrors GoldHandle's size: stroke is its thickness and span is twice its 1.6 *
                // stroke padding. With t = 96, stroke is 8, span is 25.6, the canvas is 121.6 wide
                // (spanWithBar) and 33.6 high (spanWithStroke).
                val stroke = max(4, (spec.t / 12f).roundToInt()).toFloat()
                val bar = spec.t.toFloat()
                val span = 1.6f * stroke * 2f
                val spanWithBar = bar + span
                val spanWithStroke = span + stroke
                val halfStroke = stroke / 2f
                val topInset = px(8f) + halfStroke
                val sideInset = px(14f) + halfStroke
                val halfBar = spec.t / 2f
                Box(
                    Modifier.absoluteOffset {
                        // Argument roles: topInset is startY, halfBar is shadeY, sideInset is
                        // hiddenY, blockTouches is showLine, off is tongueTop, and the two spans
                        // give the canvas width and height.
                        overlayTongueOffset(
                            progress, topInset, shown, halfBar, sideInset, visible, off, anchorPx,
                            spanWithBar, spanWithStroke, this
                        )
                    }
                ) {
                    GoldHandle()
                }
            }
        }
    }
}

/** The line's x, stepped off the busy status items. */
private fun NotificationsOverlayBodyLineX(anchorX: Float, spec: LauncherSpec, ranges: List<ClosedFloatingPointRange<Float>>, bounds: Rect): Float =
    NotifGeom.lineAvoiding(anchorX, spec.t / 2f, spec.g.toFloat(), ranges, bounds.left, bounds.right)

/** A design length at the overlay's scale. */
private fun NotificationsOverlayBodyPx(scale: Float, v: Float): Int = Math.round(v * scale)

/**
 * Example: a stepped line x of 540 and a width of 192 put the left edge at 444.
 */
private fun overlayPanelOffset(width: Int, y: Int, anchorX: Float, spec: LauncherSpec, ranges: List<ClosedFloatingPointRange<Float>>, bounds: Rect, density: Density): IntOffset =
    IntOffset(Math.round(NotificationsOverlayBodyLineX(anchorX, spec, ranges, bounds)) - width / 2, y)

/**
 * Measuring with minWidth 0 lets the panel be narrower than the band. x centres it on anchorX
 * relative to the band's left edge, then clamps it into [margin, max(margin, maxWidth - width -
 * margin)]. The max keeps the range valid when the panel is wider than the space: it then sits at
 * margin. Example: band left 0, maxWidth 1000, width 400, anchor 900 and g 24 give 700, clamped to
 * 576. The panel centre and its absolute bottom are stored in shown for the handle offsets.
 */
private fun overlayPanelLayout(inset: Boolean, spec: LauncherSpec, anchorX: Float, bounds: Rect, shown: Shown, bottomY: Float, scope: MeasureScope, measurable: Measurable, constraints: Constraints):MeasureResult {
    val p = measurable.measure(constraints.copy(minWidth = 0))
    val margin = if (inset) spec.g else 0
    val x = Math.round(anchorX - bounds.left - p.width / 2.0f).coerceIn(margin, Math.max(margin, constraints.maxWidth - p.width - margin))
    shown.panelCx = bounds.left + x + p.width / 2.0f; shown.panelBottom = bottomY + p.height
    return scope.layout(constraints.maxWidth, p.height) { p.place(x, 0) } }

/**
 * Picks one of three bodies: the shade list, the heads-up preview when tongueVisible and a
 * heads-up is kept in shown, or an empty notch placeholder.
 */
@Composable
private fun overlayContent(shadeOpen: Boolean, list: List<NotifItem>, bounds: Rect, top: Float, spec: LauncherSpec, modifier: Modifier, tongueVisible: Boolean, shown: Shown, scale: Float, minW: Int, dragThr: Float, lineDx: () -> Int, hideLine: Boolean, maxW: Int
) {
    if (shadeOpen) {
        // An empty list falls back to the last shown items, so the shade still has rows while
        // closing after the last one goes.
        val items = if (list.isEmpty()) shown.items else list
        // The list height is bounded from the band bottom, the panel top, t and an 8-unit design
        // gap.
        val cap = NotifGeom.listMaxHeight(Math.round(bounds.bottom), Math.round(top), spec.t, NotificationsOverlayBodyPx(scale, 8.0f))
        Box(modifier, contentAlignment = Alignment.TopStart) { ShadeBody(items, minW, cap, dragThr, lineDx, !hideLine) }
    } else if (tongueVisible) { shown.head?.let { Box(modifier, contentAlignment = Alignment.TopStart) { TongueBody(it, maxW, minW, dragThr, lineDx, !hideLine) } } }
    else NotchBody() }

/**
 * The handle's distance above the panel bottom moves from startY toward shadeY (shade) or hiddenY
 * (heads-up) as progress goes 0 to 1. Example at progress 1 with a shade: panel bottom 500, shadeY
 * 48 and height 33.6 give 500 - 48 - 16.8 = 435.2, placed at 435. x centres the canvas on anchorX.
 */
private fun overlayTongueOffset(progress: Animatable<Float, *>, startY: Float, shown: Shown, shadeY: Float, hiddenY: Float, showLine: Boolean, tongueTop: Float, anchorX: Float, width: Float, height: Float, density: Density): IntOffset {
    val p = progress.value; val rest = if (shown.shade) shadeY else hiddenY; val y = startY + (rest - startY) * p
    // Unless showLine is set, lift it by the distance from tongueTop to the panel bottom, shrinking to none as progress reaches 1.
    val lift = if (showLine) 0f else -(shown.panelBottom - tongueTop) * (1f - p)
    return IntOffset(Math.round(anchorX - width / 2f), Math.round(shown.panelBottom + lift - y - height / 2f)) }

// Scales a length given for the reference spec by the current scale.
private fun TongueBodyPx(scale: Float, value: Float): Int = Math.round(value * scale)

// The tongue: one notification in a pill with rounded bottom corners; a tap opens the shade at it.
@Composable
private fun TongueBody(item: NotifItem, minW: Int, maxW: Int, dragThr: Float, lineDx: () -> Int, showLine: Boolean) {
    val metrics = LocalMetrics.current; val spec = metrics.spec
    // Design lengths below are for t = 96; t = 144 makes the 44-unit corner 66.
    val scale = spec.t / 96f
    // Width between minW and maxW, sized to the content's max intrinsic width.
    val mod = Modifier.widthIn(metrics.dp(minW), metrics.dp(maxW)).width(IntrinsicSize.Max)
    val corner = metrics.dp(TongueBodyPx(scale, 44f))
    val shape = RoundedCornerShape(bottomStart = corner, bottomEnd = corner)
    // The click lambda is remembered per item and opens the shade at this notification's key.
    Pressable(mod, contentDescription = item.entry.who + ": " + item.entry.text, shape = shape, onClick = remember(item) { { NotificationsRepo.openShade(item.key) } }) { TongueBodyContent(metrics, lineDx, scale, item, spec, NotificationsRepo, dragThr, showLine) } }

// Tongue content: a preview row of the latest notification, plus a "show all" handle at the
// bottom centre that opens the shade on tap or on a downward drag past the threshold.
@Composable
fun BoxScope.TongueBodyContent(
    m: LauncherMetrics,
    lineDx: () -> Int,
    scale: Float,
    latest: NotifItem,
    spec: LauncherSpec,
    notifRepo: NotificationsRepo,
    expandThreshPx: Float,
    showLine: Boolean,
) {
    // Minimum height is 128 design units, 192 at t = 144; the large bottom padding leaves space
    // under the text, where the handle is aligned to the bottom centre.
    Row(
        Modifier.heightIn(min = m.dp(TongueBodyPx(scale, 128f)))
            .padding(start = m.dp(TongueBodyPx(scale, 36f)), top = m.dp(TongueBodyPx(scale, 18f)),
                     end = m.dp(TongueBodyPx(scale, 44f)), bottom = m.dp(TongueBodyPx(scale, 58f))),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotifAvatar(latest, TongueBodyPx(scale, 72f))
        Spacer(Modifier.width(m.dp(TongueBodyPx(scale, 28f))))
        Txt(latest.entry.text, spec.f1, color = Pal.TEXT,
            weight = FontWeight.Medium, maxLines = 2)
    }
    // The handle is shifted horizontally by lineDx().
    Box(
        Modifier.align(Alignment.BottomCenter)
            .absoluteOffset { IntOffset(lineDx(), 0) },
    ) {
        // The label counts every item in the repository, not only the one previewed; a downward
        // drag past expandThreshPx opens the shade at this item.
        Pressable(
            modifier = Modifier.size(m.dp(spec.t * 2), m.dp(spec.t)),
            contentDescription = stringResource(R.string.l_notif_show_all, notifRepo.items.size),
            shape = RoundedCornerShape(m.dp(spec.t / 2)),
            onSwipe = { _, totalY -> if (totalY > expandThreshPx) { notifRepo.openShade(latest.key); true } else false },
            onClick = { notifRepo.openShade(latest.key) },
        ) {
            // The gold handle is drawn only with showLine, but the Pressable still takes taps and
            // drags over its t*2 by t area either way.
            if (showLine) {
                Box(
                    Modifier.matchParentSize().padding(bottom = m.dp(TongueBodyPx(scale, 14f))),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    GoldHandle()
                }
            }
        }
    }
}

/**
 * An empty box of 168 by 30 design units, 168 by 30 px at t = 96, that gives the panel a size when
 * neither the list nor the preview is shown.
 */
@Composable
private fun NotchBody() { val m = LocalMetrics.current
            val u = m.spec.t / 96f
            Box(Modifier.size(m.dp(notchBodyPx(u, 168f)), m.dp(notchBodyPx(u, 30f)))) }

private fun notchBodyPx(u: Float, v: Float): Int { return Math.round(v * u); }

/**
 * Body of the notification shade: a scrollable list of rows capped at [listMax],
 * followed by a bar with the collapse handle (dragging it up past [dragThr]
 * closes the shade) and the clear-all control.
 */
@Composable
private fun ShadeBody(
    items: List<NotifItem>,
    width: Int,
    listMax: Int,
    dragThr: Float,
    lineDx: () -> Int,
    showLine: Boolean,
) {
    // Scales a design value to the current launcher spec.
    fun px(scale: Float, value: Float): Int = (value * scale).roundToInt()

    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val scale = spec.t / 96f
    val repo = NotificationsRepo
    // The column width comes from the caller (the second value of tongueWidth), with 20 design
    // units of side padding.
    Column(
        Modifier
            .width(metrics.dp(width))
            .padding(horizontal = metrics.dp(px(scale, 20f)))
    ) {
        // The list height is capped at listMax, clamped to at least 0; rows beyond the cap scroll.
        Column(
            Modifier
                .heightIn(max = metrics.dp(max(0, listMax)))
                .verticalScroll(rememberScrollState())
                .padding(top = metrics.dp(px(scale, 8f)))
        ) {
            // Only the row whose key matches the repository's expandedKey is expanded.
            for (item in items) {
                NotifRow(item, repo.expandedKey == item.key)
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(metrics.dp(spec.t))
        ) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .absoluteOffset { IntOffset(lineDx(), 0) }
            ) {
                // Only an upward drag closes: with dragThr 45, dy = -50 closes but -40 does not.
                Pressable(
                    modifier = Modifier.size(metrics.dp(spec.t * 2), metrics.dp(spec.t)),
                    contentDescription = stringResource(R.string.l_notif_collapse),
                    shape = RoundedCornerShape(metrics.dp(spec.t / 2)),
                    onSwipe = { _: Float, dy: Float ->
                        if (dy < -dragThr) {
                            repo.closeShade()
                            true
                        } else {
                            false
                        }
                    },
                    onClick = { repo.closeShade() },
                ) {
                    if (showLine) {
                        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                            GoldHandle()
                        }
                    }
                }
            }
            // The same label is both the spoken description and the visible text.
            val clearLabel = stringResource(R.string.l_notif_clear_all)
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = metrics.dp(px(scale, 8f)))
            ) {
                Pressable(
                    modifier = Modifier
                        .height(metrics.dp(spec.t))
                        .clip(RoundedCornerShape(metrics.dp(spec.t / 2))),
                    contentDescription = clearLabel,
                    shape = RoundedCornerShape(metrics.dp(spec.t / 2)),
                    onClick = { repo.clearAll() },
                ) { pressed -> shadeBodyPressedContent(metrics, spec, scale, clearLabel, pressed) }
            }
        }
    }
}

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
    // matchParentSize makes the highlight cover the whole Pressable behind the label.
    if (pressed) {
        Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
    }
    Box(
        Modifier
            .height(metrics.dp(spec.t))
            .padding(horizontal = metrics.dp(shadeBodyPx(scale, 24.0f))),
        contentAlignment = Alignment.Center
    ) {
        Txt(text, spec.f2, color = Pal.SEC2)
    }
}

// One notification row: the swipeable entry with its dismiss button, an "open in" pill
// when expanded and the app can be launched, and a separator line.
@Composable
private fun NotifRow(item: NotifItem, expanded: Boolean) {
    val m = LocalMetrics.current
    val s = m.spec
    val f = s.t / 96f
    // Scales a design size (based on a 96-unit row) to the current row size.
    fun px(v: Float): Int = (v * f).roundToInt()
    val repo = NotificationsRepo
    val entry = item.entry
    // The launch reference is only looked up for an expanded row; null hides the "open in" pill.
    val act = if (expanded) repo.launchRef(entry.pkg) else null
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A horizontal drag of more than 96 design units in either direction dismisses the
            // row, e.g. more than 144 at t = 144; the lambda is remembered per scale and item.
            Pressable(
                Modifier.weight(1f).heightIn(min = m.dp(s.t)),
                contentDescription = entry.who + ": " + entry.text,
                onSwipe = remember(f, item) {
                    { dx: Float, _: Float -> (abs(dx) > px(96f)).also { if (it) repo.dismiss(item.key) } }
                },
                onClick = remember(item) { { toggleExpanded(repo, item) } },
            ) { _ ->
                Row(Modifier.padding(horizontal = m.dp(px(24f)))
                    .fillMaxWidth().heightIn(min = m.dp(s.t)), verticalAlignment = Alignment.CenterVertically) {
                    val c = Pal.SEC2
                    Box(Modifier.size(m.dp(px(44f))).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
                        // The letter is the first character of the trimmed app label in upper
                        // case, or 'A' when the label is blank.
                        Txt((item.appLabel.trim().firstOrNull()?.uppercaseChar() ?: 'A').toString(), m, px(26f), FontWeight.W600,
                            LocalPalette.current.fg, maxLines = 1)
                    }
                    Spacer(Modifier.width(m.dp(px(16f))))
                    Column(Modifier.weight(1f)) {
                        Box { Txt(item.appLabel, m, px(16f), FontWeight.W600, LocalPalette.current.fg, maxLines = 1) }
                        Txt(entry.who, m, px(15f), FontWeight.W600, Pal.SEC, maxLines = 1)
                        // Collapsed rows show two lines of text; expanded rows have no line limit.
                        Txt(entry.text, m, px(14f), FontWeight.W400, Pal.SEC2, maxLines = if (expanded) Int.MAX_VALUE else 2)
                    }
                }
            }
            RoundButton(s.t, stringResource(R.string.l_notif_dismiss), remember(item) { { repo.dismiss(item.key) } }) {
                SvgIcon(Ico.CLOSE, s.ic / 2 + 2, Pal.SEC2, stroke = 2.4f)
            }
        }
        act?.let {
            Box(Modifier.padding(start = m.dp(px(104f)), bottom = m.dp(px(16f)))) {
                PillButton(stringResource(R.string.l_notif_open_in, item.appLabel), remember(item) { { repo.open(item) } },
                    primary = false)
            }
        }
        // A 1-unit separator: white at 10% alpha on glass, otherwise the palette's separator
        // colour.
        Box(Modifier.fillMaxWidth().height(m.dp(1)).background(if (homeGlassStyle) Color.White.copy(alpha = 0.10f) else LocalPalette.current.sep))
    }
}

private fun notifRowPx(f: Float, d: Float): Int = (f * d).roundToInt()

// Dismisses when the horizontal drag passes 80 scaled px and clearly outweighs the vertical drag.
private fun dismissOnDrag(
    repo: NotificationsRepo,
    item: NotifItem,
    f: Float,
    dragX: Float,
    dragY: Float,
): Boolean {
    val reveal = notifRowPx(f, 80f).toFloat()
    // Example at f = 1: dx 100 and dy 40 dismisses (100 > 80 and 100 > 80), but dy 60 does not,
    // since 100 is not more than 120.
    if (kotlin.math.abs(dragX) > reveal && kotlin.math.abs(dragX) > 2f * kotlin.math.abs(dragY)) {
        repo.dismiss(item.key)
        return true
    }
    return false
}

private fun toggleExpanded(
    repo: NotificationsRepo,
    item: NotifItem,
) = repo.toggleExpanded(item.key)

/**
 * Alternative row content: pressed highlight, a 64-unit avatar, the sender in bold over the text
 * (40 lines when expanded, else 2), and the post time. The BoxScope is passed in so
 * matchParentSize can be used.
 */
@Composable
private fun pressableContent(
    metrics: LauncherMetrics,
    f: Float,
    item: NotifItem,
    entry: NotifEntry,
    spec: LauncherSpec,
    expanded: Boolean,
    pressable: BoxScope,
    pressed: Boolean,
) {
    if (pressed) {
        Box(with(pressable) { Modifier.matchParentSize() }.background(Pal.SURFACE_PRESSED))
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = metrics.dp(notifRowPx(f, 16f)),
                    top = metrics.dp(notifRowPx(f, 14f)),
                    end = metrics.dp(notifRowPx(f, 8f)),
                    bottom = metrics.dp(notifRowPx(f, 14f)),
                ),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(notifRowPx(f, 24f))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotifAvatar(item, notifRowPx(f, 64f))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(metrics.dp(2)),
        ) {
            Txt(entry.who, spec.f2, color = Pal.TEXT, weight = FontWeight.Bold)
            Txt(
                entry.text,
                spec.f2,
                color = Pal.SEC2,
                maxLines = if (expanded) 40 else 2,
            )
        }
        // The time's size is 0.8 of f2 with a floor of 14: f2 = 30 gives 24, f2 = 15 gives 14.
        Txt(
            NotificationsLogic.time(entry.postTime, twelveHour = LauncherModel.clock12h),
            maxOf(14, (spec.f2 * 0.8f).roundToInt()),
            color = Pal.SEC2,
            weight = FontWeight.SemiBold,
        )
    }
}

private fun dismissOnClick(
    repo: NotificationsRepo,
    item: NotifItem,
) = repo.dismiss(item.key)

@Composable
private fun NotifAvatar(item: NotifItem, sizePx: Int) {
    val m = LocalMetrics.current
    val p = LocalPalette.current
    val dp = m.dp(sizePx)
    val av = item.avatar
    val icon = item.appIcon
    Box(Modifier.size(dp), contentAlignment = Alignment.TopStart) {
        if (av != null) {
            Image(
                bitmap = av, contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
        } else if (icon != null) {
            Image(
                bitmap = icon, contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(dp * 0.22f)),
            )
        } else {
            Box(Modifier.fillMaxSize().clip(CircleShape).background(Pal.SURFACE_HI), contentAlignment = Alignment.Center) {
                // The letter is 45% of the size, 32 px for a 72 px avatar.
                Txt(item.entry.who.trim().take(1).uppercase(), (sizePx * 0.45f).roundToInt(), weight = FontWeight.Bold)
            }
        }
        // App icon badge in the bottom-end corner when both an avatar and an icon exist
        if (av != null && icon != null) {
            // For 72 px the badge is 30 px, pushed 4 px past the bottom-end corner, with a border
            // of max(2, 2.88 rounded) = 3 px in the palette bar colour.
            val ip = (sizePx * 0.42f).roundToInt()
            val off = (sizePx * 0.06f).roundToInt()
            Image(
                bitmap = icon, contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(m.dp(off), m.dp(off))
                    .size(m.dp(ip))
                    .clip(CircleShape)
                    .border(m.dp(max(2, (sizePx * 0.04f).roundToInt())), p.bar, CircleShape),
            )
        }
    }
}

/**
 * A thin rounded bar with a travelling shimmer highlight and a breathing
 * outer glow. The animation only runs while launcher animations are enabled.
 */
@Composable
private fun GoldHandle(modifier: Modifier = Modifier) {
    val spec = LocalMetrics.current.spec
    val length = spec.t
    // At least 4 px: t = 96 gives 8, while t = 36 gives 3, raised to 4.
    val thick = (length / 12f).roundToInt().coerceAtLeast(4).toFloat()
    // The padding is wider than the largest glow ring (1.5 times the thickness), so all rings fit
    // inside the canvas.
    val pad = thick * 1.6f
    val animOn = LauncherModel.animations
    // The highlight is a fixed light gold for the gold accent, otherwise a
    // lightened version of the current accent.
    val accent = LocalAccent.current
    val goldLit = if (accent == Pal.GOLD) GOLD_LIGHT else lerp(accent, Color.White, 0.7f)

    val transition = rememberInfiniteTransition(label = "gold-handle")
    // The transition runs whether or not animations are on; when they are off, the draw code uses
    // the fixed values 0.5 and 0.55 instead.
    val shimmer by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "shimmer",
    )
    val breathe by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )
    val density = LocalDensity.current

    Canvas(
        modifier = modifier.size(
            width = with(density) { (length + pad * 2f).toDp() },
            height = with(density) { (thick + pad * 2f).toDp() },
        ),
    ) {
        val baseX = pad
        val baseY = pad
        val shimT = if (animOn) shimmer else 0.5f
        val glowA = if (animOn) breathe else 0.55f

        // Soft outer glow.
        for (i in 3 downTo 1) {
            val inflate = thick * 0.5f * i
            drawRoundRect(
                color = accent.copy(alpha = 0.1f * glowA),
                topLeft = Offset(baseX - inflate, baseY - inflate),
                size = Size(length + inflate * 2f, thick + inflate * 2f),
                cornerRadius = CornerRadius(thick / 2f + inflate),
            )
        }

        // The handle itself: accent base with a travelling lighter highlight.
        val center = baseX + length * (-0.2f + 1.4f * shimT)
        val span = length * 0.9f
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to accent,
                    0.35f to accent,
                    0.5f to goldLit,
                    0.65f to accent,
                    1f to accent,
                ),
                startX = center - span,
                endX = center + span,
            ),
            topLeft = Offset(baseX, baseY),
            size = Size(length.toFloat(), thick),
            cornerRadius = CornerRadius(thick / 2f),
        )
    }
}
