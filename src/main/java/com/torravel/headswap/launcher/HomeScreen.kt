/*
 * Draws the launcher home screen in landscape and portrait, along with the quick-app row, the apps
 * grid and the app and add tiles they hold. Content comes from LauncherModel: layout, tiles,
 * mapLeft and the visible apps. Sizes are spec values from LocalMetrics, converted with m.dp.
 * While being laid out, the big and small tiles write their root-relative bounds back to
 * LauncherModel. quickSlots turns the app list into App, Plus and Empty slots, which QuickAppsRow
 * and AppsGrid both draw. rememberAppIcon supplies each icon from the model's cache first, then
 * from an IO-thread load.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.torravel.headswap.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clips to the given shape, or to rounded corners of sp.radius when the shape is null, before
 * painting the background, so the fill follows the corners; content is aligned to the top start.
 */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    background: Color = Pal.SURFACE,
    shape: Shape? = null,
    content: @Composable BoxScope.() -> Unit
) {
    val m = LocalMetrics.current
    val sp = m.spec
    Box(
        modifier
            .clip(shape ?: RoundedCornerShape(m.dp(sp.radius)))
            .background(background),
        Alignment.TopStart,
        content = content
    )
}

/**
 * Portrait is handed off entirely to PortraitHome. Landscape stacks the status bar above a card
 * row whose contents depend on layout.two, plus a bottom row only when the layout is single-card
 * and sp.strip is false.
 */
@Composable
fun HomeScreen() {
    val m = LocalMetrics.current
    val sp = m.spec
    val model = LauncherModel

    if (sp.portrait) {
        PortraitHome()
        return
    }

    val layout = model.homeLayout
    val tiles = model.tiles
    val rtl = localeRtl()

    // Bottom padding is 0 only for a single-card layout without the strip, so the bottom
    // apps/phone row can reach the bottom edge.
    Column(
        Modifier
            .fillMaxSize()
            .padding(
                start = m.dp(sp.g),
                top = m.dp(sp.g8),
                end = m.dp(sp.m),
                bottom = m.dp(if (sp.strip || layout.two) sp.m else 0)
            ),
        Arrangement.Top,
        Alignment.Start
    ) {
        StatusBar()
        // The gap below the status bar is added only when model.hideStatusBar is false.
        if (!model.hideStatusBar) Spacer(Modifier.height(m.dp(sp.statusGap)))

        // Both branches share this big-tile lambda, so model.bigTileRect is updated whichever
        // layout is shown; it takes the leftover width through weight(1f).
        val tilesWithRect: @Composable RowScope.() -> Unit = {
            TileCard(
                tiles.big,
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onGloballyPositioned { model.bigTileRect = it.boundsInRoot() }
            )
        }

        if (layout.two) {
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                Arrangement.spacedBy(m.dp(sp.g)),
                Alignment.Top
            ) {
                val small: @Composable RowScope.() -> Unit = {
                    TileCard(
                        tiles.small,
                        Modifier
                            .width(m.dp(sp.tileSmall))
                            .fillMaxHeight()
                            .onGloballyPositioned { model.smallTileRect = it.boundsInRoot() },
                        true
                    )
                }
                // The order is reversed when (layout == WIDE_LEFT) equals rtl. For example,
                // WIDE_LEFT with rtl false keeps big then small, while WIDE_RIGHT with rtl false
                // gives small then big; rtl true inverts both cases.
                val list = listOf<@Composable RowScope.() -> Unit>(tilesWithRect, small)
                (if ((layout == HomeLayout.WIDE_LEFT) == rtl) list.asReversed() else list).forEach { it() }
            }
        } else {
            // flip is true when exactly one of mapLeft and rtl is true. With mapLeft false and rtl
            // false, the order is music, tile, weather; with mapLeft true it is weather, tile,
            // music. The bottom row uses the same flip.
            val flip = model.mapLeft != rtl
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                Arrangement.spacedBy(m.dp(sp.g)),
                Alignment.Top
            ) {
                val music: @Composable RowScope.() -> Unit = {
                    MusicCard(Modifier.width(m.dp(sp.music)).fillMaxHeight())
                }
                val centre: @Composable RowScope.() -> Unit = tilesWithRect
                val weather: @Composable RowScope.() -> Unit = { WeatherWidget() }
                // The weather widget is added only with the strip. Without the strip, the bottom
                // row appears instead, so only one of the two is ever shown.
                val list = buildList<@Composable RowScope.() -> Unit> {
                    add(music)
                    add(centre)
                    if (sp.strip) add(weather)
                }
                (if (flip) list.asReversed() else list).forEach { it() }
            }

            if (!sp.strip) {
                Spacer(Modifier.height(m.dp(sp.g)))
                val r = m.dp(sp.radius)
                // Only the top corners are rounded; the row sits on the bottom edge
                val shape = RoundedCornerShape(topStart = r, topEnd = r)
                Row(
                    Modifier
                        .height(m.dp(sp.bottomH))
                        .fillMaxWidth(),
                    Arrangement.spacedBy(m.dp(sp.g)),
                    Alignment.Top
                ) {
                    // The quick-apps card takes the remaining width through weight(1f); the phone
                    // card keeps the fixed width sp.phone.
                    val apps: @Composable RowScope.() -> Unit =
                        { QuickAppsCard(Modifier.weight(1f).fillMaxHeight(), shape) }
                    val phone: @Composable RowScope.() -> Unit =
                        {
                            PhoneCard(
                                Modifier
                                    .width(m.dp(sp.phone))
                                    .fillMaxHeight(),
                                shape
                            )
                        }
                    // This reuses the top row's flip so both rows mirror together.
                    val list = listOf<@Composable RowScope.() -> Unit>(apps, phone)
                    (if (flip) list.asReversed() else list).forEach { it() }
                }
            }
        }
    }
}

/**
 * Stacks everything vertically. The music card goes above the big tile when mapLeft is true and
 * below it otherwise. During an ongoing call, the call bar replaces the quick-apps and phone row.
 */
@Composable
private fun PortraitHome() {
    val m = LocalMetrics.current
    val sp = m.spec
    val model = LauncherModel
    val shape = RoundedCornerShape(m.dp(sp.radius))
    Column(
        Modifier
            .fillMaxSize()
            .padding(
                start = m.dp(sp.g),
                top = m.dp(sp.g8),
                end = m.dp(sp.padEnd),
                bottom = m.dp(sp.padBottom)
            ),
        Arrangement.Top,
        Alignment.Start
    ) {
        StatusBar()
        if (!model.hideStatusBar) Spacer(Modifier.height(m.dp(sp.statusGap)))

        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            Arrangement.spacedBy(m.dp(sp.g)),
            Alignment.Start
        ) {
            // Defined as a lambda so exactly one of the two mapLeft checks below places it.
            val musicCard: @Composable () -> Unit =
                { MusicCard(Modifier.fillMaxWidth().height(m.dp(sp.musicH))) }
            if (model.mapLeft) musicCard()
            // weight(1f) lets the big tile take whatever height the music card and bottom row
            // leave.
            TileCard(
                model.tiles.big,
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onGloballyPositioned { model.bigTileRect = it.boundsInRoot() })
            if (!model.mapLeft) musicCard()

            // currentPhoneModel() is read during composition, so the bottom row swaps between the
            // call bar and the apps/phone row as the call state changes.
            if (currentPhoneModel().ongoing) {
                PortraitCallBar(Modifier.fillMaxWidth().height(m.dp(sp.bottomRowH)))
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(m.dp(sp.bottomRowH)),
                    Arrangement.spacedBy(m.dp(sp.g)),
                    Alignment.Top
                ) {
                    QuickAppsCard(Modifier.weight(1f).fillMaxHeight(), shape)
                    PhoneCard(
                        Modifier
                            .width(m.dp(sp.phone))
                            .fillMaxHeight(),
                        shape
                    )
                }
            }
        }
    }
}

// n app slots plus one more: apps first, then the add tile, then empty padding
fun quickSlots(apps: List<AppRef>, n: Int): List<QuickSlot> {
    // The result always has exactly count entries, whatever AppList.quick returns. Example: n = 4
    // gives count 5. If two apps come back, the slots are App, App, Plus, Empty, Empty. If five
    // come back, all five are App and Plus never appears, because index 5 is outside the list.
    val count = n + 1
    val list = AppList.quick(apps, count)
    return List(count) { i ->
        when (i) {
            in list.indices -> QuickSlot.App(list[i])
            list.size -> QuickSlot.Plus
            else -> QuickSlot.Empty
        }
    }
}

@Composable
private fun QuickAppsCard(modifier: Modifier, shape: Shape) {
    val m = LocalMetrics.current
    val sp = m.spec
    // In glass style, the homeGlass modifier is layered on the row, and the row is told to draw
    // its add tile in GLASS style.
    val glassy = homeGlassStyle
    CardBox(modifier, homeCardBg(), shape) {
        QuickAppsRow(
            Modifier
                .fillMaxSize()
                .then(if (glassy) Modifier.homeGlass(shape, sp.t / 96f) else Modifier),
            glassy
        )
    }
}

@Composable
private fun QuickAppsRow(modifier: Modifier, glass: Boolean) {
    val m = LocalMetrics.current
    val sp = m.spec
    // This yields sp.quickApps + 1 slots.
    val slots = quickSlots(LauncherModel.visibleApps, sp.quickApps)
    Row(
        modifier.padding(horizontal = m.dp(sp.g), vertical = m.dp(if (sp.portrait) 0 else sp.g8)),
        Arrangement.spacedBy(m.dp(sp.g4)),
        Alignment.CenterVertically
    ) {
        // Every slot gets an equal weight(1f) share of the width, so Empty slots keep their share
        // as blank space and the visible tiles do not stretch.
        slots.forEach { s ->
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(), Alignment.Center
            ) {
                when (s) {
                    is QuickSlot.App -> AppTile(
                        s.ref,
                        labelled = false,
                        onLong = { LauncherModel.confirmRemove = s.ref })

                    QuickSlot.Plus -> PlusTile(
                        labelled = false,
                        style = if (glass) RailStyle.GLASS else RailStyle.SOLID
                    )

                    QuickSlot.Empty -> {}
                }
            }
        }
    }
}

/**
 * Passing columns * rows - 1 makes quickSlots return exactly columns * rows slots. For a 4 x 2
 * grid, n is 7 and there are 8 slots. Slot r * columns + c is filled row by row, and SpaceBetween
 * spreads the rows over the full height.
 */
@Composable
internal fun AppsGrid(columns: Int, rows: Int) {
    val m = LocalMetrics.current
    val sp = m.spec
    val slots = quickSlots(LauncherModel.visibleApps, columns * rows - 1)
    Column(
        Modifier
            .fillMaxHeight()
            .padding(m.dp(sp.g)),
        Arrangement.SpaceBetween,
        Alignment.Start
    ) {
        repeat(rows) { r ->
            Row(Modifier, Arrangement.spacedBy(m.dp(sp.g)), Alignment.Top) {
                repeat(columns) { c ->
                    when (val s = slots.getOrNull(r * columns + c)) {
                        is QuickSlot.App -> AppTile(
                            s.ref,
                            labelled = false,
                            onLong = { LauncherModel.confirmRemove = s.ref })

                        // Empty slots, and any index getOrNull misses, become a spacer the size of
                        // the icon.
                        QuickSlot.Plus -> PlusTile(labelled = false)
                        else -> Spacer(Modifier.size(m.dp(sp.appIc)))
                    }
                }
            }
        }
    }
}

/**
 * The first value is whatever is already cached, so a cached icon appears on the first frame.
 * Because produceState is keyed on ref, the producer restarts when ref changes. It checks the
 * cache again and calls loadIcon on the IO dispatcher only if that still gives null. The result
 * stays null until loading ends, and also if loadIcon returns null.
 */
@Composable
fun rememberAppIcon(ref: AppRef): ImageBitmap? {
    val cached = LauncherModel.cachedIcon(ref)
    val icon by produceState<ImageBitmap?>(cached, ref) {
        value = LauncherModel.cachedIcon(ref)
        if (value == null) value = withContext(Dispatchers.IO) { LauncherModel.loadIcon(ref) }
    }
    return icon
}

@Composable
fun AppTile(
    ref: AppRef,
    labelled: Boolean,
    onLong: (() -> Unit)? = null,
    iconPx: Int? = null,
    selected: Boolean = false,
    onTap: () -> Unit = { LauncherActions.openApp(ref) }
) {
    val m = LocalMetrics.current
    val sp = m.spec
    // The package name stands in when no label is known. It is used for both the content
    // description and the visible label.
    val name = LauncherModel.label(ref) ?: ref.pkg
    val ic = iconPx ?: sp.appIc
    // The border is drawn only when selected, in the accent colour, using the same rounded shape
    // as the clip.
    Pressable(
        Modifier
            .clip(RoundedCornerShape(m.dp(sp.radius)))
            .then(
                if (selected) Modifier.border(
                    m.dp(sp.b4),
                    LocalAccent.current,
                    RoundedCornerShape(m.dp(sp.radius))
                ) else Modifier
            ),
        contentDescription = name, onLong = onLong, onClick = onTap
    ) { pressed ->
        if (pressed) Box(Modifier
            .matchParentSize()
            .background(Pal.SURFACE_PRESSED))
        Column(
            Modifier.padding(m.dp(sp.g4)),
            Arrangement.spacedBy(m.dp(sp.g4)),
            Alignment.CenterHorizontally
        ) {
            AppCircle(ref, ic)
            // Label width is capped at twice the icon size.
            if (labelled) Txt(
                name,
                sp.appLbl,
                Modifier.widthIn(max = m.dp(ic * 2)),
                Pal.TEXT,
                FontWeight.Medium,
                align = TextAlign.Center
            )
        }
    }
}

/**
 * While the icon is null, only the SURFACE_HI circle shows.
 */
@Composable
fun AppCircle(ref: AppRef, sizePx: Int) {
    val m = LocalMetrics.current
    val icon = rememberAppIcon(ref)
    Box(
        Modifier
            .size(m.dp(sizePx))
            .clip(CircleShape)
            .background(Pal.SURFACE_HI), Alignment.TopStart
    ) {
        if (icon != null) Image(
            icon,
            null,
            Modifier.fillMaxSize()
        )
    }
}

/**
 * By default a tap opens the picker. Passing null for onTap disables the tile. style picks the
 * look: GLASS, a filled SOLID circle, or an outlined circle when null.
 */
@Composable
fun PlusTile(labelled: Boolean, iconPx: Int? = null, style: RailStyle? = null, onTap: (() -> Unit)? = { LauncherActions.openPicker() }) {
    val m = LocalMetrics.current
    val sp = m.spec
    val ic = iconPx ?: sp.appIc
    Pressable(
        Modifier.clip(RoundedCornerShape(m.dp(sp.radius))),
        // Without an action the tile only shows.
        enabled = onTap != null,
        contentDescription = stringResource(R.string.l_add), onClick = { onTap?.invoke() }
    ) { pressed ->
        if (pressed) Box(Modifier
            .matchParentSize()
            .background(Pal.SURFACE_PRESSED))
        Column(
            Modifier.padding(m.dp(sp.g4)),
            Arrangement.spacedBy(m.dp(sp.g4)),
            Alignment.CenterHorizontally
        ) {
            val ph = Modifier.size(m.dp(ic))
            when (style) {
                RailStyle.GLASS -> Box(
                    ph.glassPlus(sp.t / 96f),
                    Alignment.Center
                ) { SvgIcon(Ico.PLUS, sp.appSvg, Pal.WHITE, stroke = 2.4f) }

                RailStyle.SOLID -> Box(
                    ph
                        .clip(CircleShape)
                        .background(Pal.SURFACE_HI), Alignment.Center
                ) { SvgIcon(Ico.PLUS, sp.appSvg, Pal.WHITE, stroke = 2.4f) }

                null -> Box(
                    ph.border(m.dp(sp.b4), Color(0xFF5F6C99), CircleShape),
                    Alignment.Center
                ) { SvgIcon(Ico.PLUS, sp.appSvg, Pal.SEC2, stroke = 2.4f) }
            }
            if (labelled) Txt(
                stringResource(R.string.l_add),
                sp.appLbl,
                color = Pal.SEC2,
                weight = FontWeight.Medium
            )
        }
    }
}

/**
 * The circle clip is applied before drawBehind, so the gradient fill, the ring and the top
 * highlight are all cut to the circle. The ring width and highlight height grow with scale.
 */
private fun Modifier.glassPlus(scale: Float): Modifier = this
    .clip(CircleShape)
    .drawBehind {
        drawRect(
            brush170(
                0f to Color.White.copy(0.22f),
                0.6f to Color.White.copy(0.06f),
                1f to Color.White.copy(0.12f)
            )
        )

        drawCircle(Color.White.copy(0.35f), style = Stroke(width = 3f * scale))

        // Thin highlight along the top edge
        drawRect(
            Color.White.copy(0.6f), Offset.Zero,
            Size(size.width, 1.5f * scale)
        )
    }
