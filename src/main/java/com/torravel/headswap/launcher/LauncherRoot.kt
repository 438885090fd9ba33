/*
 * Builds the launcher's whole screen in Compose from the shared LauncherModel. LauncherRoot starts
 * several background effects: status and phone polling once a second, autoplay after connecting,
 * and the knob's focus hookup. It then passes its size constraints to launcherRootContent. That
 * function derives a LauncherSpec and LauncherMetrics from the screen size, rail size and clock
 * mode, and publishes them with the palette and accent through composition locals. It then shows a
 * connecting message, the foreign view, or the normal layout: the area beside a side rail in
 * landscape, or above a bottom rail in portrait, with overlays stacked on top.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Снимок строки состояния с учётом настроек часов и даты. */
private suspend fun readStatus(model: LauncherModel): StatusInfo {
    // clock12h and dateMdy are read from the model on each call, so a settings change shows on the
    // next tick. LauncherRoot runs this inside Dispatchers.Default.
    return StatusReader.read(model.context, model.clock12h, model.dateMdy)
}

/**
 * Fraction of the icon's own width and height by which NavLens moves the navigator icon left and
 * down.
 */
private const val NAV_MASS_SHIFT = 0.069583334f

/**
 * Root composable of the launcher: starts its background effects and lays out the knob-touch area.
 */
@Composable
fun LauncherRoot(connected: Boolean) {
    val density       = LocalDensity.current
    val model         = LauncherModel
    val layoutDir     = LocalLayoutDirection.current

    // The key never changes, so this loops for as long as LauncherRoot stays composed; leaving
    // composition cancels it during the delay.
    LaunchedEffect(Unit) {
        while (true) {
            // The status read runs on the Default dispatcher. The result and the head-unit theme
            // are then written back on the effect's own context. Each cycle takes one second plus
            // however long the read takes.
            val result = withContext(Dispatchers.Default) { readStatus(model) }
            model.status = result
            model.huTheme = CarLifeState.huTheme
            delay(1_000L)
        }
    }

    LaunchedEffect(Unit) {
        while (true) {
            // A separate loop, so a slow status read does not hold up PhoneController.tick; both
            // start at composition and run independently.
            PhoneController.tick(model.context)
            delay(1_000L)
        }
    }

    // Start playback shortly after the connection comes up.
    LaunchedEffect(connected) {
        // Keyed on connected. If the connection drops within the two seconds, the effect restarts
        // with false and the pending autoplay is cancelled, so autoplay only fires after two
        // unbroken connected seconds.
        if (connected) {
            delay(2_000L)
            LauncherActions.autoplay()
        }
    }

    // Hand the current focus manager to the knob; re-runs when the focus manager changes.
    val focusManager = LocalFocusManager.current
    // When the focus manager changes, Compose runs the old onDispose, detaching the old manager,
    // before attaching the new one. The knob is therefore handed one manager at a time.
    DisposableEffect(focusManager) {
        LauncherKnob.attach(focusManager)
        onDispose { LauncherKnob.detach(focusManager) }
    }

    // knobTouchReset covers the whole screen. The box's constraints carry the screen size in
    // pixels into launcherRootContent.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().knobTouchReset()) {
        launcherRootContent(model, density, layoutDir, connected, this)
    }
}

@Composable
internal fun launcherRootContent(
    model: LauncherModel,
    d: Density,
    layoutDir: LayoutDirection,
    connected: Boolean,
    boxScope: BoxWithConstraintsScope,
) {
    // Pixel bounds of the root box. Together with rail size and 12-hour mode they key the spec, so
    // a resize or rotation rebuilds both spec and metrics.
    val maxW = boxScope.constraints.maxWidth
    val maxH = boxScope.constraints.maxHeight
    val railSize = model.railSize
    val clock12 = model.clock12h
    val spec = remember(maxW, maxH, railSize, clock12) { LauncherSpecs.forSize(maxW, maxH, railSize, clock12) }
    // Sizing metrics derived from the spec.
    val m = remember(spec, d) { LauncherMetrics(spec, d) }
    // SideEffect runs after each successful composition, so model.portrait is only updated once
    // the spec used here has been committed.
    SideEffect { applyPortrait(model, spec) }
    val p = model.palette
    val accent = p.accent
    // The first argument is whether the rail style is GLASS. The wallpaper id, its version
    // counter, the screen size and the context are the other inputs. A null result means there is
    // no bitmap to draw.
    val wallpaperBmp = rememberWallpaper(model.railStyle == RailStyle.GLASS, model.wallpaper, model.wallpaperVer, maxW, maxH, model.context)
    // Everything below reads metrics, accent, palette and the locale direction from these locals
    // instead of parameters. LocalLocaleDirection keeps the UI direction for places wrapped in
    // Ltr.
    CompositionLocalProvider(
        LocalMetrics provides m,
        LocalAccent provides accent,
        LocalPalette provides p,
        LocalLocaleDirection provides layoutDir,
    ) {
        Box(
            modifier = Modifier.fillMaxSize().launcherBackground(p),
            contentAlignment = Alignment.TopStart,
        ) {
            // Foreign paths skip the global wallpaper layer.
            if (wallpaperBmp != null && model.foreign == null) {
                // Blur and dim come from the model. The last argument is the shorter screen side,
                // e.g. 720 for a 1280x720 screen.
                WallpaperLayer(wallpaperBmp, model.wallpaperBlur, model.wallpaperDim, minOf(maxW, maxH))
            }
            when {
                // Until connected, only the connecting text is shown; neither the rail nor the
                // area is composed.
                !connected -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Txt(stringResource(R.string.l_connecting), spec.f1, color = Pal.SEC)
                }
                model.foreign != null -> ForeignRoot()
                else -> {
                    // Fullscreen only counts for an App area. In that case neither rail is drawn
                    // and the area takes the whole screen.
                    val full = model.area is Area.App && EmbedHost.app.fullscreen
                    // Portrait: area above, rail across the bottom.
                    if (spec.portrait) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // weight(1f) gives the area whatever height the bottom rail leaves.
                            // Its bounds in root coordinates are written to model.areaRect after
                            // each layout.
                            Box(
                                Modifier.weight(1f).fillMaxWidth()
                                    .onGloballyPositioned { model.areaRect = it.boundsInRoot() },
                                contentAlignment = Alignment.TopStart,
                            ) { AreaContent() }
                            if (!full) BottomRail(model.railStyle == RailStyle.GLASS)
                        }
                    } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        val glass = model.railStyle == RailStyle.GLASS
                        // railHidden only affects the side rail; the portrait bottom rail ignores
                        // it.
                        val showRail = !full && !model.railHidden
                        if (showRail) Rail(glass)
                        Box(
                            Modifier.weight(1f).fillMaxHeight()
                                // A glass rail without a wallpaper gets a solid backdrop under the area.
                                .then(if (glass && showRail && wallpaperBmp == null) Modifier.background(p.bgSolid) else Modifier)
                                .onGloballyPositioned { model.areaRect = it.boundsInRoot() },
                            contentAlignment = Alignment.TopStart,
                        ) { AreaContent() }
                    }
                    // Overlays are laid out LTR even under an RTL UI.
                    Ltr {
                        // Box children stack in call order, so later overlays draw above earlier
                        // ones: embedded layers lowest, the call pill highest in this box.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            EmbedLayers()
                            HomeTileButtons()
                            NavHostOverlay()
                            NavPlayerPlateOverlay()
                            Garland(spec)
                            NotificationsOverlay()
                            AliceVoicePill()
                            // The call pill shows while the call state is RINGING, but not on the home area
                            // unless the spec is a strip or the layout is two.
                            if (PhoneController.callState == CallState.RINGING &&
                                (model.area != Area.Home || spec.strip || model.homeLayout.two)) {
                                // Pill corners use the spec radius. In portrait the pill is
                                // centred at the bottom and lifted by bottomRailH + padBottom, so
                                // it clears the bottom rail. In landscape it sits at the
                                // bottom-end with end padding m.
                                val pillR = m.dp(spec.radius)
                                if (spec.portrait) Box(
                                    Modifier.fillMaxSize().padding(start = m.dp(spec.g), end = m.dp(spec.g), bottom = m.dp(spec.bottomRailH + spec.padBottom)),
                                    contentAlignment = Alignment.BottomCenter,
                                ) { LocaleDir { CallNowPill(m, pillR) } }
                                else Box(Modifier.fillMaxSize().padding(end = m.dp(spec.m)), contentAlignment = Alignment.BottomEnd) { LocaleDir { CallNowPill(m, pillR) } }
                            }
                        }
                    }
                    // Composed after the overlay box, so it draws above every overlay.
                    RemoveConfirm()
                }
            }
        }
    }
}

/**
 * Copies the spec's orientation into the model; it is called only from the SideEffect in
 * launcherRootContent.
 */
private fun applyPortrait(model: LauncherModel, spec: LauncherSpec) {
    model.portrait = spec.portrait
}

/** Full-width card in the bottom row. */
@Composable
private fun bottomRowCard(metrics: LauncherMetrics, spec: LauncherSpec, cornerRadius: Dp) {
    // Taps are turned off for this card, and its height comes from bottomRowH.
    PhoneCard(
        Modifier.fillMaxWidth().height(metrics.dp(spec.bottomRowH)),
        RoundedCornerShape(cornerRadius),
        taps = false,
    )
}

/** Card the phone's width and the bottom height, with rounded top corners. */
@Composable
private fun phoneCardWide(metrics: LauncherMetrics, spec: LauncherSpec, cornerRadius: Dp) {
    // Only the top corners are rounded, so the card sits flush on the bottom edge.
    PhoneCard(
        Modifier.width(metrics.dp(spec.phone)).height(metrics.dp(spec.bottomH)),
        RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius),
    )
}

/** Shows the screen for the current [Area]. */
@Composable
private fun AreaContent() {
    // Navigator and App areas share one backdrop. What they show comes from EmbedLayers in the
    // overlay box composed above the area.
    when (val area = LauncherModel.area) {
        Area.Home -> HomeScreen()
        Area.AllApps -> AllAppsScreen()
        Area.Picker -> PickerScreen()
        Area.Settings -> LauncherSettingsScreen()
        Area.Calls -> CallsScreen()
        Area.Players -> PlayersScreen()
        Area.Navigator, is Area.App -> EmbedAreaBackdrop()
    }
}

/**
 * Side rail for landscape, spec.rail wide and full height. In glass style it is a single sheen box
 * holding the items, a divider and NavLens, and the function returns early. Otherwise a surface
 * column with a rounded bottom-end corner sits above a NavBlock of height navH.
 */
@Composable
private fun Rail(glass: Boolean) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    if (glass) {
        // The sheen scale is t/96. For example, t = 144 gives 1.5, so the 8-unit shade draws 12 px
        // wide.
        Box(modifier = Modifier.width(metrics.dp(spec.rail)).fillMaxHeight().glassRail(spec.t / 96f)) {
            // The items column is shorter than the rail by navH + g, and its padding keeps g at
            // the top and g8 at the bottom. The lens is placed separately at lensTop.
            Column(modifier = Modifier.fillMaxWidth().height(metrics.dp(spec.h - spec.navH - spec.g)).padding(top = metrics.dp(spec.g), bottom = metrics.dp(spec.g8)), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                RailItems(true)
            }
            // Thin gradient divider across the rail
            Box(
                Modifier.align(Alignment.TopCenter).offset(y = metrics.dp(spec.dividerY))
                    .width(metrics.dp(spec.rb)).height(metrics.dp(maxOf(1, spec.t / 96)))
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.4f), Color.Transparent)))
            )
            NavLens(modifier = Modifier.align(Alignment.TopCenter).offset(y = metrics.dp(spec.lensTop)))
        }
        return
    }
    // Items and NavBlock are separated by g. The items column takes the leftover height through
    // weight.
    Column(modifier = Modifier.width(metrics.dp(spec.rail)).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)), horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(bottomEnd = metrics.dp(spec.radius))).background(Pal.SURFACE).padding(top = metrics.dp(spec.g), bottom = metrics.dp(spec.g8)),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = { RailItems(false) }
        )
        NavBlock(modifier = Modifier.width(metrics.dp(spec.rail)).height(metrics.dp(spec.navH)), shape = RoundedCornerShape(topEnd = metrics.dp(spec.radius)))
    }
}

/**
 * The items sit in a SpaceBetween column: the clock goes at the top, the buttons spread out below
 * it, and the card-view button, when present, ends at the bottom.
 */
@Composable
private fun ColumnScope.RailItems(glass: Boolean) {
    val m = LocalMetrics.current
    val sp = m.spec
    val accentC = LocalAccent.current
    val st = LauncherModel.status

    // Plain clock text when the rail shows the clock without the AM/PM pill.
    if (sp.clockInRail && !sp.clockRailAmPm) {
        Txt(st.time, sp.f1, color = Pal.RAIL, weight = FontWeight.SemiBold, tight = true)
    }
    // This is checked without clockInRail, so the time-and-pill version shows whenever
    // clockRailAmPm is set. The plain branch above requires it false, so the two never both draw.
    if (sp.clockRailAmPm) {
        Column(
            verticalArrangement = Arrangement.spacedBy(m.dp(sp.clockGap)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Txt(st.time, sp.f1, color = Pal.RAIL, weight = FontWeight.SemiBold, tight = true)
            // The pill's corner radius equals its height, giving fully round ends, and the border
            // uses the accent colour.
            Box(
                modifier = Modifier
                    .height(m.dp(sp.amPmPillH))
                    .border(m.dp(sp.amPmPillBorder), accentC, RoundedCornerShape(m.dp(sp.amPmPillH)))
                    .padding(horizontal = m.dp(sp.amPmPillPadH)),
                contentAlignment = Alignment.Center,
            ) {
                Txt(
                    if (st.pm) "PM" else "AM", sp.railAmPmFs,
                    modifier = Modifier.wrapContentHeight(unbounded = true),
                    color = accentC, weight = FontWeight.Bold, tight = true,
                )
            }
        }
    }

    // Stacked clock: hours and minutes in separate boxes with a separator between them.
    if (sp.clockStacked) {
        // limit = 2 splits at the first colon only, so "9:41" gives ["9", "41"]. A time with no
        // colon gives one part, and the minutes box then shows an empty string.
        val parts = st.time.split(":", limit = 2)
        Column(
            modifier = Modifier.height(m.dp(sp.clockH)),
            verticalArrangement = Arrangement.spacedBy(m.dp(sp.clockGap)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.height(m.dp(sp.clockHr)), contentAlignment = Alignment.Center) {
                Txt(parts[0], sp.clockHr, modifier = Modifier.wrapContentHeight(unbounded = true),
                    color = Pal.RAIL, weight = FontWeight.SemiBold, tight = true)
            }
            // Without AM/PM, a single accent bar separates hours from minutes. With AM/PM, the
            // separator becomes bar, label, bar.
            if (!sp.clockAmPm) {
                Box(
                    modifier = Modifier.width(m.dp(sp.sepW)).height(m.dp(sp.sepH))
                        .clip(RoundedCornerShape(m.dp(sp.sepH))).background(accentC),
                )
            } else {
                // Built as lambdas because sep is drawn twice, and all three pieces go either into
                // a row or a column below.
                val sep: @Composable () -> Unit = {
                    Box(
                        modifier = Modifier
                            .rotate(sp.amPmSepRot)
                            .width(m.dp(sp.amPmSepW)).height(m.dp(sp.amPmSepH))
                            .clip(RoundedCornerShape(m.dp(sp.amPmSepH))).background(accentC),
                    )
                }
                val ap: @Composable () -> Unit = {
                    Box(
                        modifier = Modifier.rotate(sp.amPmAmRot),
                        contentAlignment = Alignment.Center,
                    ) {
                        Txt(
                            text = if (st.pm) "PM" else "AM", sizePx = sp.amPmFs,
                            modifier = Modifier.wrapContentHeight(unbounded = true),
                            color = accentC, weight = FontWeight.Bold, tight = true,
                        )
                    }
                }
                // Inline keeps the AM/PM group strictly LTR; otherwise the parts are stacked in a column.
                if (sp.amPmInline) {
                    Ltr {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            sep()
                            Spacer(Modifier.width(m.dp(4f)))
                            ap()
                            Spacer(Modifier.width(m.dp(4f)))
                            sep()
                        }
                    }
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(m.dp(sp.clockGap)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { sep(); ap(); sep() }
                }
            }
            // Minutes use SEC2 while hours use RAIL, so the two halves are drawn in different
            // tones.
            Box(modifier = Modifier.height(m.dp(sp.clockHr)), contentAlignment = Alignment.Center) {
                Txt(if (parts.size > 1) parts[1] else "", sp.clockHr,
                    modifier = Modifier.wrapContentHeight(unbounded = true),
                    color = Pal.SEC2, weight = FontWeight.SemiBold, tight = true)
            }
        }
    }

    // The button order is fixed; in the SpaceBetween column they share out the height the clock
    // leaves.
    RailBackButton()
    RailLogoButton(glass)
    RailGearButton()

    // Card view button, when the spec places it in the rail.
    if (sp.cardViewInRail) CardViewButton(sp.rb, sp.ric, Color.Transparent, Pal.SEC2)
}

/**
 * Direction angle for the glass rail's diagonal gradient. glassRail turns it into the unit vector
 * (sin, -cos), about (0.17, 0.98) for 170, which points mostly down and slightly right.
 */
private val RAIL_ASCEND_POLAR_DEG = 170.0

/**
 * Separator bar: its width comes from amPmSepW, but its height and corner radius come from sepH,
 * so the ends are fully rounded.
 */
@Composable
private fun railSeparator(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    color: Color,
) {
    Box(
        modifier = Modifier.width(metrics.dp(spec.amPmSepW)).height(metrics.dp(spec.sepH)).clip(RoundedCornerShape(metrics.dp(spec.sepH))).background(color),
    )
}

/**
 * AM/PM label in a box as tall as the font size. The text measures with unbounded height and is
 * centred, so it may extend past the box instead of being squeezed.
 */
@Composable
private fun railAmPmLabel(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    info: StatusInfo,
    color: Color,
) {
    Box(
        modifier = Modifier.height(metrics.dp(spec.amPmFs)),
        contentAlignment = Alignment.Center,
    ) {
        Txt(
            text = if (info.pm) "PM" else "AM",
            sizePx = spec.amPmFs,
            modifier = Modifier.wrapContentHeight(align = Alignment.CenterVertically, unbounded = true),
            color = color,
            weight = FontWeight.Bold,
            tight = true,
        )
    }
}

/**
 * Draws timeItem twice with separatorItem between them, spaced by clockGap; the same slot lambda
 * is invoked for both sides.
 */
@Composable
private fun railClockRow(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    timeItem: @Composable () -> Unit,
    separatorItem: @Composable () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.clockGap)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        timeItem()
        separatorItem()
        timeItem()
    }
}

// Glass sheen: a diagonal gradient over the whole area plus a highlight on the trailing edge.
private fun Modifier.glassRail(scale: Float): Modifier =
    drawBehind {
        // ext is the rectangle's length projected onto the gradient direction. Start and end sit
        // half of it either side of the centre, so the 0 and 1 stops fall on opposite corners. For
        // a 100x600 rail, ext ≈ 17 + 591 = 608, start ≈ (-2.8, 0.6) and end ≈ (102.8, 599.4).
        val w = size.width
        val h = size.height
        val rad = Math.toRadians(RAIL_ASCEND_POLAR_DEG)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        val ext = abs(w * dx) + abs(h * dy)
        val cx = w / 2f
        val cy = h / 2f
        val half = ext / 2f
        drawRect(
            brush =
                Brush.linearGradient(
                    0f to Color.White.copy(alpha = 0.18f),
                    0.28f to Color.White.copy(alpha = 0.06f),
                    0.72f to Color.White.copy(alpha = 0.03f),
                    1f to Color.White.copy(alpha = 0.1f),
                    start =
                        Offset(
                            x = cx - dx * half,
                            y = cy - dy * half,
                        ),
                    end =
                        Offset(
                            x = cx + dx * half,
                            y = cy + dy * half,
                        ),
                ),
        )
        // The shade and the 1.5-unit highlight hug the trailing edge: the right edge in LTR, the
        // left edge in RTL. The shade fades inward from that edge.
        val isRtl = layoutDirection == LayoutDirection.Rtl
        // Widths are given in dp and multiplied by scale to get pixels.
        val shadeW = 8f * scale
        val hlW = 1.5f * scale
        drawRect(
            brush =
                Brush.horizontalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0f)),
                    startX = if (isRtl) 0f else w,
                    endX = if (isRtl) shadeW else w - shadeW,
                ),
            topLeft = Offset(if (isRtl) 0f else w - shadeW, 0f),
            size = Size(shadeW, h),
        )
        drawRect(
            color = Color.White.copy(alpha = 0.5f),
            topLeft = Offset(if (isRtl) 0f else w - hlW, 0f),
            size = Size(hlW, h),
        )
    }

// Glass sheen: a vertical gradient over the whole area plus a highlight along the top edge.
private fun Modifier.glassBottom(scale: Float): Modifier =
    drawBehind {
        // Uses the same stops as the rail sheen, but vertical over the full height. An inner shade
        // of 8·scale px fades down from the top, and a 1.5·scale px line highlights the top edge.
        // Layout direction is ignored.
        val w = size.width
        drawRect(
            brush =
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.18f),
                    0.3f to Color.White.copy(alpha = 0.06f),
                    0.7f to Color.White.copy(alpha = 0.03f),
                    1f to Color.White.copy(alpha = 0.1f),
                ),
        )
        val innerH = 8f * scale
        drawRect(
            brush =
                Brush.verticalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0f)),
                    startY = 0f,
                    endY = innerH,
                ),
            size = Size(w, innerH),
        )
        drawRect(
            color = Color.White.copy(alpha = 0.5f),
            topLeft = Offset(0f, 0f),
            size = Size(w, 1.5f * scale),
        )
    }

/**
 * The round navigator lens: an accent radial gradient with a white crescent rim along its top edge,
 * dimmed while pressed. Tapping it opens the navigator.
 */
@Composable
private fun NavLens(modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val accent = LocalAccent.current
    // Three tints of the accent for the lens gradient: a near-white highlight, a light middle tone
    // and a darker edge, each slightly translucent.
    val hi = lerp(accent, Color.White, 0.8f).copy(alpha = 0.95f)
    val mid = lerp(accent, Color.White, 0.15f).copy(alpha = 0.88f)
    val lo = lerp(accent, Color.Black, 0.2f).copy(alpha = 0.92f)
    Pressable(
        modifier = modifier
            .size(metrics.dp(spec.rb))
            .clip(CircleShape)
            .drawBehind {
                // The gradient centre sits up and to the left, at (32%, 24%). Its radius slightly
                // exceeds the width, so the far edge reaches the lo tone.
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to hi, 0.38f to mid, 1f to lo,
                        center = Offset(size.width * 0.32f, size.height * 0.24f),
                        radius = size.width * 1.02f,
                    ),
                )
                // Rim: the full oval minus the same oval shifted down, leaving a thin top crescent.
                val shift = spec.t * 2f / 96f
                val outer = Path().apply { addOval(Rect(0f, 0f, size.width, size.height)) }
                val inner = Path().apply { addOval(Rect(0f, shift, size.width, size.height + shift)) }
                drawPath(
                    Path.combine(PathOperation.Difference, outer, inner),
                    Color.White.copy(alpha = 0.7f),
                )
            },
        contentDescription = stringResource(R.string.l_navigation),
        shape = CircleShape,
        onClick = { LauncherActions.openNavigator() },
    ) { pressed ->
        if (pressed) {
            Box(Modifier.matchParentSize().background(Color(0x33000000)))
        }
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            SvgIcon(
                Ico.NAV,
                (spec.rb * 0.52f).roundToInt(),
                Color(0xFF2A1E02),
                Modifier.graphicsLayer {
                    // Moves the icon left and down by NAV_MASS_SHIFT of its own size at draw time,
                    // without changing the space it occupies.
                    translationX = -size.width * NAV_MASS_SHIFT
                    translationY = size.height * NAV_MASS_SHIFT
                },
            )
        }
    }
}

/** Back button on the rail: steps back through the embedded view, enabled while back navigation is possible for the current area. */
@Composable
private fun RailBackButton() {
    val spec = LocalMetrics.current.spec
    // Recomputed on each recomposition from the current area. When false, the button is disabled
    // and the icon drops to 40% alpha.
    val enabled = BackNav.enabled(LauncherModel.area)
    // The press animation's scale is read inside graphicsLayer, so its changes redo only the
    // icon's drawing, not layout.
    val anim = rememberPressAnim(600)
    RoundButton(
        spec.rb,
        stringResource(R.string.l_back),
        { LauncherActions.embeddedBack() },
        enabled = enabled,
        onPress = anim::play,
    ) {
        SvgIcon(
            Ico.BACK,
            (spec.rb * 0.52f).roundToInt(),
            if (enabled) Color.White else Color.White.copy(alpha = 0.4f),
            Modifier.align(Alignment.Center).graphicsLayer {
                scaleX = anim.scale
                scaleY = anim.scale
            },
        )
    }
}

// Content of the rail back button: the back icon, tinted with the rail colour when glass is on.
@Composable
private fun BoxScope.RailBackButtonContent(spec: LauncherSpec, glass: Boolean, anim: PressAnim) =
    BackIcon(spec.backIc, if (glass) Pal.RAIL else LocalPalette.current.backOff) { anim.progress }

/**
 * Logo button. A tap calls LauncherActions.logo(), and the label reads All apps on the home area
 * and Home elsewhere. A long press of PressLogic.LONG_HU_EXIT_MS asks BridgeService for the head
 * unit's desktop.
 */
@Composable
private fun RailLogoButton(glass: Boolean = false) {
    val spec = LocalMetrics.current.spec
    val accent = LocalAccent.current
    // Uses the same 1000 as longMs below; change both together.
    val anim = rememberPressAnim(1000)
    val onHome = LauncherModel.area == Area.Home
    val ctx = LocalContext.current
    // Both callbacks are remembered, so the button gets the same lambda instances across
    // recompositions; the long-press one is rebuilt only when the context changes.
    RoundButton(spec.rb,
        stringResource(if (onHome) R.string.l_all_apps else R.string.l_home),
        remember { { LauncherActions.logo() } },
        onLong = remember(ctx) { { BridgeService.requestHuDesktop(ctx) } },
        longMs = PressLogic.LONG_HU_EXIT_MS,
        onPress = anim::play) {
        Box(Modifier.matchParentSize()
            .then(if (glass) Modifier else Modifier.drawBehind {
                // Drawn only without glass. The glow reaches zero alpha at 70% of its radius: for
                // a 100 px button the radius is 70.71 px, so it is fully transparent beyond about
                // 49.5 px from the centre.
                drawCircle(Brush.radialGradient(
                0f to accent.copy(alpha = .60f), .4f to accent.copy(alpha = .25f),
                .7f to accent.copy(alpha = 0f),
                center = center, radius = .7071f * size.minDimension))
            }),
            contentAlignment = Alignment.Center) {
            LogoIcon(spec.logoIn, Pal.RAIL) { anim.progress }
        }
    }
}

@Composable
private fun RailGearButton() {
    val spec = LocalMetrics.current.spec
    val accent = LocalAccent.current
    val anim = rememberPressAnim(900)
    // On the settings area, the button gets a 32%-alpha accent background and the icon switches
    // from SEC2 to RAIL.
    val onSettings = LauncherModel.area == Area.Settings
    RoundButton(
        sizePx = spec.rb,
        contentDescription = stringResource(R.string.l_settings),
        onClick = { LauncherActions.openSettings() },
        background = if (onSettings) accent.copy(alpha = 0.32f) else Color.Transparent,
        onPress = anim::play,
    ) {
        GearIcon(
            sizePx = spec.ric,
            color = if (onSettings) Pal.RAIL else Pal.SEC2,
            progress = { anim.progress },
        )
    }
}

/**
 * Solid accent block that opens the navigator. Its icon colour is derived from the accent by
 * Pal.onAccent, and the caller supplies the size and shape.
 */
@Composable
private fun NavBlock(modifier: Modifier, shape: Shape) {
    val spec = LocalMetrics.current.spec
    val accent = LocalAccent.current
    Pressable(
        modifier = modifier.clip(shape).background(accent),
        contentDescription = stringResource(R.string.l_navigation),
        shape = shape,
        onClick = { LauncherActions.openNavigator() },
    ) { pressed ->
        // Darken the block while it is held down
        if (pressed) Box(Modifier.matchParentSize().background(Color(0x33000000)))
        Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            SvgIcon(Ico.NAV, spec.icBig, Pal.onAccent(accent))
        }
    }
}

/**
 * Нижняя панель.
 *
 * Вариант glass=true: стеклянная полоса на всю ширину (glassBottom), кнопки
 *  разнесены по краям, тонкий градиентный разделитель и NavLens.
 *
 * Вариант glass=false: блок кнопок со скруглёнными верхними углами на фоне
 *  SURFACE и NavBlock справа с той же формой.
 */
@Composable
private fun BottomRail(glass: Boolean) {
    val m = LocalMetrics.current
    val s = m.spec

    if (glass) {
        // Glass variant: one sheen row with g side padding. SpaceBetween puts the back button at
        // the start edge and NavLens at the end, with the rest spread between them.
        Row(
            Modifier.fillMaxWidth().height(m.dp(s.bottomRailH))
                .glassBottom(s.t / 96f).padding(horizontal = m.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            RailBackButton()                                                  // div#back
            RailLogoButton(glass = true)                                       // img.rail__brand
            RailGearButton()                                                  // #set
            CardViewButton(s.rb, s.ric, Color.Transparent, Pal.SEC2)         // div#book → #lib
            VolumeGroup()
            // Vertical divider before the lens: max(1, t/96) wide and three quarters of the button
            // size tall, both using integer division.
            Box(
                Modifier.width(m.dp(maxOf(1, s.t / 96)))
                    .height(m.dp(s.rb * 3 / 4))
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.White.copy(0.4f), Color.Transparent),
                        ),
                    ),
            )
            NavLens(Modifier)
        }
    } else {
        val shape = RoundedCornerShape(topStart = m.dp(s.radius), topEnd = m.dp(s.radius))
        // Solid variant: the button group and NavBlock share one top-rounded shape and the full
        // bottomRailH, separated by g. NavBlock is as wide as the side rail.
        Row(
            Modifier.fillMaxWidth().height(m.dp(s.bottomRailH))
                .padding(horizontal = m.dp(s.g)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                Modifier.weight(1f).fillMaxHeight()
                    .clip(shape)
                    .background(Pal.SURFACE),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround,
            ) {
                RailBackButton()   // div#back
                RailLogoButton()   // div.rail__brand
                RailGearButton()  // #set
                CardViewButton(s.rb, s.ric, Color.Transparent, Pal.SEC2)
                VolumeGroup()
            }
            NavBlock(Modifier.width(m.dp(s.rail)).fillMaxHeight(), shape)
        }
    }
}

/**
 * Pill holding two volume buttons; RoundedCornerShape(50) means 50 percent, so the ends are half
 * circles. Each tap asks LauncherActions for one step down or up. The icon size truncates, e.g.
 * volBtn 50 gives 22.
 */
@Composable private fun VolumeGroup() {
    val m = LocalMetrics.current; val s = m.spec
    Row(Modifier.clip(RoundedCornerShape(50)).background(Pal.SURFACE_HI).padding(horizontal = m.dp(s.b4)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(s.b4)), verticalAlignment = Alignment.CenterVertically,) {
        RoundButton(
            s.volBtn,
            stringResource(R.string.l_volume_down),
            { LauncherActions.adjustVolume(-1) }
        ) { SvgIcon(Ico.VOLUME_DOWN, (s.volBtn*0.45f).toInt(), Pal.RAIL) }
        RoundButton(
            s.volBtn,
            stringResource(R.string.l_volume_up),
            { LauncherActions.adjustVolume(1) }
        ) { SvgIcon(Ico.VOLUME_UP, (s.volBtn*0.45f).toInt(), Pal.RAIL) }
    }
}

// Card view button: cycles the card view; its layers icon animates on press.
@Composable fun CardViewButton(sizePx: Int, iconPx: Int, background: Color, color: Color, modifier: Modifier = Modifier) {
    // Shared by the side rail (when cardViewInRail) and both bottom rails. The press pulse drives
    // LayersIcon through its progress lambda.
    val pulse = rememberPressAnim(700)
    RoundButton(sizePx, stringResource(R.string.l_card_view), { LauncherActions.cycleCardView() },
        modifier, background = background, onPress = pulse::play) { LayersIcon(iconPx, color) { pulse.progress } }
}

/**
 * Top status row shared by screens. In hidden mode it marks statusSlot, clears statusBottom, shows
 * only the optional title and returns. In normal mode it paints the bar band and publishes its
 * bottom edge as model.statusBottom. It also publishes the horizontal window ranges of its clock,
 * title and icons as model.statusBusyX.
 */
@Composable fun StatusBar(title: String? = null, showNet: Boolean = true) {
    val m = LocalMetrics.current
    val sp = m.spec
    val st = LauncherModel.status
    val model = LauncherModel
    val barTint = LocalPalette.current.bar
    val hideSB = model.hideStatusBar
    if (hideSB) {
        // Keyed on Unit, so it runs when this branch enters composition. Toggling hideStatusBar
        // switches to the other branch, which disposes this effect and clears statusBottom.
        DisposableEffect(Unit) {
            model.statusBottom = null
            model.statusSlot = true
            onDispose { model.statusBottom = null }
        }
        if (title != null) Row(
            Modifier.fillMaxWidth().height(m.dp(sp.statusH)), verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(title, sp.statusFs, Modifier.weight(1f), Pal.TEXT, FontWeight.SemiBold)
        }
        return
    }
    // Normal mode only clears statusBottom on leaving; the layout callback on the row keeps it
    // current while the bar is shown.
    DisposableEffect(Unit) {
        onDispose { model.statusBottom = null }
    }
    // When true, no band is painted and the row is drawn at 70% alpha.
    val homeGlass = homeGlassStyle
    // reports the horizontal window range a child occupies
    fun Modifier.busy(report: (ClosedFloatingPointRange<Float>) -> Unit): Modifier = onGloballyPositioned { c ->
        val left = c.positionInWindow().x
        report(left..left + c.size.width)
    }
    // the time, title and icons each report their horizontal range; together
    // they make up model.statusBusyX
    var timeX by remember { mutableStateOf<ClosedFloatingPointRange<Float>?>(null) }  // clock
    var iconsX by remember { mutableStateOf<ClosedFloatingPointRange<Float>?>(null) } // status icons (right)
    var titleX by remember { mutableStateOf<ClosedFloatingPointRange<Float>?>(null) } // title (left)
    // Reruns whenever any range changes. listOfNotNull drops parts not yet laid out or not shown,
    // so with no title the list holds only the clock and icon ranges.
    LaunchedEffect(timeX, iconsX, titleX) {
        model.statusBusyX = listOfNotNull(
            timeX,
            titleX,
            iconsX)
    }
    // the bar is painted behind the row, stretched over the side padding and
    // up by g8; the frosted home style paints no bar.
    Row(
        Modifier.fillMaxWidth().height(m.dp(sp.statusH))
            .onGloballyPositioned { c -> model.statusBottom = c.positionInWindow().y + c.size.height + sp.g }
            .drawBehind {
                // The band extends past the row into the side padding: g on the start side and
                // padEnd on the end side, swapped under RTL. It starts g8 above the row and is
                // statusBandH tall.
                val rtl = layoutDirection == LayoutDirection.Rtl
                val padLeft = if (rtl) sp.padEnd else sp.g
                val padRight = if (rtl) sp.g else sp.padEnd
                if (!homeGlass) {
                    drawRect(barTint,
                        topLeft = Offset(-padLeft.toFloat(), -sp.g8.toFloat()),
                        size = Size(size.width + padLeft + padRight,
                            sp.statusBandH.toFloat()))
                }
            }
            .offset(y = -m.dp(sp.g8 / 4))
            // frosted: the row itself is drawn translucent.
            .then(if (homeGlass) Modifier
                    .graphicsLayer { alpha = 0.7f } else Modifier),
        horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g), Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (sp.clockInStatus) {
            // In 12-hour mode the time is forced LTR and given extra end padding. In either mode
            // its window range is reported as timeX.
            if (sp.twelveHour) Ltr {
                Txt(st.time, sp.statusFs,
                    Modifier.busy { timeX = it }.padding(end = m.dp(sp.g)),
                    Pal.TEXT, FontWeight.SemiBold, mono = true)
            } else {
                Txt(st.time, sp.statusFs,
                    Modifier.busy { timeX = it },
                    Pal.TEXT, FontWeight.SemiBold, mono = true)
            }
            // no title → push the status icons to the right edge.
            if (title == null) Spacer(Modifier.weight(1f))
        }
        if (title != null) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                Txt(title, sp.statusFs,
                    Modifier.busy { titleX = it },
                    Pal.TEXT, FontWeight.SemiBold)
            }
        }
        // Icons are always laid out LTR, even under an RTL UI, and report their range as iconsX.
        Ltr { StatusIcons(st, showNet, model.showBattery, Modifier.busy { iconsX = it }) }
    }
}

// Row of status icons in the top bar: date, Bluetooth, Wi-Fi, optional signal, volume and optional battery.
@Composable
private fun StatusIcons(info: StatusInfo, showNet: Boolean, showBattery: Boolean, modifier: Modifier = Modifier) {
    val d = LocalMetrics.current
    val spec = d.spec
    // Bluetooth and Wi-Fi stay visible at 30% alpha when off. The signal group is dropped when its
    // value is negative or showNet is false, and the battery group when its value is negative or
    // showBattery is false.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(d.dp(spec.g)), verticalAlignment = Alignment.CenterVertically) {
        Txt(info.date, sizePx=spec.statusFs, color=Pal.SEC2)
        SvgIcon(Ico.BT, spec.statusFs, color=if(info.bluetooth) Pal.SEC2 else Pal.SEC2.copy(0.3f))
        SvgIcon(Ico.WIFI, spec.statusFs, color=if(info.wifi) Pal.SEC2 else Pal.SEC2.copy(0.3f))
        if (showNet && info.signal >= 0) Row(horizontalArrangement=Arrangement.spacedBy(d.dp(spec.g4)), verticalAlignment=Alignment.CenterVertically) {
            // VIco.signal maps the signal level to an icon, followed by the network text.
            VectorIcon(VIco.signal(info.signal), 24f, sizePx=spec.statusFs, color=Pal.SEC2)
            Txt(info.net, sizePx=spec.statusFs, color=Pal.SEC2)
        }
        Row(horizontalArrangement=Arrangement.spacedBy(d.dp(spec.g4)), verticalAlignment=Alignment.CenterVertically) {
            SvgIcon(Ico.VOLUME, spec.statusFs, color=Pal.SEC2)
            Txt("${info.volume}", sizePx=spec.statusFs, color=Pal.SEC2)
        }
        if (showBattery && info.battery >= 0) Row(horizontalArrangement=Arrangement.spacedBy(d.dp(spec.g4)), verticalAlignment=Alignment.CenterVertically) {
            BatteryBadge(info.battery, spec.statusFs, Pal.SEC2)
            // The bolt appears only while charging, beside the percentage badge.
            if (info.charging) VectorIcon(VIco.BOLT, 24f, sizePx=spec.statusFs, color=Pal.SEC2)
        }
    }
}

/**
 * Battery outline twice as wide as fs, with the percentage inside. padR = max(2, fs/9) is reserved
 * at the end for the terminal; fs = 18 gives padR 2, so the text centres in the remaining 34 of 36
 * units.
 */
@Composable private fun BatteryBadge(percent: Int, fs: Int, color: Color) {
    val m = LocalMetrics.current
    val padR = maxOf(2, fs / 9); val w = m.dp(fs * 2); val h = m.dp(fs)
    Box(Modifier.width(w).height(h).drawBehind {
        // Outlined battery body plus a filled terminal nub on the right
        val stroke = maxOf(1.5f, size.height / 11f); val tipW = padR*size.width/(fs*2)
        // tipW rescales padR to the drawn pixel width, and the body fills what is left after the
        // nub and one stroke. For example, width 72 px, height 36 px and fs 18 give tipW 4 px and
        // stroke 36/11 ≈ 3.27, so bodyW ≈ 64.7 px.
        val bodyW = size.width - tipW - stroke
        drawRoundRect(color, Offset(stroke/2f, stroke/2f), Size(bodyW-stroke/2f, size.height-stroke), CornerRadius(size.height*0.25f), style=Stroke(stroke))
        // The nub is 36% of the height, centred vertically, and starts at the outer edge of the
        // body's stroke.
        val tH = size.height*0.36f; val tTop = (size.height-tH)/2f
        drawRoundRect(color, Offset(bodyW+stroke*0.5f, tTop), Size(tipW, tH), CornerRadius(tipW/2f))
    }.padding(end=m.dp(padR)), Alignment.Center) {
        // Percentage text at 68% of fs, truncated; fs 18 gives 12.
        Txt(percent.toString(), (fs*0.68f).toInt(), Modifier, color, FontWeight.SemiBold)
    }
}
