/*
 * Draws the launcher's screen for a hosted app: a full-screen column with an app area above a
 * fixed-height navigation bar, the embedded app window laid over that area, and an optional
 * recents grid on top. ForeignRoot reads shared LauncherModel state and asks EmbedHost for a nav
 * pane and an app pane sized to the area. It passes a failed app window on to ForeignActions. The
 * area Box writes its root bounds back into LauncherModel.areaRect, and that size feeds the next
 * embed request, so the requested size follows layout. Bar buttons and recents tiles send taps to
 * ForeignActions, while a tap on the overlay's background closes recents.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlin.math.roundToInt

// === tiny palette — the only colours the chrome ever has =================

private val BAR_BG = Color(0xFF0E1419)
private val BAR_FG = Color(0xFFF2F5F7)
private val BAR_PRESSED = Color(0x38FFFFFF)       // a faint lift under the press
private val BAR_ACTIVE = Color(0x24FFFFFF)        // "recents is open"
/**
 * Nearly opaque, so the app under the recents overlay is mostly hidden.
 */
private val RECENTS_SCRIM = Color(0xF00A0F14)

@Composable
fun ForeignRoot() {
    val m = LauncherModel
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    // Null until the area Box below has been laid out, so the first request sizes the app at 0 by
    // 0.
    val areaRect = m.areaRect
    val appKey = m.appKey

    // The foreign screen is always drawn with the dark palette.
    CompositionLocalProvider(
        LocalPalette provides Palettes.DARK,
    ) {
        val scrim = Palettes.DARK.bgSolid

        // Keyed on Unit, so it runs once each time this screen enters composition, asking for the
        // nav pane with no key and zero size.
        LaunchedEffect(Unit) { EmbedHost.want(EmbedHost.nav, null, 0, 0) }
        // The area's size is a key too, so the embedded app follows the area it is given.
        val aw = areaRect?.let { it.right - it.left }
        val ah = areaRect?.let { it.bottom - it.top }
        // Width and height are rounded from float pixel bounds. A rect 1080.4 wide and 2000.6 high
        // requests 1080 by 2001. A changed key, or a layout pass that changes the size, restarts
        // the request.
        LaunchedEffect(appKey, aw, ah) {
            EmbedHost.want(
                EmbedHost.app,
                appKey,
                areaRect?.let { it.right - it.left }?.roundToInt() ?: 0,
                areaRect?.let { it.bottom - it.top }?.roundToInt() ?: 0,
            )
        }
        val pane = EmbedHost.app
        val status = pane.status
        // Keyed on status, so the effect runs once per change; only a move into FAILED reports the
        // window as failed.
        LaunchedEffect(status) {
            if (status == EmbedStatus.FAILED) ForeignActions.windowFailed()
        }

        // The app area above the bar; its bounds are reported back to the model.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this area all the height the bar leaves, which keeps the bar pinned
            // at the bottom.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(scrim)
                    .onGloballyPositioned { m.areaRect = it.boundsInRoot() },
            )
            ForeignBar()
        }
        // Without an app key no embed layer is drawn, and only the scrim area and bar show.
        if (appKey != null) {
            Ltr {
                Box(Modifier.fillMaxSize()) {
                    // The fourth argument is false while recents is open. The starting label uses
                    // an empty string when nothing is starting.
                    EmbedLayer(
                        EmbedHost.app,
                        areaRect,
                        true,
                        !m.recentsOpen,
                        false,
                        scrim,
                        stringResource(R.string.l_starting, m.starting ?: ""),
                        null,
                    )
                }
            }
        }
        // Recents overlay sits above everything but the bar.
        if (m.recentsOpen) {
            // Bottom padding of one bar height leaves the bar uncovered and still tappable under
            // the overlay.
            Box(Modifier.fillMaxSize().padding(bottom = metrics.dp(spec.barH))) {
                RecentsOverlay()
            }
        }
    }
}

/** The three navigation buttons: back, home and recents. */
@Composable
private fun ForeignBar() {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val m = LauncherModel
    Ltr {
        // The gap between buttons equals the bar height, and each button is twice that wide. With
        // a bar height of 48, three 96-wide buttons and two 48 gaps span 384, centred in the row.
        Row(
            Modifier.fillMaxWidth().height(metrics.dp(spec.barH)).background(BAR_BG),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.barH), Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarButton(Ico.NAV_BACK, stringResource(R.string.l_back), false) { ForeignActions.press(ForeignDesktop.NavKey.BACK) }
            BarButton(Ico.NAV_HOME, stringResource(R.string.l_home), false) { ForeignActions.press(ForeignDesktop.NavKey.HOME) }
            // Recents is shown as active whenever the overlay is up.
            BarButton(Ico.NAV_RECENTS, stringResource(R.string.l_recents), m.recentsOpen) { ForeignActions.press(ForeignDesktop.NavKey.RECENTS) }
        }
    }
}

@Composable
private fun BarButton(icon: List<String>, description: String, active: Boolean, onTap: () -> Unit) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    // The corner radius is half the height, giving pill ends. The clip comes before the
    // background, so the active tint is rounded too.
    Pressable(
        Modifier.width(metrics.dp(spec.barH * 2)).height(metrics.dp(spec.barH)).clip(RoundedCornerShape(metrics.dp(spec.barH / 2))).background(if (active) BAR_ACTIVE else Color.Transparent),
        onClick = onTap, contentDescription = description,
    ) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(BAR_PRESSED))
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            SvgIcon(icon, spec.barIc, BAR_FG, stroke = 2.2f)
        }
    }
}

// === recents ==============================================================

/**
 * The recents overlay: a grid of [LauncherModel.recents] over a scrim.
 * Tapping outside a tile closes it.
 */
@Composable
private fun RecentsOverlay() {
    val m = LauncherModel
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val refs = m.recents
    Pressable(
        Modifier.fillMaxSize().background(RECENTS_SCRIM),
        onClick = { m.recentsOpen = false }, contentDescription = stringResource(R.string.l_recents),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(metrics.dp(spec.m))) {
            val t = spec.t
            // The height given to the plan is reduced by the title's size and one gap. Tiles are
            // planned twice the icon size wide and tall enough for the icon, its label and two
            // gaps.
            val r = GridPlan.of(
                constraints.maxWidth,
                constraints.maxHeight - spec.f1 - spec.g,
                t * 2, t + spec.appLbl + spec.g * 2, spec.g,
            )
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spec.g))) {
                Txt(stringResource(R.string.l_recents), spec.f1, weight = FontWeight.SemiBold, color = BAR_FG)
                // null shows nothing below the title; an empty list shows the empty-state text.
                when {
                    // A null list shows only the title.
                    refs == null -> {}
                    refs.isEmpty() -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { Txt(stringResource(R.string.l_recents_empty), spec.f1, color = Pal.SEC2) }
                    else -> Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(metrics.dp(spec.g))) {
                        // take caps the list to one page and chunked splits it into rows. With 7
                        // recents, 3 columns and 6 per page, two rows of 3 show and the seventh is
                        // dropped. With 5 recents, the second row holds 2 and gets one padding
                        // Spacer.
                        refs.take(r.perPage).chunked(r.cols).forEach { row ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                row.forEach { ref ->
                                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                                        AppTile(ref, true, iconPx = t, onTap = { ForeignActions.openRecent(ref) })
                                    }
                                }
                                // Pad a short row so its tiles keep the width of a full row's.
                                repeat(r.cols - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
