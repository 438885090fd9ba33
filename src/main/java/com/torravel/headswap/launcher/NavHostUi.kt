/*
 * Draws a Compose overlay on top of the embedded car app. It covers the navigator area, or the
 * navigator card on the home screen, and turns the host's current CarUi state into route cards,
 * panels, grids, a search bar and round or pill buttons. The entry composable first checks the
 * area, the card placement and the embed status. It then listens to CarAppHost for as long as it
 * stays composed, and posts each change to the main thread into local Compose state. From that
 * state it draws either the compact tile overlay, which reports crop areas to the host, or the
 * full screen, which reports masked areas and pushes the route plate sizes to CarNavPlate and
 * AliceVoice. Every screen shares NavLook colours and NavDims pixel sizes converted through
 * LauncherMetrics, and each button forwards its tap to its CarAction's click.
 */
package com.torravel.headswap.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAction
import com.torravel.headswap.carapp.CarActions
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarConfigMath
import com.torravel.headswap.carapp.CarEta
import com.torravel.headswap.carapp.CarImage
import com.torravel.headswap.carapp.CarManeuver
import com.torravel.headswap.carapp.CarRow
import com.torravel.headswap.carapp.CarTileFit
import com.torravel.headswap.carapp.CarUi
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dark colour set for the overlay, given positionally in NavLook's constructor order;
 * NavHostOverlay picks it when the launcher palette is not light and then passes it through
 * withAccent.
 */
private val DARK = NavLook(
    Color(0xFFF2F5F7), Color(0xFFC8D1F0),
    Color(0xFFA9B4D6), Color(0xEB0E141A),
    Color(0xFFD4AF37), Color(0xFFE8C65A),
    Color(0xE00E141A), Color(0x1FFFFFFF),
    Color(0xFFFFB4A9), Color(0x14FFFFFF),
    Color(0x29D4AF37), Color(0x12FFFFFF),
    Color(0x2ED4AF37), Color(0xFF0E141A),
)

/**
 * Light counterpart of DARK with the same fourteen entries in the same order, so each position
 * fills the same NavLook field in both sets.
 */
private val LIGHT = NavLook(
    Color(0xFF1E1A10), Color(0xFF5C5340),
    Color(0xFF6E6450), Color(0xF5FBF7EC),
    Color(0xFF9A7A12), Color(0xFF7A5F0C),
    Color(0xF5FBF7EC), Color(0x1F5A4614),
    Color(0xFFB3361F), Color(0x1F5A4614),
    Color(0x38D4AF37), Color(0x145A4614),
    Color(0x40D4AF37), Color(0xFFF6F0E0),
)

/**
 * Entry point for the car app overlay. It returns without drawing unless the navigator area is
 * open, or the home screen holds the navigator card in its big or small slot, and the embedded
 * host is a car host in READY status. It keeps a copy of the host's UI and toast in Compose state,
 * derives a pixel unit from the screen spec and the app's map scale, and hands off to either the
 * tile overlay or the full screen.
 */
@Composable
fun NavHostOverlay() {
    val m = LauncherModel
    val nav = EmbedHost.nav
    val onHome = m.area == Area.Home && (m.tiles.big == CardView.NAVIGATOR || m.tiles.small == CardView.NAVIGATOR)
    if (!((m.area == Area.Navigator || onHome) && nav.carHost && nav.status == EmbedStatus.READY)) return
    // The home card uses its own rect, while any other area uses the area rect; a missing rect
    // draws nothing.
    val rect = (if (onHome) m.navCardRect else m.areaRect) ?: return

    // Seeded with the host's UI at first composition; remember keeps the same state holder across
    // recompositions so the listener below writes into it.
    val ui = remember { mutableStateOf(CarAppHost.ui) }
    val toast = remember { mutableStateOf<CharSequence?>(null) }
    DisposableEffect(Unit) {
        val main = Handler(Looper.getMainLooper())
        // Apply host changes on the main thread.
        CarAppHost.setOnChange {
            // Posting to the main looper puts every Compose state write on the main thread,
            // whichever thread calls the listener.
            main.post {
                ui.value = CarAppHost.ui
                // The toast is only written when it differs from the one shown, so repeating the
                // same text while it is visible does not restart its three-second timer; once that
                // timer has cleared it to null, a later change while the host still holds that
                // text shows it again.
                CarAppHost.toast?.let { if (it != toast.value) toast.value = it }
            }
        }
        // Re-read after registering so a change made between the first composition and the
        // listener registration is not lost.
        ui.value = CarAppHost.ui
        // Leaving composition removes the listener by setting it to null; runnables already posted
        // still run and write to the discarded state.
        onDispose { CarAppHost.setOnChange(null) }
    }

    val density = LocalDensity.current
    val metrics = LocalMetrics.current
    val palette = LocalPalette.current
    // Pick the palette matching the launcher theme, then re-tint it to the current accent.
    val look = (if (palette.light) LIGHT else DARK).withAccent(LocalAccent.current)

    val pkg = CarAppHost.pkg
    // Map scale for the running car app, stepped by CarConfigMath; with no package the factor is
    // 1.
    val map = if (pkg != null) CarConfigMath.step(LauncherModel.mapScale(pkg)) else 1f
    // Pixels per design unit: portrait screens divide spec.t by 96 and landscape ones divide
    // spec.h by 720, then the map factor applies. For example, a landscape height of 1080 with a
    // factor of 1 gives 1.5.
    val dp = (if (metrics.spec.portrait) metrics.spec.t / 96f else metrics.spec.h / 720f) * map
    // Rebuilt only when the spec or the map factor changes; those are the only inputs of dp, since
    // the portrait flag is part of the spec.
    val dims = remember(metrics.spec, map) { NavDims(dp, metrics.spec.wide) }
    // Overlay width in whole pixels; it is a key of the area effect below, so a resize re-reports
    // the masked areas.
    val w = (rect.right - rect.left).roundToInt()
    val h = (rect.bottom - rect.top).roundToInt()
    // Snapshot of the host UI for this composition; reading ui.value subscribes the overlay to
    // every change.
    val c = ui.value

    // On the home card only the navigation tile overlay is shown.
    if (onHome) {
        // The tile gets the base unit and the full-size dims so it can scale its own set to the
        // card width.
        NavTileOverlay(c, look, dp, metrics.spec.wide, dims, rect)
        return
    }

    // Push the plate's route flag and sizes on every composition.
    val setNav = remember(c, dims) {
        {
            // Built as a remembered lambda so SideEffect gets the same instance until the UI or
            // dims change; SideEffect still invokes it after every successful composition.
            val navActive = c is CarUi.Nav
            CarNavPlate.route = navActive
            CarNavPlate.width = dims.eta
            CarNavPlate.gap = dims.gap
            // Clear the bottom card's top unless a route shows an ETA or an end.
            if (navActive) {
                // bottomCardTop is only ever cleared here; when the route has an ETA or an end
                // action its current value is kept, and the arrival card or end button carries
                // CarNavPlate.measure.
                if (c.eta == null && c.end == null) {
                    CarNavPlate.bottomCardTop = null
                }
            } else {
                CarNavPlate.bottomCardTop = null
            }
        }
    }
    SideEffect(setNav)
    // Keyed on the UI's class, whether a route has cards, panel mode and width rather than on the
    // whole UI, so the areas are re-sent only when the layout they describe changes and not on
    // every maneuver or ETA text update.
    LaunchedEffect(c?.javaClass, (c as? CarUi.Nav)?.maneuver != null || (c as? CarUi.Nav)?.eta != null,
        c is CarUi.Nav || c is CarUi.Panel, w) {
        val panelMode = c is CarUi.Nav || c is CarUi.Panel
        // Tell the car host how much room the left cards and the button column take.
        val routeMaskPx = when {
            // With cards, the left strip is a gap, the wider of the maneuver and arrival cards,
            // and another gap; with gap 24, card 400 and eta 440 that is 24 + 440 + 24 = 488
            // pixels. A route with neither card masks nothing.
            c is CarUi.Nav -> if (c.maneuver != null || c.eta != null) dims.gap + maxOf(dims.card, dims.eta) + dims.gap else 0
            c is CarUi.Panel -> dims.gap + dims.panel + dims.gap
            else -> 0
        }
        // The second value is the right button column (gap, button, gap); the third, gap plus
        // button, is sent only for route and panel screens and is 0 otherwise.
        CarAppHost.setAreas(routeMaskPx, dims.gap + dims.btn + dims.gap, if (panelMode) dims.gap + dims.btn else 0)
        // Keep the voice panel's left offset in step with the left strip.
        AliceVoice.setNavLeftPx(routeMaskPx)
    }

    // Lay the overlay out left-to-right regardless of locale.
    Ltr { NavHostOverlay(rect, c, look, dims, metrics, toast) }
}

/**
 * Renders the current [CarUi] inside an absolutely positioned box placed at [rect],
 * with an optional message card at its top centre.
 * Nothing is drawn for [CarUi.Unknown] or when there is no screen.
 */
@Composable
internal fun NavHostOverlay(
    rect: Rect,
    ui: CarUi?,
    look: NavLook,
    dims: NavDims,
    metrics: LauncherMetrics,
    toast: MutableState<CharSequence?>,
) {
    val density = LocalDensity.current
    val width = rect.width.roundToInt()
    val height = rect.height.roundToInt()

    // The offset lambda runs at placement time and is remembered per rect; absoluteOffset keeps
    // the box at rect.left even in right-to-left layouts.
    val offset = remember(rect) { { _: Density -> IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) } }
    // Rect sizes are pixels, converted to dp through the current density so the box covers exactly
    // the rect.
    Box(Modifier.absoluteOffset(offset).size(width = with(density) { width.toDp() }, height = with(density) { height.toDp() })) {
        // Route and panel screens receive the BoxScope to align their cards inside it; grid and
        // search screens fill the box themselves.
        when (ui) {
            is CarUi.Nav -> NavScreen(this, ui, look, dims)
            is CarUi.Panel -> PanelScreen(this, ui, look, dims)
            is CarUi.Grid -> GridScreen(ui, look, dims)
            is CarUi.Search -> SearchScreen(ui, look, dims)
            is CarUi.Unknown, null -> {}
        }

        // The toast is drawn after the screen, so it sits above it.
        val message = toast.value
        if (message != null) {
            // The message is cleared again after a short while.
            LaunchedEffect(message) {
                // Keyed on the message, so a different text restarts the three seconds while
                // re-setting the same text does not.
                delay(3_000)
                toast.value = null
            }
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = metrics.dp(dims.gap))
                    .clip(RoundedCornerShape(metrics.dp(dims.radius)))
                    .background(look.card)
                    .padding(horizontal = metrics.dp(dims.gap), vertical = metrics.dp(dims.gap / 2))
            ) {
                Txt(message.toString(), dims.rowText, color = look.fg, maxLines = 2)
            }
        }
    }
}

// Map tile overlay with its maneuver, arrival and action cards.
@Composable
private fun NavTileOverlay(ui: CarUi?, look: NavLook, k: Float, wide: Boolean, full: NavDims, r: Rect) {
    val metrics = LocalMetrics.current
    val density = LocalDensity.current
    val w = (r.right - r.left).roundToInt()
    val h = (r.bottom - r.top).roundToInt()
    val n = ui as? CarUi.Nav
    // Route map actions win over panel map actions; any other UI has none.
    val actions: List<CarAction> = n?.mapActions ?: (ui as? CarUi.Panel)?.mapActions ?: emptyList()
    // CarTileFit derives a scale and a narrow flag from the tile width and the full arrival card
    // width and gap.
    val (scale, narrow) = CarTileFit.scale(w, full.eta, full.gap)
    // Tile-sized dims: the base unit k multiplied by that scale.
    val d = remember(wide, k, scale) { NavDims(scale * k, wide) }
    // Cards exist only for a route with a maneuver or an ETA.
    val cards = n != null && (n.maneuver != null || n.eta != null)
    val buttons = actions.isNotEmpty()
    // Tell the host which parts of the tile are covered by the overlay.
    LaunchedEffect(cards, narrow, n?.maneuver != null, buttons, d, w) {
        // Bottom band for the button column; for example, gap 16 and button 80 give 16 + 80 + 16 =
        // 112.
        val bottom = if (buttons) d.gap + d.btn + d.gap else 0
        if (!cards) {
            CarAppHost.setCropAreas(0, 0, bottom)
        } else if (narrow) {
            // A narrow tile reserves a top band tall enough for the maneuver card (gap plus icon
            // plus both vertical paddings) instead of a left strip; with no maneuver it reserves
            // none.
            CarAppHost.setCropAreas(
                0,
                if (n?.maneuver != null) d.gap + d.manIc + d.cardPadV * 2 else 0,
                bottom,
            )
        } else {
            // A wide tile reserves a left strip as wide as the wider card, with a gap on each
            // side.
            CarAppHost.setCropAreas(d.gap + max(d.card, d.eta) + d.gap, 0, bottom)
        }
    }
    // Nothing to draw without a route or map actions.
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
                // On the tile the arrival card never holds an end action.
                ArrivalCard(
                    it, null, look, d,
                    Modifier.align(Alignment.BottomStart)
                        .padding(start = metrics.dp(d.gap), bottom = metrics.dp(d.gap)),
                )
            }
            if (buttons) {
                // In a narrow tile with an arrival card the buttons move to the vertical centre of
                // the right edge; otherwise they sit bottom right.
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

@Composable
private fun NavScreen(
    scope: BoxScope, nav: CarUi.Nav, look: NavLook, dims: NavDims
) {
    val m = LocalMetrics.current
    val gap = m.dp(dims.gap)
    // The maneuver card goes top-left; with no maneuver nothing takes its place.
    nav.maneuver?.let { man ->
        ManeuverCard(
            man, look, dims,
            with(scope) { Modifier.align(Alignment.TopStart) }
                .padding(start = gap, top = gap)
        )
    }
    // The arrival card holds the end action inside it and carries the CarNavPlate.measure
    // modifier.
    nav.eta?.let { eta ->
        ArrivalCard(
            eta,
            nav.end,
            look, dims,
            with(scope) { Modifier.align(Alignment.BottomStart) }
                .padding(start = gap, bottom = gap)
                .then(CarNavPlate.measure)
        )
    }
    // Without an arrival card the end action gets a button of its own
    if (nav.eta == null && nav.end != null) EndButton(
        nav.end!!, look, dims,
        with(scope) { Modifier.align(Alignment.BottomStart) }
            .padding(start = gap, bottom = gap)
            .then(CarNavPlate.measure)
    )
    // The action column is drawn last, so its buttons sit above the cards where they overlap.
    with(scope) { ActionColumn(nav.actions, nav.mapActions, look, dims) }
}

@Composable
private fun ManeuverCard(man: CarManeuver, look: NavLook, dims: NavDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val shape = RoundedCornerShape(metrics.dp(dims.radius))
    // Fixed width dims.card; the left strip reported by the overlay uses the wider of card and
    // eta, so it covers this card.
    val cardModifier = modifier
        .width(metrics.dp(dims.card))
        .clip(shape)
        .background(look.card)
        .padding(horizontal = metrics.dp(dims.cardPadH), vertical = metrics.dp(dims.cardPadV))

    Row(
        modifier = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.cardPadV)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ico.NAV is the fallback glyph when the maneuver icon has no bitmap.
        CarIconView(man.icon, dims.manIc, look.maneuverIc, Ico.NAV)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(metrics.dp(6)),
            horizontalAlignment = Alignment.Start
        ) {
            Txt(
                text = man.distance,
                sizePx = dims.dist,
                color = look.fg,
                weight = FontWeight.Bold,
            )
            // The road line is left out when empty, so the card holds the distance alone.
            if (man.road.isNotEmpty()) Txt(
                text = man.road,
                sizePx = dims.road,
                color = look.fg,
                weight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun ArrivalCard(eta: CarEta, action: CarAction?, look: NavLook, dims: NavDims, modifier: Modifier) {
    val m = LocalMetrics.current
    // Width dims.eta matches the width pushed to CarNavPlate.width.
    Row(
        Modifier.then(modifier).width(m.dp(dims.eta)).clip(RoundedCornerShape(m.dp(dims.radius))).background(look.card)
            .padding(horizontal = m.dp(dims.cardPadH), vertical = m.dp(dims.cardPadV)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)), verticalAlignment = Alignment.CenterVertically
    ) {
        // The end button leads the row inside the card, before the ETA texts.
        action?.let { EndButton(it, look, dims, Modifier) }
        // Arrival time and its label take the remaining width; time and distance follow, aligned
        // to the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.Start) {
            Txt(eta.arrival, dims.etaBig, color = look.eta, weight = FontWeight.Bold)
            Txt(stringResource(R.string.l_nh_arrival), dims.etaSmall, color = look.fg2)
        }
        Column(verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.End) {
            Txt(eta.time, dims.etaMid, color = look.fg, weight = FontWeight.SemiBold)
            Txt(eta.distance, dims.etaSmall, color = look.fg2, weight = FontWeight.SemiBold)
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════
//  BUTTONS
// ══════════════════════════════════════════════════════════════════════════

@Composable
private fun EndButton(action: CarAction, look: NavLook, dims: NavDims, modifier: Modifier) {
    // Sized by dims.end; an empty action title falls back to the localised end label for the
    // description.
    val s = dims.end
    RoundButton(s, action.title.ifEmpty { stringResource(R.string.l_nh_end) },
        onClick = { action.click?.send() }, modifier = modifier, background = look.btn2, enabled = action.enabled) {
        SvgIcon(Ico.CLOSE, dims.btnIc, look.endFg, stroke = 2.6f)
    }
}

/* ============================================================================
 * ACTION COLUMN (top-right + bottom-right)
 * ========================================================================== */

@Composable
private fun BoxScope.ActionColumn(
    entry: List<CarAction>,
    map: List<CarAction>,
    look: NavLook,
    dims: NavDims,
) {
    // The right column reserved by the overlay (gap, button, gap) matches these buttons' size and
    // end padding.
    val m = LocalMetrics.current

    // Top-right: entries followed by the assistant button
    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(start = 0.dp, top = m.dp(dims.gap), end = m.dp(dims.gap), bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
        verticalAlignment = Alignment.Top,
    ) {
        // Entry actions come first and the assistant button is always last, so the top row is
        // never empty.
        entry.forEach { a -> CircleAction(a, look, dims) }
        AssistantAction(look, dims)
    }

    // Bottom-right: map-only actions
    if (map.isNotEmpty()) {
        // The bottom column is drawn only when map actions exist.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = m.dp(dims.gap), bottom = m.dp(dims.gap)),
            verticalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
            horizontalAlignment = Alignment.Start,
        ) {
            map.forEach { a -> CircleAction(a, look, dims) }
        }
    }
}

@Composable
private fun AssistantAction(look: NavLook, dims: NavDims) {
    // Toggles the launcher assistant directly; unlike the other round buttons it has no CarAction
    // behind it.
    RoundButton(
        sizePx = dims.btn,
        contentDescription = stringResource(R.string.l_nh_voice),
        onClick = LauncherActions::toggleAssistant,
        background = look.btn,
    ) {
        SvgIcon(
            paths = Ico.MIC,
            sizePx = dims.btnIc,
            color = look.fg,
        )
    }
}

@Composable
private fun CircleAction(action: CarAction, look: NavLook, dims: NavDims) {
    // The click lambda is remembered per action, so the button sees a stable callback until the
    // action changes.
    RoundButton(
        sizePx = dims.btn,
        contentDescription = action.title,
        background = look.btn,
        enabled = action.enabled,
        onClick = remember(action) { { action.click?.send() } },
    ) {
        // An icon wins; without one, the title is drawn as text inside the circle.
        action.icon?.let {
            CarIconView(
                image = it,
                size = dims.btnIc,
                color = look.fg,
            )
        } ?: Txt(
            text = action.title,
            sizePx = dims.rowText,
            color = look.fg,
            weight = FontWeight.SemiBold,
        )
    }
}

// Actions with an icon or without a title are drawn as a round button, titled ones as a pill.
@Composable
private fun HeaderAction(action: CarAction, look: NavLook, dims: NavDims) {
    val m = LocalMetrics.current
    // An action with no icon and an empty title becomes an empty round button.
    if (action.icon != null || action.title.isEmpty()) {
        RoundButton(
            sizePx = dims.btn,
            contentDescription = action.title,
            onClick = remember(action) { { action.click?.send() } },
            background = look.tile,
            enabled = action.enabled,
        ) {
            action.icon?.let { CarIconView(it, color = look.fg, size = dims.btnIc) }
        }
    } else {
        // Pressable gets no enabled flag on this path; instead the click checks action.enabled and
        // ignores taps when it is false.
        Pressable(
            modifier = Modifier
                .height(m.dp(dims.btn))
                .clip(RoundedCornerShape(m.dp(dims.btn / 2)))
                .background(look.tile),
            contentDescription = action.title,
            onClick = remember(action) {
                { if (action.enabled) action.click?.send() }
            },
        ) { isPressed ->
                if (isPressed) Box(Modifier
                    .matchParentSize()
                    .background(Pal.SURFACE_PRESSED))
                // The pressed shading sits behind this label box.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .padding(horizontal = m.dp(28)),
                    contentAlignment = Alignment.Center,
                ) {
                    Txt(
                        action.title, sizePx = dims.rowText, weight = FontWeight.SemiBold,
                        color = look.fg,
                    )
                }
        }
    }
}

/**
 * A generic content panel — the rounded card holding a header, a list of the panel's rows and an
 * optional footer of its buttons, with the panel's actions in a column beside it.
 * A tapped row is reported to the panel's select callback by its position in the row list.
 */
@Composable
private fun PanelScreen(
    scope: BoxScope,
    panel: CarUi.Panel,
    look: NavLook,
    dims: NavDims,
) {
    val m = LocalMetrics.current
    // The card fills the overlay height at width dims.panel, with a gap around it, matching the
    // gap + panel + gap left strip reported for panels.
    Column(
        with(scope) { Modifier.align(Alignment.TopStart) }
            .padding(m.dp(dims.gap))
            .width(m.dp(dims.panel))
            .fillMaxHeight()
            .clip(RoundedCornerShape(m.dp(dims.radius)))
            .background(look.card),
    ) {
        // One scroll state shared by the header's page buttons and the list below.
        val state = rememberScrollState()
        // The page buttons go into the header's trailing slot.
        Header(panel.title, panel.back, look, dims, Modifier.height(m.dp(dims.header))) {
            PageButtons(state, look, dims)
        }
        // Two-unit divider between the header and the list.
        Box(Modifier.fillMaxWidth().height(m.dp(2)).background(look.divider))
        // Single column of rows, scrolled by the shared state.
        Column(Modifier.weight(1f).verticalScroll(state)) {
            // Loading takes priority over the empty text; the rows below are still drawn in either
            // case.
            when {
                panel.loading -> {
                    Txt(stringResource(R.string.l_nh_loading), dims.rowText, Modifier.padding(m.dp(dims.gap)), look.fg2)
                }
                panel.rows.isEmpty() && panel.empty.isNotEmpty() -> {
                    Txt(panel.empty, dims.rowText, Modifier.padding(m.dp(dims.gap)), look.fg2, maxLines = 3)
                }
            }
            // Local selection, seeded from the panel's own state and reset when the panel's title,
            // row titles or selection change. It is updated on tap so the highlight moves at once.
            val rowTitles = panel.rows.map { it.title }
            val panelSelected = panel.selected
            var local by remember(panel.title, rowTitles, panelSelected) {
                mutableStateOf(panel.selected)
            }
            // For example, with selected 2, tapping row 0 highlights row 0 at once; when the panel
            // later reports selected 0 the key changes and local is reseeded to 0.
            panel.rows.forEachIndexed { i, row ->
                RowView(row, i == local, look, dims) {
                    // Reached only for rows without their own click that are not active toggles,
                    // because RowView tries those first; without a select callback the tap changes
                    // nothing.
                    if (panel.select != null) {
                        local = i            // highlight follows the tap
                        panel.select.invoke(i)
                    }
                }
            }
        }
        // Footer buttons, only emitted when the panel declares any.
        if (panel.buttons.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(m.dp(dims.gap)),
                horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) {
                // Footer pills share the width equally.
                panel.buttons.forEach { Pill(it, look, dims, Modifier.weight(1f)) }
            }
        }
    }
    // The panel's actions and map actions, drawn in a column beside the panel.
    with(scope) { ActionColumn(panel.actions, panel.mapActions, look, dims) }
}

// Previous and next page buttons; nothing is drawn when there is nothing to scroll.
@Composable
private fun PageButtons(
    state: ScrollState,
    look: NavLook,
    dims: NavDims
) {
    // maxValue is 0 when the content fits, so both buttons disappear.
    if (state.maxValue <= 0) return
    val scope = rememberCoroutineScope()
    val m = LocalMetrics.current
    // One page is four fifths of the visible height
    val page = state.viewportSize * 4 / 5

    // With a 600-pixel viewport a page is 480 pixels, so 120 pixels of the previous view stay
    // visible after paging.
    Row(horizontalArrangement = Arrangement.spacedBy(m.dp(12))) {
        // Enabled only while there is content above; the icon dims to fg3 in the same case.
        RoundButton(
            sizePx = dims.btn,
            contentDescription = stringResource(R.string.l_prev_page),
            onClick = { scope.launch { state.animateScrollTo(state.value - page) } },
            enabled = state.value > 0
        ) {
            // The icon is 36/44 of the button icon size in integer pixels; for example, 44 gives
            // 36 and 50 gives 40.
            SvgIcon(
                paths = listOf("m6 15 6-6 6 6"),
                sizePx = dims.btnIc * 36 / 44,
                color = if (state.value > 0) look.fg else look.fg3,
                stroke = 2.4f
            )
        }
        // Enabled while the scroll is short of maxValue.
        RoundButton(
            sizePx = dims.btn,
            contentDescription = stringResource(R.string.l_next_page),
            onClick = { scope.launch { state.animateScrollTo(state.value + page) } },
            enabled = state.value < state.maxValue
        ) {
            SvgIcon(
                paths = listOf("m6 9 6 6 6-6"),
                sizePx = dims.btnIc * 36 / 44,
                color = if (state.value < state.maxValue) look.fg else look.fg3,
                stroke = 2.4f
            )
        }
    }
}

// ─────────────────────────── header / rows ───────────────────────────

@Composable private fun Header(title: String, action: CarAction?, look: NavLook, dims: NavDims, modifier: Modifier,
                               extra: @Composable () -> Unit = {}) {
    // Row order: optional leading action, then the title taking the remaining width, then the
    // caller's extra content.
    val m = LocalMetrics.current
    Row(modifier.fillMaxWidth().padding(horizontal = m.dp(dims.gap)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(16)), verticalAlignment = Alignment.CenterVertically) {
        when {
            // An app-icon action without a click shows the car app's own icon instead of a button.
            action?.type == CarActions.TYPE_APP_ICON && action.click == null ->
                AppIcon(dims.btn)
            // The tap sends the action's click; when there is none, the host is asked to go back.
            action != null -> RoundButton(
                dims.btn,
                action.title.ifEmpty { stringResource(R.string.l_back) },
                remember(action) { { action.click?.send() ?: CarAppHost.back() } }) {
                // The action's own icon unless it is a back action or a standard icon; otherwise the back chevron.
                if (action.type != CarActions.TYPE_BACK && action.icon != null && action.icon.standard == 0)
                    CarIconView(action.icon, dims.btnIc)
                else SvgIcon(Ico.CHEV_BACK, dims.btnIc, look.fg, stroke = 2.4f)
            }
        }
        Txt(title, dims.title, Modifier.weight(1f), look.fg, FontWeight.Bold)
        extra()
    }
}

/** A selectable, pressable list row. When [row] carries a toggle, the whole row is a
 *  toggle: tapping flips the (optimistically updated) state and fires the toggle's change callback. */
@Composable private fun RowView(row: CarRow, selected: Boolean, look: NavLook, dims: NavDims, onClick: () -> Unit) {
    val m = LocalMetrics.current
    val tg = row.toggle
    // Keyed on the title and the reported checked state so an optimistic flip survives recompositions.
    val on = remember(row.title, row.toggle?.checked) { mutableStateOf(row.toggle?.checked == true) }
    // Remembered per row, callback and state holder. An enabled toggle with a change callback
    // flips the local state first and passes the new value on, so the switch moves before the host
    // reports back.
    val click: () -> Unit = remember(row, onClick, on) {
        {
            // A disabled toggle, or one without a change callback, falls through to the row's
            // click and, when that is null, to onClick.
            if (tg != null && tg.change != null && tg.enabled) {
                on.value = !on.value
                tg.change(on.value)
            } else row.click?.send() ?: onClick()
        }
    }
    // Selected rows are tinted with look.sel behind the content.
    Pressable(
        Modifier.fillMaxWidth().background(if (selected) look.sel else Color.Transparent),
        onClick = click,
    ) { pressed -> RowViewContent(m, look, row, dims, selected, on, pressed) }
}

@Composable
private fun BoxScope.RowViewContent(
    metrics: LauncherMetrics,
    look: NavLook,
    row: CarRow,
    dims: NavDims,
    active: Boolean,
    state: MutableState<Boolean>,
    pressed: Boolean
) {
    // The pressed shading is drawn first, so the row content stays on top.
    if (pressed) {
        Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = metrics.dp(28), vertical = metrics.dp(16)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(24)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading slot: an image wins; otherwise positive numbers get a numbered circle,
        // accent-coloured when the row is active, and numbers of 0 or less show nothing.
        if (row.image != null) {
            // The image is the button icon size plus a gap and is drawn without tint.
            CarIconView(row.image, dims.btnIc + dims.gap, null)
        } else if (row.number > 0) {
            Box(
                Modifier.size(metrics.dp(64)).clip(CircleShape).background(if (active) look.acc else look.btn2),
                contentAlignment = Alignment.Center,
            ) { Txt(row.number.toString(), dims.rowText, color = if (active) look.onAcc else look.fg, weight = FontWeight.Bold) }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(metrics.dp(6)), horizontalAlignment = Alignment.Start) {
            val tappable = row.click != null || row.toggle != null || row.browsable
            // Rows without any action get more room for their title
            Txt(row.title, dims.rowTitle, color = look.fg, weight = FontWeight.Bold, maxLines = if (tappable) 2 else 6)
            // The first secondary line uses fg2 and any later ones use fg3.
            row.texts.forEachIndexed { i, t -> Txt(t, dims.rowText, color = if (i == 0) look.fg2 else look.fg3) }
        }
        // Toggle rows show the optimistic state held by RowView; browsable rows without a toggle
        // show a chevron.
        if (row.toggle != null) Switch(state.value, look, dims)
        else if (row.browsable) SvgIcon(Ico.CHEV_R, dims.btnIc * 36 / 44, look.fg2, stroke = 2.4f)
    }
    // The bottom divider overlays the row inside the pressable box.
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(metrics.dp(2)).background(look.divider),
    )
}

@Composable
private fun Switch(on: Boolean, look: NavLook, dims: NavDims) {
    val metrics = LocalMetrics.current
    // The track is 104 by 56 with 6 padding, leaving a height of 44 that the knob fills; when on,
    // the knob moves to the end and uses the accent colours.
    Box(
        Modifier.size(metrics.dp(104), metrics.dp(56)).clip(RoundedCornerShape(metrics.dp(28)))
            .background(if (on) look.acc else look.btn2).padding(metrics.dp(6)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(metrics.dp(44)).clip(CircleShape).background(if (on) look.onAcc else look.fg2))
    }
}

@Composable
private fun Pill(action: CarAction, look: NavLook, dims: NavDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    // Primary actions use the accent background and on-accent text; the others use btn2.
    Pressable(
        modifier = modifier
            .height(metrics.dp(dims.pill))
            .clip(RoundedCornerShape(metrics.dp(dims.pill / 2)))
            .background(if (action.primary) look.acc else look.btn2),
        enabled = action.enabled,
        contentDescription = action.title,
        onClick = remember(action) { { action.click?.send() } },
    ) { pressed ->
        // Pressed-state overlay drawn beneath the content
        if (pressed) {
            Box(
                Modifier.matchParentSize()
                    .background(if (action.primary) Color(0x33000000) else Pal.SURFACE_PRESSED)
            )
        }
        Row(
            Modifier.matchParentSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            val icon = action.icon
            // The icon shows only for untitled actions; the title text is still drawn, empty,
            // beside it.
            if (icon != null && action.title.isEmpty()) {
                CarIconView(icon, dims.btnIc, if (action.primary) look.onAcc else look.fg)
            }
            Txt(
                action.title, dims.pillText,
                color = if (action.primary) look.onAcc else look.fg,
                weight = if (action.primary) FontWeight.Bold else FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun GridScreen(grid: CarUi.Grid, look: NavLook, dims: NavDims) {
    val m = LocalMetrics.current
    Column(Modifier.fillMaxSize().background(look.fullBg)) {
        // The header is 22 units taller than dims.header and holds the grid's actions.
        Header(grid.title, grid.back, look, dims, Modifier.height(m.dp(dims.header + 22))) { GridRow(m, dims, grid, look) }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = m.dp(29), vertical = m.dp(8)),
            verticalArrangement = Arrangement.spacedBy(m.dp(dims.gap))
        ) {
            // Items are cut into rows of dims.gridCols; for example, 7 items in 3 columns give
            // rows of 3, 3 and 1.
            grid.items.chunked(dims.gridCols).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { item ->
                        val click: () -> Unit = remember(item) { { item.click?.send() } }
                        // Each tile has weight 1 and is twice the icon size plus a gap tall.
                        Pressable(
                            Modifier.weight(1f).height(m.dp(dims.gridIc * 2 + dims.gap))
                                .clip(RoundedCornerShape(m.dp(dims.radius))).background(look.tile),
                            contentDescription = item.title,
                            onClick = click
                        ) { pressed ->
                            if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
                            Column(
                                modifier = Modifier.matchParentSize().padding(m.dp(8)),
                                verticalArrangement = Arrangement.spacedBy(m.dp(8), Alignment.CenterVertically),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The icon circle is gridIc wide, with the image at two thirds of
                                // that size.
                                Box(
                                    Modifier.size(m.dp(dims.gridIc)).clip(CircleShape).background(look.gridIcBg),
                                    contentAlignment = Alignment.Center
                                ) { CarIconView(item.image, dims.gridIc * 2 / 3, null) }
                                Txt(item.title, dims.gridText, color = look.fg, maxLines = 2, align = TextAlign.Center)
                            }
                        }
                    }
                    // Pads a short last row with empty weighted spacers (two for the 1-item row in
                    // the example above), so its tiles keep the same width as in full rows.
                    repeat(dims.gridCols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// Lays out the header actions of a grid in a vertically centred row.
@Composable
private fun GridRow(
    m: LauncherMetrics, d: NavDims, grid: CarUi.Grid, look: NavLook,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(m.dp(d.gap)),
        verticalAlignment = Alignment.CenterVertically) {
        for (action in grid.actions) HeaderAction(action, look, d)
    }
}

/** Экран поиска: шапка с кнопкой назад и полем ввода, ниже список результатов. */
@Composable
private fun SearchScreen(search: CarUi.Search, look: NavLook, dims: NavDims) {
    val m = LocalMetrics.current
    // Текст запроса сбрасывается при смене search.initial.
    var q by remember(search.initial) { mutableStateOf(search.initial) }
    // One requester ties the focus effect at the end to the text field.
    val focusRq = remember { FocusRequester() }
    // The same scroll state drives the header's page buttons and the result list.
    val scroll = rememberScrollState()
    // Back sends the screen's back action or, without one, asks the host to go back.
    val onBackClick = remember(search) {
        { search.back?.click?.send() ?: CarAppHost.back() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(look.fullBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(m.dp(dims.header + 22))
                .padding(horizontal = m.dp(29)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty back title falls back to the localised back label.
            RoundButton(dims.btn, search.back?.title?.ifEmpty { null } ?: stringResource(R.string.l_back), onBackClick, background = look.btn2) {
                SvgIcon(Ico.CHEV_BACK, dims.btnIc, look.fg, stroke = 2.4f)
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(m.dp(dims.btn))
                    .clip(RoundedCornerShape(m.dp(dims.btn / 2)))
                    .background(look.btn2)
                    .padding(horizontal = m.dp(32)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn under the field in the same box, and only while the query is
                // empty.
                if (q.isEmpty()) {
                    Txt(search.hint.ifEmpty { stringResource(R.string.l_nh_search) }, dims.title, color = look.fg3)
                }
                // Each edit updates q and is forwarded to changed; the IME search key submits the
                // current q.
                BasicTextField(
                    value = q,
                    onValueChange = { q = it; search.changed?.invoke(it) ?: Unit },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRq),
                    textStyle = TextStyle(color = look.fg, fontSize = m.sp(dims.title), fontWeight = FontWeight.Medium),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(look.acc),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(onSearch = { search.submitted?.invoke(q) }),
                )
            }
            PageButtons(scroll, look, dims)
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = m.dp(29)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows are never shown as selected and get a no-op onClick, so only rows with their
            // own click or toggle react.
            search.rows.forEach { row ->
                RowView(row, false, look, dims, remember { {} })
            }
        }
    }

    // Фокус на поле ввода, если экран просит клавиатуру.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition, so showKeyboard is read only then;
        // runCatching absorbs any failure of requestFocus.
        if (search.showKeyboard) {
            runCatching { focusRq.requestFocus() }
        }
    }
}

@Composable
private fun AppIcon(size: Int) {
    val metrics = LocalMetrics.current
    val ctx = LocalContext.current
    // Keyed on the car app package; a missing package, or any failure loading or drawing the icon,
    // yields null.
    val pkg = CarAppHost.pkg
    val bmp = remember(pkg) {
        if (pkg == null) null else runCatching {
            val d = ctx.packageManager.getApplicationIcon(pkg)
            // The icon drawable is drawn into a 128 by 128 ARGB bitmap by setting its bounds to
            // the whole bitmap.
            Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).also {
                d.setBounds(0, 0, 128, 128)
                d.draw(Canvas(it))
            }.asImageBitmap()
        }.getOrNull()
    }
    // Without an icon, a spacer of the same size keeps the header layout stable.
    if (bmp != null) {
        Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(metrics.dp(size)).clip(CircleShape),
        )
    } else {
        Spacer(Modifier.size(metrics.dp(size)))
    }
}

@Composable
private fun CarIconView(
    image: CarImage?, size: Int, color: Color? = null,
    glyph: List<String>? = null,
) {
    val metrics = LocalMetrics.current
    // The bitmap lookup is remembered per image key, so a new image with the same key reuses the
    // earlier bitmap.
    val bmp = remember(image?.key) { image?.let { CarImages.get(it) } }
    when {
        // A bitmap is tinted only when a colour is given.
        bmp != null -> Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(metrics.dp(size)),
            colorFilter = color?.let { ColorFilter.tint(it) },
        )
        // Without a bitmap, an image whose standard is 3 is drawn as the back chevron, ahead of
        // any fallback glyph.
        image?.standard == 3 -> SvgIcon(Ico.CHEV_BACK, size, color ?: Pal.TEXT, stroke = 2.4f)
        // No resolvable bitmap: draw the caller's fallback vector.
        glyph != null -> SvgIcon(glyph, size, color ?: Pal.TEXT, fill = true)
        else -> Spacer(Modifier.size(metrics.dp(size)))
    }
}

// --- Search screen -----------------------------------------------------------------------------

private fun searchText(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun onSearchChanged(search: CarUi.Search, state: androidx.compose.runtime.MutableState<String>, v: String) {
    setSearchText(state, v)
    search.changed?.invoke(v)
}

private fun setSearchText(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

/** Sets the overlay's current car UI state. */
internal fun setOverlayUi(state: androidx.compose.runtime.MutableState<CarUi>, ui: CarUi) {
    state.value = ui
}

/** Sets the overlay's char sequence state. */
internal fun setOverlaySequence(state: androidx.compose.runtime.MutableState<CharSequence>, s: CharSequence) {
    state.value = s
}
