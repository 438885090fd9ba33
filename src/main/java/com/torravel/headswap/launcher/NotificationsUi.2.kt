package com.torravel.headswap.launcher

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

private val EASE_OUT = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

@Composable
private fun NotificationsOverlayBody(barBandH: Int, home: LauncherSpec) {
    val model = LauncherModel
    val repo = NotificationsRepo
    val areaRect = model.areaRect
    DisposableEffect(Unit) {
        repo.screenShown()
        onDispose { repo.screenHidden() }
    }
    // The effect is registered before this return, so screenShown and screenHidden stay paired
    // even when notifications are off or there is no area.
    if (!model.notifications || areaRect == null) return

    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val palette = LocalPalette.current
    // For example, t = 48 gives scale 0.5, so px(32f) = 16.
    val scale = spec.t / 96f

    fun px(v: Float): Int = Math.round(v * scale)

    val items = repo.items
    val head = repo.headsUp
    val shadeOn = repo.shadeOpen && items.isNotEmpty()
    val show = shadeOn || head != null

    // keeps the last shown content alive while the panel animates out
    val shown = remember { Shown() }
    if (items.isNotEmpty()) shown.items = items
    if (head != null) shown.head = head.item
    // With neither shade nor heads-up, the last mode is kept so the fade-out still draws the same
    // panel.
    if (shadeOn) shown.shade = true else if (head != null) shown.shade = false

    val p = remember { Animatable(0f) }
    LaunchedEffect(show) {
        p.animateTo(
            if (show) 1f else 0f,
            tween(if (show) 420 else 300, easing = if (show) EASE_OUT else FastOutSlowInEasing),
        )
        // Cleared only after the fade-out completes; if show flips back first, this effect is
        // cancelled and nothing is cleared.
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
    val top = (if (!glass) model.statusBottom else null) ?: areaRect.top
    val pillH = px(32f)
    val barMid = (model.statusBottom ?: areaRect.top) - barBandH / 2f

    // a fullscreen app keeps the line where it already is
    if (!(model.area is Area.App && EmbedHost.app.fullscreen && shown.lineX != null)) {
        shown.lineX = if (home.portrait) {
            NotifGeom.portraitLineX(areaRect.left, areaRect.right)
        } else {
            NotifGeom.fixedLineX(areaRect.left, areaRect.right, home.g, home.music, localeRtl())
        }
    }
    // Safe: the block above sets lineX unless it was already non-null.
    val line = shown.lineX!!
    val gap = px(30f).toFloat()

    val collapsed = model.hideStatusBar && model.statusSlot && model.statusBottom == null
    val busy = if (collapsed) emptyList() else model.statusBusyX

    fun lineX(x: Float): Float =
        NotifGeom.lineAvoiding(x, spec.t / 2f, spec.g, busy, areaRect.left, areaRect.right)

    // Reads panelCx when called, not when built.
    val panelOffset = { Math.round(lineX(line) - shown.panelCx) }

    val badgeOnly = collapsed && items.isNotEmpty()
    val visible = !collapsed || show && p.value > 0f
    // Collapsed pill widens from px(16) to pillH with p; at scale 1 and p = 0.5 that is 16 + 16 ×
    // 0.5 = 24.
    val pillW = if (collapsed) Math.round(px(16f) + (pillH - px(16f)) * p.value) else pillH
    val pillHeight = if (collapsed) Math.round(px(15f) + (px(44f) - px(15f)) * p.value) else px(44f)

    Ltr {
        NotificationsOverlayContent(
            items = items,
            model = model,
            badgeOnly = badgeOnly,
            spec = spec,
            collapsed = collapsed,
            top = top,
            barMid = barMid,
            line = line,
            busy = busy,
            areaRect = areaRect,
            p = p,
            show = show,
            shadeOn = shadeOn,
            metrics = metrics,
            shown = shown,
            gap = gap,
            repo = repo,
            pillW = pillW,
            pillHeight = pillHeight,
            pillH = pillH,
            visible = visible,
            glass = glass,
            scale = scale,
            palette = palette,
            panelOffset = panelOffset,
        )
    }
}
