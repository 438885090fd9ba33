package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.carapp.CarAction
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarTileFit
import com.torravel.headswap.carapp.CarUi
import kotlin.math.max
import kotlin.math.roundToInt

// Map tile overlay with its maneuver, arrival and action cards.
@Composable
private fun NavTileOverlay(ui: CarUi, look: NavLook, k: Float, wide: Boolean, full: NavDims, r: Rect) {
    val metrics = LocalMetrics.current
    val density = LocalDensity.current
    val w = (r.right - r.left).roundToInt()
    val h = (r.bottom - r.top).roundToInt()
    val n = ui as? CarUi.Nav
    val actions: List<CarAction> = n?.mapActions ?: (ui as? CarUi.Panel)?.mapActions ?: emptyList()
    val (scale, narrow) = CarTileFit.scale(w, full.eta, full.gap)
    // Card dimensions are rebuilt only when wide, k or the width-derived scale change, and the
    // same d feeds both the crop areas and the layout.
    val d = remember(wide, k, scale) { NavDims(scale * k, wide) }
    val cards = n != null && (n.maneuver != null || n.eta != null)
    val buttons = actions.isNotEmpty()
    // Tell the host which parts of the tile are covered by the overlay.
    LaunchedEffect(cards, narrow, n?.maneuver != null, buttons, d, w) {
        // Reserve the button column's height, a gap on each side of d.btn, or nothing when there
        // are no actions.
        val bottom = if (buttons) d.gap + d.btn + d.gap else 0
        if (!cards) {
            CarAppHost.setCropAreas(0, 0, bottom)
        } else if (narrow) {
            // On a narrow tile, only the maneuver card's height is reserved at the top, plus its
            // gap and vertical padding.
            CarAppHost.setCropAreas(
                0,
                if (n?.maneuver != null) d.gap + d.manIc + d.cardPadV * 2 else 0,
                bottom,
            )
        } else {
            // On a wide tile, the card column is reserved, sized from the larger of d.card and
            // d.eta plus a gap on each side.
            CarAppHost.setCropAreas(d.gap + max(d.card, d.eta) + d.gap, 0, bottom)
        }
    }
    // This early return comes after the effect, so with no cards and no actions the crop areas are
    // still reset to zero.
    if (n == null && actions.isEmpty()) return
    Ltr {
        Box(
            Modifier
                .absoluteOffset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                .size(with(density) { w.toDp() }, with(density) { h.toDp() }),
        ) {
            n?.maneuver?.let {
                ManeuverCard(
                    it, look, d,
                    Modifier.align(Alignment.TopStart)
                        .padding(start = metrics.dp(d.gap), top = metrics.dp(d.gap)),
                )
            }
            n?.eta?.let {
                ArrivalCard(
                    it, null, look, d,
                    Modifier.align(Alignment.BottomStart)
                        .padding(start = metrics.dp(d.gap), bottom = metrics.dp(d.gap)),
                )
            }
            if (buttons) {
                Column(
                    Modifier.align(if (narrow && n?.eta != null) Alignment.CenterEnd else Alignment.BottomEnd)
                        .padding(bottom = metrics.dp(d.gap), end = metrics.dp(d.gap)),
                    verticalArrangement = Arrangement.spacedBy(metrics.dp(d.gap)),
                ) {
                    for (a in actions) CircleAction(a, look, d)
                }
            }
        }
    }
}
