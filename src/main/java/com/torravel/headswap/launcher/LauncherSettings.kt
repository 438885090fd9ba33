/*
 * Builds the launcher's settings screen in Compose. A tab or category strip picks a SettingsPage
 * in LauncherModel, and SettingsPageContent lays out that page's cards. Most grid pages place
 * cards at absolute rows computed by SettingsGrid; the landscape LOOK, COLORS, HOME and ABOUT
 * pages use weighted or fixed-height columns instead. Cards read their values straight from the
 * LauncherModel object and write back through its choose, edit, set and save methods. Sizes come
 * from LocalMetrics: the spec supplies fonts and gaps, SettingsDims derives card measurements from
 * a row height, and metrics.dp turns those Int sizes into Dp. ABOUT and COLORS have no tab of
 * their own; link cards open them, and while they are open their parent tab stays highlighted.
 */
package com.torravel.headswap.launcher

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import com.torravel.headswap.about.About
import com.torravel.headswap.about.OpenSource
import com.torravel.headswap.dex.DexPrefs
import kotlin.collections.getOrNull
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Scale for the landscape HOME page: the map-side card is 0.87 of the grid height and the layers
 * card 0.87 of two rows plus one gap. Both sit in a scrolling column.
 */
private const val HOME_SHRINK = 0.87
/**
 * Pause between background-location permission checks in hasBackgroundLocation. Each pass checks
 * first and then waits this long.
 */
private const val LOCATION_RECHECK_MS = 2000L
/**
 * Alpha for wallpaper controls that have no effect. The blur and dim sliders and the thumbnail row
 * fade to it when the rail style is not GLASS, and in that case their input is switched off as
 * well.
 */
private const val WALLPAPER_OFF_ALPHA = 0.38f

// Navigation app package -> label resource.
private val NAV_LABELS = mapOf(
    "ru.yandex.yandexnavi" to R.string.l_nav_yandex_navi,
    "ru.dublgis.dgismobile" to R.string.l_nav_2gis,
    "ru.yandex.yandexmaps" to R.string.l_nav_yandex_maps,
    "com.google.android.apps.maps" to R.string.l_nav_google_maps,
    "com.waze" to R.string.l_nav_waze,
    "com.autonavi.minimap" to R.string.l_nav_amap,
    "com.autonavi.amapauto" to R.string.l_nav_amap_auto,
)

/**
 * Track brushes for the wallpaper blur and dim sliders, running from light to dark left to right.
 * The portrait ColorSliderRow and the landscape CompactSliderCard both use them, so the two
 * layouts draw the same tracks.
 */
private val WALLPAPER_BLUR_TRACK = Brush.horizontalGradient(listOf(Color(0xFFF2F2F2), Color(0xFF5E636B)))
private val WALLPAPER_DIM_TRACK = Brush.horizontalGradient(listOf(Color(0xFFDADADA), Color(0xFF0C0C0C)))

/**
 * Entry composable of the settings screen. It draws a status bar with the title, then measures the
 * remaining height with BoxWithConstraints so the grid can be worked out in pixels before any card
 * is placed.
 */
@Composable
fun LauncherSettingsScreen() {
    // m.dp converts the spec's Int sizes into Dp for modifiers, while the raw Int values are kept
    // for the grid arithmetic below.
    val m = LocalMetrics.current
    val s = m.spec
    val model = LauncherModel

    Column(
        Modifier.fillMaxSize().padding(m.dp(s.g), m.dp(s.g8), m.dp(s.padEnd), m.dp(s.padBottom)),
        verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
    ) {
        StatusBar(stringResource(R.string.l_settings), false)

        // weight(1f) gives this box all the height below the status bar. constraints.maxHeight is
        // in pixels here, so avH, cellH and every grid offset derived from it are pixel counts.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Grid rows: 7 in portrait, 5 in landscape; in portrait a row's height and gap are taken off the top.
            val gap8 = s.g8
            // The subtraction matches SettingsFrame's portrait column, where the tabs and a g8 gap
            // sit above the page. For example, maxHeight 1000, t 80 and g8 16 leave avH 904. In
            // landscape the categories sit beside the page, so nothing is taken off.
            val avH = constraints.maxHeight - if (s.portrait) s.t + gap8 else 0
            val rows = if (s.portrait) SettingsGrid.PORTRAIT_ROWS else SettingsGrid.ROWS
            // The height of one grid row, taken from row 0. Below, a call such as cellH(avH, gap8, rows, row, span)
            // resolves to the top-level function, while a plain cellH means this value.
            val cellH = SettingsGrid.bottom(0, avH, gap8, rows) - SettingsGrid.top(0, avH, gap8, rows)
            // SettingsDims is derived from one row height, so every card on the grid pages shares
            // the same paddings, control sizes and sub font. The landscape LOOK page and both
            // COLORS layouts build their own dims from a different row height.
            val dims = SettingsDims(s, cellH)
            // ABOUT and COLORS are left out of the tabs and categories. Link cards enter them, and
            // isSelected lights their parent entry instead.
            val pages = SettingsPage.entries.filter { it != SettingsPage.ABOUT && it != SettingsPage.COLORS }
            val page = model.settingsPage

            // The three slots are passed as lambdas. SettingsFrame composes tabs and page in
            // portrait, or categories and page in landscape, so only one of TabsRow and
            // CategoryColumn is ever composed.
            SettingsFrame(
                s.portrait,
                { TabsRow(m, s, gap8, pages, model) },
                { CategoryColumn(m, dims, pages, model, avH, gap8, rows) },
                { SettingsPageContent(page, s, dims, m, avH, gap8, model, cellH, rows) },
            )
        }
    }
}

// Height in px of `span` grid rows starting at `row`.
internal fun cellH(height: Int, gap: Int, rows: Int, row: Int, span: Int = 1): Int =
    SettingsGrid.bottom(row + span - 1, height, gap, rows) - SettingsGrid.top(row, height, gap, rows)

/**
 * Places a card on the grid by offset rather than by flow. The offset moves it down to the top of
 * `row`, and the height covers `span` rows together with the gaps between them. This relies on the
 * parent stacking its children at one origin, as the TopStart Box in SettingsFrame does; inside a
 * Column the offset would be added to the flowed position.
 */
internal fun cell(m: LauncherMetrics, height: Int, gap: Int, rows: Int, row: Int, span: Int = 1): Modifier =
    Modifier.offset(y = m.dp(SettingsGrid.top(row, height, gap, rows)))
        .height(m.dp(cellH(height, gap, rows, row, span)))

/**
 * Wraps content that only takes a bare Modifier in a full-width grid cell. propagateMinConstraints
 * passes the cell's size down as the minimum, so that content fills the cell without handling the
 * cell modifier itself.
 */
@Composable
internal fun Placed(m: LauncherMetrics, height: Int, gap: Int, rows: Int, row: Int, content: @Composable () -> Unit) {
    Box(cell(m, height, gap, rows, row).fillMaxWidth(), propagateMinConstraints = true) {
        content()
    }
}

// ABOUT is shown under SYSTEM and COLORS under LOOK.
internal fun isSelected(model: LauncherModel, target: SettingsPage) =
    model.settingsPage == target ||
        (target == SettingsPage.SYSTEM && model.settingsPage == SettingsPage.ABOUT) ||
        (target == SettingsPage.LOOK && model.settingsPage == SettingsPage.COLORS)

// The body of the selected settings page, laid out for portrait or landscape.
@Composable
private fun SettingsPageContent(
    page: SettingsPage, spec: LauncherSpec, dims: SettingsDims,
    metrics: LauncherMetrics, gridH: Int, spacing: Int, model: LauncherModel, cellHeight: Int, rows: Int,
) {
    // Each branch emits its cards straight into SettingsFrame's Box. Grid branches use cell or
    // Placed with fixed row indices. The landscape LOOK page, both COLORS layouts and HOME use
    // Columns that fill the Box.
    when (page) {
        // Portrait LOOK uses grid rows 0 to 5: theme, rail style, colours link and rail size, then
        // two rows that each split into two equal cards.
        SettingsPage.LOOK -> if (spec.portrait) {
            ThemeCard(dims, cell(metrics, gridH, spacing, rows, 0).fillMaxWidth())
            RailStyleCard(dims, cell(metrics, gridH, spacing, rows, 1).fillMaxWidth())
            Placed(metrics, gridH, spacing, rows, 2) { ColorsLinkCard(dims, Modifier) }
            RailSizeCard(dims, cell(metrics, gridH, spacing, rows, 3).fillMaxWidth())
            Row(
                cell(metrics, gridH, spacing, rows, 4).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) { AnimBatteryCards(dims, Modifier.weight(1f).fillMaxHeight()) }
            Row(
                cell(metrics, gridH, spacing, rows, 5).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) { ClockDateCards(dims, Modifier.weight(1f).fillMaxHeight()) }
        } else {
            // six equal rows; the cards get their sub lines only when a row is tall enough
            val rowH = (gridH - 5 * spacing) / 6
            val lookDims = SettingsDims(spec, rowH)
            // roomy needs room for a title and a sub line at 1.25 line height, the 4 between them,
            // and padV above and below. With f2 20, sub 14 and padV 10: round(42.5) = 43, plus 4,
            // plus 20 gives 67. A 90 row therefore shows subtitles and a 60 row hides them. Only
            // ThemeCard and ColorsLinkCard take this flag.
            val roomy = rowH >= ((spec.f2 + lookDims.sub) * 1.25).roundToInt() + 4 + lookDims.padV * 2
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                horizontalAlignment = Alignment.Start,
            ) {
                // One modifier instance is reused for all six slots, and weight(1f) applies to
                // each child of this Column, so the six heights come out equal.
                val slot = Modifier.fillMaxWidth().weight(1f)
                ThemeCard(lookDims, slot, roomy)
                ColorsLinkCard(lookDims, slot, roomy)
                RailSizeCard(lookDims, slot)
                RailStyleCard(lookDims, slot)
                // The last two slots are Rows so that the paired switch cards split the width;
                // each card takes weight(1f) through the RowScope functions.
                Row(
                    slot, horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    verticalAlignment = Alignment.Top,
                ) { AnimBatteryCards(lookDims, Modifier.weight(1f).fillMaxHeight()) }
                Row(
                    slot, horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    verticalAlignment = Alignment.Top,
                ) { ClockDateCards(lookDims, Modifier.weight(1f).fillMaxHeight()) }
            }
        }

        SettingsPage.COLORS -> {
            if (spec.portrait) {
                // Portrait COLORS stacks five cards weighted 1:3:4:2:1, which is 11 units, with
                // four gaps. One unit is therefore (gridH − 4·spacing)/11, e.g. (700 − 48)/11 =
                // 59, and colorDims is sized for a one-unit row.
                val colorDims = SettingsDims(spec, (gridH - 4 * spacing) / 11)
                // hsl is the set being edited, day or night. The sliders and presets below always
                // follow the mode picked in ColorsModeCard.
                val hsl = if (model.colorsEditDay) model.dayColors else model.nightColors
                val editDay = model.colorsEditDay
                // The wallpaper card and the blur/dim sliders depend on the rail style. With any
                // style other than GLASS they are faded and take no input.
                val railGlass = model.railStyle == RailStyle.GLASS
                Column(
                    Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 1:3:4:2:1 weights
                    val stretch = Modifier.fillMaxWidth()
                    ColorsModeCard(colorDims, stretch.weight(1f))           // day/night row
                    // The content lambda receives the per-row modifier from slidersCardContent, so
                    // the three colour rows split the card's height equally.
                    SlidersCard(colorDims, stretch.weight(3f)) { rowMod ->
                        SlidersCardContent(hsl, colorDims, editDay, model, rowMod)
                    }
                    // true selects the stacked portrait body of the wallpaper card.
                    WallpaperCard(colorDims, railGlass, stretch.weight(4f), true)
                    // blur and dim only apply to the glass rail; dimmed otherwise
                    SlidersCard(colorDims, stretch.weight(2f).alpha(if (railGlass) 1f else WALLPAPER_OFF_ALPHA)) { rowMod ->
                        ColorSliderRow(
                            stringResource(R.string.l_s_wallpaper_blur), model.wallpaperBlur, 100, colorDims, rowMod,
                            WALLPAPER_BLUR_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(blur = it) },
                        )
                        // Like the blur slider above, the dim slider saves through saveWallpaper
                        // when the finger lifts and only calls editWallpaper while it moves. Its
                        // enabled flag is railGlass, so a solid rail blocks dragging as well as
                        // fading the card.
                        ColorSliderRow(
                            stringResource(R.string.l_s_wallpaper_dim), model.wallpaperDim, 100, colorDims, rowMod,
                            WALLPAPER_DIM_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(dim = it) },
                        )
                    }
                    // Portrait presets carry no text label; the landscape layout passes true.
                    PresetsCard(colorDims, stretch.weight(1f), false)
                }
            } else {
                // landscape: the wallpaper row takes twice the weight of the others
                val dims = SettingsDims(spec, (gridH - 4 * spacing) / 6)
                // Landscape COLORS weights its five cards 1, 1, 2, 1, 1, which is six units with
                // four gaps, hence (gridH − 4·spacing)/6 above.
                val hsl = if (model.colorsEditDay) model.dayColors else model.nightColors
                val editDay = model.colorsEditDay
                val railGlass = model.railStyle == RailStyle.GLASS
                // Here the fade is applied to the whole blur/dim row, so both compact cards dim
                // together.
                val disabledAlpha = if (railGlass) 1f else WALLPAPER_OFF_ALPHA
                Column(
                    Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val row = Modifier.fillMaxWidth()
                    ColorsModeCard(dims, row.weight(1f))                  // day/night row
                    // The three colour sliders sit side by side as compact cards. Unlike the
                    // portrait rows, they write through setAccentHue, setBgHue and setBgSat
                    // instead of editColors with a copied set, and they save on release through
                    // CompactSliderCard's default saveColors.
                    Row(
                        row.weight(1f), horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val sliderMod = Modifier.weight(1f).fillMaxHeight()
                        CompactSliderCard(
                            stringResource(R.string.l_s_colors_accent), hsl.accentHue, ColorSet.HUE_NEUTRAL, dims, sliderMod,
                            hueTrack(editDay, true),
                        ) { model.setAccentHue(hsl, it) }
                        CompactSliderCard(
                            stringResource(R.string.l_s_colors_bg_hue), hsl.bgHue, ColorSet.HUE_NEUTRAL, dims, sliderMod,
                            hueTrack(editDay, false),
                        ) { model.setBgHue(hsl, it) }
                        CompactSliderCard(
                            stringResource(R.string.l_s_colors_bg_sat), hsl.bgSat, 100, dims, sliderMod,
                            satTrack(editDay, hsl.bgHue),
                        ) { model.setBgSat(hsl, it) }
                    }
                    // Without the portrait flag the wallpaper card uses its side-by-side body.
                    WallpaperCard(dims, railGlass, row.weight(2f))
                    Row(
                        row.weight(1f).alpha(disabledAlpha),
                        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val sliderMod = Modifier.weight(1f).fillMaxHeight()
                        CompactSliderCard(
                            stringResource(R.string.l_s_wallpaper_blur), model.wallpaperBlur, 100, dims, sliderMod,
                            WALLPAPER_BLUR_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(blur = it) },
                        )
                        CompactSliderCard(
                            stringResource(R.string.l_s_wallpaper_dim), model.wallpaperDim, 100, dims, sliderMod,
                            WALLPAPER_DIM_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(dim = it) },
                        )
                    }
                    // In this layout the presets are preceded by their text label.
                    PresetsCard(dims, row.weight(1f), true)
                }
            }
        }

        // Navigator page: navigator tiles, then the hints switch, the location hint or map
        // scale card, the restart card and, for Google Maps with hints on, the server hint.
        SettingsPage.NAVIGATOR -> {
            // Navigator tiles occupy grid rows 0 and 1. Each row of two tiles inside is cellHeight
            // tall.
            NavigatorTiles(dims, cellHeight, cell(metrics, gridH, spacing, rows, 0, 2).fillMaxWidth())
            // Nothing else on the page shows until a navigator is picked; with navigatorPkg null
            // the page holds the tiles alone.
            val pick = model.navigatorPkg
            if (pick != null) {
                val hasNavHints = model.navHints(pick)
                // aa is true for the one package compared here. It selects its own note strings,
                // drops the map-scale card when hints are on and no car host is active, and adds
                // the server hint card.
                val aa = pick == "com.google.android.apps.maps"
                // The when is checked top to bottom: hints state first, then this package, then
                // needsPlus. So hints on for this package gives l_nav_hints_on_aa whatever
                // needsPlus says, and hints off for a needsPlus package gives
                // l_nav_hints_off_plus.
                val note = stringResource(
                    when {
                        hasNavHints && aa -> R.string.l_nav_hints_on_aa
                        hasNavHints && NavigatorPick.needsPlus(pick) -> R.string.l_nav_hints_on_plus
                        hasNavHints -> R.string.l_nav_hints_on
                        aa -> R.string.l_nav_hints_off_aa
                        NavigatorPick.needsPlus(pick) -> R.string.l_nav_hints_off_plus
                        else -> R.string.l_nav_hints_off
                    },
                )
                // show the note only when the card is tall enough for it
                val roomy = cellHeight >= ((spec.f2 + dims.sub) * 1.25).roundToInt() + 4 + dims.padV * 2
                // Packages for which noHints is true get no hints switch, and every later card
                // moves up a row because idx starts at 2 instead of 3.
                val noHints = NavigatorPick.noHints(pick)
                if (!noHints) {
                    SwitchCard(
                        stringResource(R.string.l_nav_hints), hasNavHints, dims,
                        cell(metrics, gridH, spacing, rows, 2).fillMaxWidth(),
                        if (roomy) note else null,
                    ) { model.chooseNavHints(pick, it) }
                }
                // idx is the next free grid row. Only cards that are actually shown advance it, so
                // no empty rows are left between cards.
                var idx = if (noHints) 2 else 3
                val carHost = EmbedHost.nav.carHost
                // Because && short-circuits, hasBackgroundLocation and its polling produceState
                // are only composed once the car host is active, hints are on, the package is not
                // the one compared above and it has hints. The warning then stays until the
                // permission check returns true.
                val carWarn = carHost && hasNavHints && !aa && !noHints && !hasBackgroundLocation(pick)
                if (carWarn) {
                    Placed(metrics, gridH, spacing, rows, idx) { LocationHintCard(pick, dims, Modifier) }
                    idx++
                } else if (carHost || !hasNavHints || !aa) {
                    MapScaleCard(pick, dims, cell(metrics, gridH, spacing, rows, idx).fillMaxWidth())
                    idx++
                }
                // idx++ is a post-increment, so the restart card takes the current row and the
                // server hint, if shown, takes the next one.
                Placed(metrics, gridH, spacing, rows, idx++) { RestartNavCard(dims, Modifier) }
                if (hasNavHints && aa) AaServerHintCard(dims, cell(metrics, gridH, spacing, rows, idx).fillMaxWidth())
            }
        }

        // Music page: player choice for the main and the second slot, plus the autoplay switch.
        SettingsPage.MUSIC -> {
            // produceState starts from an empty list and fills it once from onlinePlayersList when
            // the page first composes. It has no keys, so it does not reload while the page stays
            // shown.
            val found by produceState(emptyList<String>()) { value = model.onlinePlayersList() }
            val playerOptions = PlayerChip.allPlayers(found, model.installedPackages, model.onlinePlayers)
            // The main slot shows the stored local player only while it is still among the
            // options, and otherwise the first option. With no options it is null and no icon is
            // marked.
            val slot1 = model.localPlayer?.takeIf { it in playerOptions } ?: playerOptions.firstOrNull()
            PlayersCard(
                stringResource(R.string.l_s_slot1), playerOptions.map { PlayerOpt.App(it) },
                slot1?.let { PlayerOpt.App(it) }, dims,
                cell(metrics, gridH, spacing, rows, 0).fillMaxWidth(),
            ) { model.chooseLocalPlayer((it as PlayerOpt.App).pkg) }
            // The second slot offers the Last entry first, then secondSlotPlayers. A stored online
            // player that is not in that pool falls back to Last, and picking Last reports null to
            // chooseOnlinePlayer through the safe cast.
            val slot2Pool = PlayerChip.secondSlotPlayers(playerOptions, model.onlinePlayers)
            PlayersCard(
                stringResource(R.string.l_s_slot2),
                listOf(PlayerOpt.Last) + slot2Pool.map { PlayerOpt.App(it) },
                model.onlinePlayer?.takeIf { it in slot2Pool }?.let { PlayerOpt.App(it) } ?: PlayerOpt.Last,
                dims, cell(metrics, gridH, spacing, rows, 1).fillMaxWidth(),
            ) { model.chooseOnlinePlayer((it as? PlayerOpt.App)?.pkg) }
            SwitchCard(
                stringResource(R.string.l_s_autoplay), model.autoplay, dims,
                cell(metrics, gridH, spacing, rows, 2).fillMaxWidth(),
            ) { model.chooseAutoplay(it) }
        }

        // Portrait HOME gives the layout card the height of rows 0–3 and the layers card rows 4–6,
        // each including its inner gaps. The two flow in a Column with spacing between them
        // instead of using grid offsets.
        SettingsPage.HOME -> if (spec.portrait) {
            // fixed (non-weighted) cell heights
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                horizontalAlignment = Alignment.Start,
            ) {
                PortraitLayoutCard(dims, Modifier.fillMaxWidth().height(metrics.dp(cellH(gridH, spacing, rows, 0, 4))))
                // LayersCard gets the same height twice: once as a number for its own inner layout
                // and once as the modifier height.
                LayersCard(
                    cellH(gridH, spacing, rows, 4, 3),
                    Modifier.fillMaxWidth().height(metrics.dp(cellH(gridH, spacing, rows, 4, 3))),
                )
            }
        } else {
            // Both landscape heights are scaled by HOME_SHRINK. For example, gridH 600 gives 522
            // for the map-side card, and cellHeight 100 with spacing 12 gives round(212 × 0.87) =
            // 184 for the layers card. In that example they exceed the grid together, and the
            // Column scrolls.
            val mapHeight = (gridH * HOME_SHRINK).roundToInt()
            val layersHeight = ((cellHeight * 2 + spacing) * HOME_SHRINK).roundToInt()
            // the scroll position is kept in the model
            val homeScroll = rememberScrollState(model.settingsHomeScroll)
            // The effect is keyed on the scroll value, so it restarts on every change and hands
            // the state to saveHomeScroll. The model therefore holds the latest offset, which
            // rememberScrollState reads back when the page reopens.
            LaunchedEffect(homeScroll.value) { saveHomeScroll(model, homeScroll) }
            Column(
                Modifier.fillMaxSize().verticalScroll(homeScroll), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                horizontalAlignment = Alignment.Start,
            ) {
                MapSideCard(dims, Modifier.fillMaxWidth().height(metrics.dp(mapHeight)))
                LayersCard(layersHeight, Modifier.fillMaxWidth().height(metrics.dp(layersHeight)))
            }
        }

        // System tab: info cards first, then notifications, call privacy, the voice-only
        // assistant and the About link.
        SettingsPage.SYSTEM -> {
            // idx counts the info rows. systemInfo always returns two pairs, so the switches start
            // at row 2. Portrait: notifications at 2, voice-only at 3, call privacy at 4 and the
            // About link at 5. Landscape: notifications with call privacy at 2, voice-only at 3
            // and About at 4.
            var idx = 0
            systemInfo().forEachIndexed { i, (title, value) ->
                InfoCard(title, value, dims, cell(metrics, gridH, spacing, rows, i).fillMaxWidth())
                idx++
            }
            // notifications switch: full width in portrait, paired with call privacy in landscape
            val notif = @Composable { mod: Modifier ->
                SwitchCard(
                    stringResource(R.string.l_s_notifications), model.notifications, dims, mod,
                ) { model.chooseNotifications(it) }
            }
            // The notifications switch is built once as a lambda so that the same card can take a
            // full-width cell or half of a row.
            if (spec.portrait) notif(cell(metrics, gridH, spacing, rows, idx++).fillMaxWidth())
            else Row(
                cell(metrics, gridH, spacing, rows, idx++).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) {
                notif(Modifier.weight(1f).fillMaxHeight())
                SwitchCard(
                    stringResource(R.string.l_s_hide_caller), model.hideCaller, dims,
                    Modifier.weight(1f).fillMaxHeight(),
                ) { model.chooseHideCaller(it) }
            }
            // Alice voice-only assistant: its own row in both orientations
            SwitchCard(
                stringResource(R.string.l_s_alice_voice), model.aliceVoiceOnly, dims,
                cell(metrics, gridH, spacing, rows, idx++).fillMaxWidth(),
                stringResource(if (model.aliceVoiceOnly) R.string.l_s_alice_voice_on else R.string.l_s_alice_voice_off),
            ) { model.chooseAliceVoiceOnly(it) }
            // portrait: call privacy takes its own full-width row with an explanation line
            if (spec.portrait) {
                // The portrait call-privacy card carries a sub line; the landscape one beside
                // notifications has none.
                SwitchCard(
                    stringResource(R.string.l_s_hide_caller), model.hideCaller, dims,
                    cell(metrics, gridH, spacing, rows, idx++).fillMaxWidth(),
                    stringResource(R.string.l_s_hide_caller_sub),
                ) { model.chooseHideCaller(it) }
            }
            // last: link card to the About page
            Placed(metrics, gridH, spacing, rows, idx) { AboutLinkCard(dims, Modifier) }
        }

        // ABOUT ignores the grid. AboutPanel fills the Box and scrolls on its own, using
        // cellHeight as the height of each licence card.
        SettingsPage.ABOUT -> AboutPanel(dims, cellHeight)
    }
}

// Colour slider section of the settings card: accent hue, background hue and background saturation.
@Composable
private fun ColumnScope.SlidersCardContent(
    set: ColorSet,
    dims: SettingsDims,
    isLight: Boolean,
    model: LauncherModel,
    f: Modifier
) {
    // Each onChange copies the set from this composition with one field changed. remember(set)
    // rebuilds the lambdas whenever the set changes, so each move starts from the latest set.
    // isLight receives colorsEditDay, so the tracks use day colours while the day set is edited.
    // On release, ColorSliderRow's default saveColors runs.
    ColorSliderRow(
        stringResource(R.string.l_s_colors_accent), set.accentHue, ColorSet.HUE_NEUTRAL, dims, f, hueTrack(isLight, true),
        onChange = remember(set) { { v: Int -> model.editColors(set.copy(accentHue = v)) } }
    )

    ColorSliderRow(
        stringResource(R.string.l_s_colors_bg_hue), set.bgHue, ColorSet.HUE_NEUTRAL, dims, f, hueTrack(isLight, false),
        onChange = remember(set) { { v: Int -> model.editColors(set.copy(bgHue = v)) } }
    )

    // The saturation track is tinted with the set's current background hue, so it changes as the
    // hue slider above moves.
    ColorSliderRow(
        stringResource(R.string.l_s_colors_bg_sat), set.bgSat, 100, dims, f, satTrack(isLight, set.bgHue),
        onChange = remember(set) { { v: Int -> model.editColors(set.copy(bgSat = v)) } }
    )
}

// Lays out the settings screen: tabs above the page in portrait,
// categories beside the page in landscape.
@Composable
internal fun SettingsFrame(
    portrait: Boolean,
    tabs: @Composable () -> Unit,
    categories: @Composable () -> Unit,
    page: @Composable () -> Unit,
) {
    // Portrait puts the tabs above and gives the page the rest of the height. Landscape puts the
    // categories on the left with gap g and gives the page the rest of the width. In both cases
    // the page sits in a TopStart Box, which is what lets cell offsets position cards absolutely.
    val m = LocalMetrics.current
    val s = m.spec
    if (portrait) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
            horizontalAlignment = Alignment.Start,
        ) { tabs(); Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { page() } }
    } else {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.Top,
        ) { categories(); Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { page() } }
    }
}

// A tab that switches the settings page and clears any open licence view.
@Composable
internal fun TabButton(page: SettingsPage, selected: Boolean, modifier: Modifier) {
    // The when has to cover every SettingsPage, so the two sub-pages share their parent's label,
    // matching isSelected.
    val m = LocalMetrics.current
    val s = m.spec
    val label = stringResource(
        when (page) {
            SettingsPage.LOOK, SettingsPage.COLORS -> R.string.l_sec_look
            SettingsPage.NAVIGATOR -> R.string.l_sec_nav
            SettingsPage.MUSIC -> R.string.l_sec_music
            SettingsPage.HOME -> R.string.l_sec_home
            SettingsPage.SYSTEM, SettingsPage.ABOUT -> R.string.l_sec_system
        },
    )
    // A click sets the page and clears aboutLicense, so opening About later shows the licence list
    // rather than the last licence viewed. remember(page) keeps one click lambda per page.
    OptionBox(
        selected = selected,
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(m.dp(s.t / 2)),
        label = label,
        color = Pal.SURFACE,
        onClick = remember(page) { { LauncherModel.settingsPage = page; LauncherModel.aboutLicense = null } },
    ) {
        TabButtonLabel(m, s, label)
    }
}

// Centered label shown inside a tab button.
@Composable
private fun TabButtonLabel(metrics: LauncherMetrics, spec: LauncherSpec, s: String) {
    // The label is a little smaller than f2, e.g. f2 20 gives round(18.6) = 19, centred with g4 of
    // padding on each side.
    Box(
        Modifier.fillMaxSize().padding(horizontal = metrics.dp(spec.g4)),
        contentAlignment = Alignment.Center,
    ) { Txt(s, (spec.f2 * 0.93f).roundToInt(), color = Pal.TEXT, weight = FontWeight.SemiBold) }
}

@Composable
internal fun CategoryButton(page: SettingsPage, selected: Boolean, dims: SettingsDims, modifier: Modifier) {
    // Landscape counterpart of TabButton, with the same label mapping and click effect plus an
    // icon per page. It uses the spec's corner radius, where the tab uses half of t.
    val m = LocalMetrics.current
    val spec = m.spec
    val labelRes = when (page) {
        SettingsPage.LOOK, SettingsPage.COLORS -> R.string.l_sec_look
        SettingsPage.NAVIGATOR -> R.string.l_sec_nav
        SettingsPage.MUSIC -> R.string.l_sec_music
        SettingsPage.HOME -> R.string.l_sec_home
        SettingsPage.SYSTEM, SettingsPage.ABOUT -> R.string.l_sec_system
    }
    val label = stringResource(labelRes)
    OptionBox(
        selected = selected,
        modifier = modifier,
        shape = RoundedCornerShape(m.dp(spec.radius)),
        label = label,
        color = Pal.SURFACE,
        onClick = { LauncherModel.settingsPage = page; LauncherModel.aboutLicense = null },
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.padStart)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(dims.catGap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (page) {
                SettingsPage.LOOK, SettingsPage.COLORS -> VectorIcon(VIco.HALF_CIRCLE, 24f, dims.catIcon, Pal.TEXT)
                SettingsPage.NAVIGATOR -> SvgIcon(Ico.NAV, dims.catIcon, Pal.TEXT, fill = true)
                SettingsPage.MUSIC -> SvgIcon(Ico.MUSIC, dims.catIcon, Pal.TEXT, stroke = 2f)
                SettingsPage.HOME -> SvgIcon(Ico.LAYOUT, dims.catIcon, Pal.TEXT, stroke = 2f)
                SettingsPage.SYSTEM, SettingsPage.ABOUT -> SvgIcon(Ico.SCREEN, dims.catIcon, Pal.TEXT, stroke = 2f)
            }
            Txt(label, spec.f2, color = Pal.TEXT, weight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun OptionBox(
    selected: Boolean,
    modifier: Modifier,
    shape: Shape,
    label: String,
    color: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Shared selectable surface. clip comes first so that the background and border follow the
    // shape. When selected it adds a 32% accent fill and a 2-unit accent border; otherwise it uses
    // the given colour. The label also serves as the accessibility description. The content lambda
    // does not use Pressable's pressed flag.
    val m = LocalMetrics.current
    val a = LocalAccent.current
    Pressable(
        modifier
            .clip(shape)
            .background(if (selected) a.copy(alpha = 0.32f) else color)
            .then(if (selected) Modifier.border(m.dp(2), a, shape) else Modifier),
        enabled = enabled,
        contentDescription = label,
        onClick = onClick,
        content = { content() },
    )
}

/**
 * Pressable content of an option box: while [pressed], a pressed-surface tint
 * fills the box behind the content.
 */
@Composable
private fun BoxScope.OptionBox(pressed: Boolean, content: @Composable () -> Unit) {
    if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
    content()
}

/** Settings card — surface fill clipped to the spec's corner radius. */
@Composable
private fun Card(modifier: Modifier, content: @Composable () -> Unit) {
    // clip comes before background so the fill follows the rounded corners. The content goes into
    // a Box without padding, so each caller pads its own content.
    val m = LocalMetrics.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(m.dp(m.spec.radius)))
            .background(Pal.SURFACE),
        content = { content() },
    )
}

/** Label card with an optional subtitle and the control on the right. */
@Composable
private fun LookRow(label: String, sub: String?, d: SettingsDims, modifier: Modifier, control: @Composable RowScope.() -> Unit) {
    // The text column takes the free width and the control keeps its natural width at the end. A
    // null sub leaves a single title line, which is how the landscape LOOK page hides subtitles in
    // short rows.
    val m = LocalMetrics.current
    val s = m.spec
    Card(modifier = modifier) {
        Row(
            Modifier.fillMaxSize().padding(start = m.dp(d.padStart), end = m.dp(d.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.Start) {
                Txt(label, s.f2)
                if (sub != null) Txt(sub, d.sub, color = Pal.SEC)
            }
            control(this)
        }
    }
}

// Segmented selector: one OptionBox per option inside a rounded, clipped row.
@Composable
private fun <T> Segmented(options: List<Pair<T, String>>, selected: T, dims: SettingsDims, fs: Int, onSelect: (T) -> Unit) {
    // A radius of half the control height makes the track a capsule in btnSet. Each option uses
    // the same shape on a transparent base, so only the selected one shows the accent fill and
    // border. Options are sized to their text plus three quarters of pillPad on each side.
    val d = LocalMetrics.current
    val shape = RoundedCornerShape(d.dp(dims.ctl/2))
    Row(modifier = Modifier.height(d.dp(dims.ctl)).clip(shape).background(LocalPalette.current.btnSet),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        options.forEach { (value, label) ->
            OptionBox(
                selected  = selected == value,
                modifier  = Modifier.fillMaxHeight(),
                shape     = shape,
                label     = label,
                color     = Color.Transparent,
                onClick   = { onSelect(value) },
                content   = {
                    Box(modifier = Modifier.fillMaxHeight().padding(horizontal = d.dp(dims.pillPad*3/4)),
                        contentAlignment = Alignment.Center) {
                        Txt(label, fs, weight = FontWeight.SemiBold)
                    }
                }
            )
        }
    }
}

// ── Pill ──

@Composable
private fun Pill(label: String, active: Boolean, dims: SettingsDims, onClick: () -> Unit) {
    // A stand-alone capsule option with the full pillPad on each side, used for the night/day
    // choice. Its base colour is btnSet, where Segmented options are transparent.
    val d  = LocalMetrics.current
    val m  = Modifier.height(d.dp(dims.ctl))
    val sh = RoundedCornerShape(d.dp(dims.ctl/2))
    val c  = LocalPalette.current.btnSet

    OptionBox(
        selected  = active,
        modifier  = m,
        shape     = sh,
        label     = label,
        color     = c,
        onClick   = onClick,
        content   = {
            Box(modifier = Modifier.fillMaxHeight().padding(horizontal = d.dp(dims.pillPad)),
                contentAlignment = Alignment.Center) {
                Txt(label, d.spec.f2, weight = FontWeight.SemiBold)
            }
        }
    )
}

// ─────────────────────────── LOOK ───────────────────────────

@Composable
private fun ThemeCard(dims: SettingsDims, modifier: Modifier, withSub: Boolean = true) {
    // withSub false drops the subtitle through takeIf. The three ThemeChoice values map to their
    // labels, and remember { model::chooseTheme } keeps a single callback across recompositions.
    val model = LauncherModel
    LookRow(stringResource(R.string.l_s_theme),
        stringResource(R.string.l_s_theme_sub).takeIf { withSub }, dims, modifier) {
        val theme = model.theme
        Segmented(
            listOf(
                ThemeChoice.DARK to stringResource(R.string.l_s_theme_dark),
                ThemeChoice.LIGHT to stringResource(R.string.l_s_theme_light),
                ThemeChoice.AUTO to stringResource(R.string.l_s_theme_auto),
            ), theme, dims, LocalMetrics.current.spec.f2, remember { model::chooseTheme })
    }
}

@Composable
private fun RowScope.AnimBatteryCards(dims: SettingsDims, modifier: Modifier) {
    // Both switches get the same modifier, which carries weight(1f) from the caller's Row, so they
    // split the row evenly.
    val model = LauncherModel
    SwitchCard(stringResource(R.string.l_s_anim), model.animations, dims, modifier, onChange = remember { model::chooseAnimations })
    SwitchCard(stringResource(R.string.l_s_battery), model.showBattery, dims, modifier, onChange = remember { model::chooseShowBattery })
}

@Composable
private fun RowScope.ClockDateCards(dims: SettingsDims, modifier: Modifier) {
    // The date card stores a Boolean through chooseDateMdy: false is the l_s_date_dmy option and
    // true the l_s_date_mdy one. Its labels use 0.85 × f2, e.g. 17 for f2 20.
    val model = LauncherModel
    SwitchCard(stringResource(R.string.l_s_clock12), model.clock12h, dims, modifier, onChange = remember { model::chooseClock12h })
    Card(modifier) {
        val m = LocalMetrics.current; val s = m.spec
        Row(
            Modifier.fillMaxSize().padding(start = m.dp(dims.padStart), end = m.dp(dims.padEnd)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
        ) {
            Txt(stringResource(R.string.l_s_date), s.f2, Modifier.weight(1f))
            Segmented(
                listOf(
                    false to stringResource(R.string.l_s_date_dmy),
                    true to stringResource(R.string.l_s_date_mdy),
                ), model.dateMdy, dims, (s.f2 * 0.85f).roundToInt(), remember { model::chooseDateMdy })
        }
    }
}

// Card that opens the colour settings and previews the night and day palettes.
@Composable private fun ColorsLinkCard(dims: SettingsDims, modifier: Modifier, withSub: Boolean = true) {
    // A tap calls openColors, the route into COLORS, which has no tab. Two swatches preview the
    // stored night set and then the day set, built by LauncherColors.palette with the light flag
    // false and then true. While pressed, a SURFACE_PRESSED layer fills the card behind the row.
    val m = LocalMetrics.current; val spec = m.spec; val model = LauncherModel
    val title = stringResource(R.string.l_s_colors)
    Pressable(
        modifier = modifier.clip(RoundedCornerShape(m.dp(spec.radius))).background(Pal.SURFACE),
        contentDescription = title,
        onClick = remember { { model.openColors() } },
    ) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        Row(
            modifier = Modifier.fillMaxSize().padding(start = m.dp(dims.padStart), end = m.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(spec.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.Start) {
                Txt(title, spec.f2, maxLines = 2)
                if (withSub) Txt(stringResource(R.string.l_s_colors_sub), dims.sub, color = Pal.SEC)
            }
            ColorsSwatch(LauncherColors.palette(false, model.nightColors), dims)
            ColorsSwatch(LauncherColors.palette(true, model.dayColors), dims)
            SvgIcon(Ico.CHEV_R, dims.catIcon, color = Pal.SEC, stroke = 2.6f)
        }
    }
}

/** Свотч палитры: градиент фона с полосой accent внизу слева. */
@Composable
private fun ColorsSwatch(palette: LauncherPalette, dims: SettingsDims) {
    // Height is 60% of a control and width 16:9 of that, with the corner a sixth of the height but
    // at least 2. For example, ctl 40 gives 24 × 42 with corner 4.
    val m = LocalMetrics.current
    val h = dims.ctl * 6 / 10
    val w = h * 16 / 9
    val corner = h / 6

    Box(
        Modifier
            .width(m.dp(w))
            .height(m.dp(h))
            .clip(RoundedCornerShape(m.dp(corner.coerceAtLeast(2))))
            .background(Brush.linearGradient(palette.bgStops.map { it.second }))
            .border(m.dp(1), palette.sep, RoundedCornerShape(m.dp(corner.coerceAtLeast(2)))),
    ) {
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(m.dp(w / 4))
                .height(m.dp(h * 4 / 10))          // видимая доля от низа; остальное сквозь градиент
                .background(palette.accent),
        )
    }
}

/**
 * Preset'ы цветов как OptionBox'ы в один ряд. withLabel=false — без подписи.
 * onClick — applyPreset выбранного preset'а.
 */
@Composable
private fun PresetsCard(dims: SettingsDims, modifier: Modifier, withLabel: Boolean) {
    // A preset is marked when its set for the edited mode is == to the current set, so changing
    // any field with a slider clears the mark. Every button has weight 1 and one control's height.
    val m = LocalMetrics.current
    val sp = m.spec
    val editDay = LauncherModel.colorsEditDay
    val gradient = if (editDay) LauncherModel.dayColors else LauncherModel.nightColors

    Card(modifier) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = m.dp(dims.padStart), end = m.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g8)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (withLabel) {
                Txt(stringResource(R.string.l_s_colors_presets), dims.sub, color = Pal.SEC)
            }
            for (preset in ColorPreset.ALL) {
                // Preset ids other than "tree" and "new_year" all get the default label.
                val label = stringResource(when (preset.id) {
                    "tree" -> R.string.l_s_preset_tree
                    "new_year" -> R.string.l_s_preset_new_year
                    else -> R.string.l_s_preset_default
                })
                OptionBox(
                    selected = preset.set(editDay) == gradient,
                    modifier = Modifier.weight(1f).height(m.dp(dims.ctl)),         // weight без width — равные доли с gap
                    shape = RoundedCornerShape(m.dp(dims.ctl / 2)),                // capsule r=h/2
                    label = label,
                    color = LocalPalette.current.btnSet,
                    onClick = { LauncherModel.applyPreset(preset) },
                ) {
                    // Превью preset'а — свотч его набора цветов и подпись.
                    PresetRow(m, dims, sp, preset, editDay, label)
                }
            }
        }
    }
}

@Composable private fun PresetRow(
    m: LauncherMetrics, dims: SettingsDims, spec: LauncherSpec,
    preset: ColorPreset, light: Boolean, label: String,
) {
    // Swatch and label are centred as a group. weight with fill = false lets the label take at
    // most the space left without stretching it, at 70% of f2 and up to two lines with no
    // ellipsis.
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = m.dp(dims.pillPad / 2)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(spec.g8), Alignment.CenterHorizontally),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        PresetSwatch(preset, light, dims)
        Txt(
            label, (spec.f2 * 0.70f).roundToInt(),
            Modifier.weight(1f, fill = false),
            weight = FontWeight.SemiBold,
            maxLines   = 2,
            ellipsis   = false,
        )
    }
}

@Composable private fun PresetSwatch(preset: ColorPreset, light: Boolean, dims: SettingsDims) {
    // Height is a third of a control but at least 8, with width 16:9 of that. For example, ctl 40
    // gives 13 × 23 with corner max(2, 2) = 2.
    val l     = LocalMetrics.current
    val ps    = preset.set(light)
    val pal   = LauncherColors.palette(light, ps)
    val third = dims.ctl / 3
    val h     = maxOf(8, third)
    val w     = h * 16 / 9
    val shape = RoundedCornerShape(l.dp(maxOf(2, h / 6)))

    Box(
        Modifier
            .width(l.dp(w))
            .height(l.dp(h))
            .clip(shape)
            .background(
                Brush.linearGradient(pal.bgStops.map { it.second }),
            )
            .border(l.dp(1), pal.sep, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(l.dp(w / 4))
                .height(l.dp(h * 4 / 10))
                .background(pal.accent),
        )
        // Garland bulbs have radius height/11, at least 1. Their centres sit at 16% of the height
        // and at 10, 30, 50, 70 and 90% of the width. Colours repeat through GarlandLogic's list
        // by index modulo its size, and the list is remembered per accent hue.
        if (preset.garland) {
            val hue  = ps.accentHue
            val cols = remember(hue) { GarlandLogic.colors(hue) }
            // Five garland bulbs spread evenly across the top of the swatch
            Canvas(Modifier.fillMaxSize()) {
                val gr    = maxOf(1f, size.height / 11f)
                val barY  = size.height * 0.16f
                repeat(5) { i ->
                    drawCircle(
                        cols[i % cols.size],
                        gr,
                        Offset(size.width * (i + 0.5f) / 5f, barY),
                    )
                }
            }
        }
    }
}

@Composable private fun ColorsModeCard(dims: SettingsDims, modifier: Modifier) {
    val l = LocalMetrics.current
    Card(modifier) {
        ColorsModeRow(
            dims,
            Modifier
                .fillMaxSize()
                .padding(start = l.dp(dims.padStart), end = l.dp(dims.padEnd)),
        )
    }
}

// Night/day switch for the colour editor, followed by a reset button.
@Composable
private fun ColorsModeRow(
    dims: SettingsDims,
    modifier: Modifier = Modifier,
) {
    // Night comes first and is active while colorsEditDay is false. Switching changes which set
    // every slider, preset and swatch on the page shows and edits. The Spacer pushes the reset
    // button to the end of the row.
    val m = LocalMetrics.current
    val s = m.spec
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
    ) {
        Pill(
            stringResource(R.string.l_s_colors_night),
            active = !LauncherModel.colorsEditDay,
            dims = dims,
            onClick = { LauncherModel.colorsEditDay = false },
        )
        Pill(
            stringResource(R.string.l_s_colors_day),
            active = LauncherModel.colorsEditDay,
            dims = dims,
            onClick = { LauncherModel.colorsEditDay = true },
        )
        Spacer(Modifier.weight(1f))
        val resetLabel = stringResource(R.string.l_s_colors_reset)
        // Reset: restores this editor's colours to the defaults.
        Pressable(
            modifier = Modifier.height(m.dp(dims.ctl))
                .clip(RoundedCornerShape(m.dp(dims.ctl / 2)))
                .background(LocalPalette.current.btnSet),
            contentDescription = resetLabel,
            onClick = { LauncherModel.resetColors() },
        ) { pressed ->
            if (pressed) {
                Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
            }
            Box(
                modifier = Modifier.fillMaxHeight().padding(horizontal = m.dp(dims.pillPad)),
                contentAlignment = Alignment.Center,
            ) {
                Txt(resetLabel, s.f2, weight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun SlidersCard(
    dims: SettingsDims,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.(Modifier) -> Unit,
) {
    val m = LocalMetrics.current
    // Each slider row gets an equal share of the card's height.
    Card(modifier) { slidersCardContent(m, dims, content) }
}

// Slider card layouts and the gradient track builders for the launcher settings.

// Hue stops fill the first 90% of the track; the last tenth is a fixed end colour.
private fun hueTrack(light: Boolean, accent: Boolean): Brush {
    // Seven stops for hues 0 to 360 in steps of 60 sit at h/360 × 0.9, i.e. 0, 0.15 … 0.9, and hue
    // 360 wraps to 0 through %. The end colour starts at 0.901, so the change at the 0.9 mark is a
    // hard edge rather than a blend. Accent tracks come from LauncherColors.accent; background
    // tracks use fixed HSL saturation and lightness for light and dark.
    val stops = (0..360 step 60).map { h ->
        h / 360f * 0.9f to if (accent) LauncherColors.accent(light, h)
        else Color.hsl(h % 360f, if (light) 0.50f else 0.35f, if (light) 0.85f else 0.24f)
    } + listOf(
        0.901f to if (accent) LauncherColors.accent(light, ColorSet.HUE_NEUTRAL) else if (light) Color.White else Color.Black,
        1.0f to if (accent) LauncherColors.accent(light, ColorSet.HUE_NEUTRAL) else if (light) Color.White else Color.Black,
    )
    return Brush.horizontalGradient(*stops.toTypedArray())
}

/**
 * A neutral hue gives a flat grey track. Otherwise the track runs from grey to the hue at 0.60
 * saturation in light mode or 0.45 in dark, at lightness 0.86 or 0.20.
 */
private fun satTrack(light: Boolean, hue: Int): Brush {
    val l = if (light) 0.86f else 0.20f
    if (ColorSet.neutral(hue)) return Brush.horizontalGradient(
        listOf(Color.hsl(0f, 0f, l), Color.hsl(0f, 0f, l))
    )
    val h = hue % 360f
    return Brush.horizontalGradient(
        listOf(Color.hsl(h, 0f, l), Color.hsl(h, if (light) 0.60f else 0.45f, l))
    )
}

@Composable
private fun CompactSliderCard(
    label: String,
    value: Int,
    top: Int,
    dims: SettingsDims,
    modifier: Modifier,
    track: Brush,
    enabled: Boolean = true,
    onRelease: () -> Unit = { LauncherModel.saveColors() },
    onChange: (Int) -> Unit,
) {
    // The label sits above the slider, and the slider takes the card's remaining height. Padding
    // is padEnd on both sides and half of padV at top and bottom. onRelease defaults to
    // saveColors; the wallpaper cards pass saveWallpaper instead.
    val m = LocalMetrics.current
    Card(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().padding(
                start = m.dp(dims.padEnd),
                end = m.dp(dims.padEnd),
                top = m.dp(dims.padV / 2),
                bottom = m.dp(dims.padV / 2),
            ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Txt(label, dims.sub)
            ColorSlider(
                value,
                top,
                dims,
                track,
                Modifier.fillMaxWidth().weight(1f),
                onChange,
                enabled,
                onRelease,
            )
        }
    }
}

@Composable
private fun slidersCardContent(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    content: @Composable ColumnScope.(Modifier) -> Unit,
) {
    // Every child receives the same full-width weight(1f) modifier, so however many rows the
    // content emits, they split the padded height equally.
    val cardContentModifier = Modifier.fillMaxSize().padding(
        start = metrics.dp(dims.padStart),
        end = metrics.dp(dims.padEnd),
        top = metrics.dp(dims.padV),
        bottom = metrics.dp(dims.padV),
    )
    Column(modifier = cardContentModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val targetModifier = Modifier.weight(1f).fillMaxWidth()
        content(targetModifier)
    }
}

/**
 * Settings card for the wallpaper: a title, a subtitle that depends on whether glass is active,
 * and the wallpaper thumbnails. Portrait stacks the text above the thumbnails; otherwise they
 * share one row.
 */
@Composable
private fun WallpaperCard(d: SettingsDims, glassActive: Boolean, modifier: Modifier, portrait: Boolean = false) {
    // The subtitle depends on whether glass is active and takes the accent colour when it is not.
    // The title block is passed as a lambda so WallpaperCardBody can give it the full width in
    // portrait or a fixed 22% in landscape.
    val metrics = LocalMetrics.current
    val s = metrics.spec
    val ctx = LocalContext.current
    // Re-checked whenever the wallpaper version changes
    val exists = remember(LauncherModel.wallpaperVer) { WallpaperImport.file(ctx).exists() }
    val content: @Composable (Modifier) -> Unit = { mod ->
        Column(verticalArrangement = Arrangement.spacedBy(metrics.dp(4)), modifier = mod) {
            Txt(stringResource(R.string.l_s_wallpaper), s.f2)
            val subtitleRes = if (glassActive) R.string.l_s_wallpaper_sub_glass else R.string.l_s_wallpaper_sub_solid
            Txt(
                stringResource(subtitleRes), d.sub, color = if (glassActive) Pal.SEC else LocalAccent.current,
                maxLines = 3
            )
        }
    }
    // The thumbnails: the custom one only once it exists; with a solid rail they are dimmed and
    // take no taps.
    Card(modifier) { WallpaperCardBody(metrics, d, s, exists, glassActive, portrait, content) }
}

// Body of the wallpaper card: the title and the wallpaper thumbnails, stacked in a column in portrait
// and side by side in a row otherwise.
@Composable
internal fun WallpaperCardBody(metrics: LauncherMetrics, dims: SettingsDims, spec: LauncherSpec, hasCustom: Boolean,
                               active: Boolean, isPortrait: Boolean, title: @Composable (Modifier) -> Unit) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(
                start = metrics.dp(dims.padStart),
                end = metrics.dp(dims.padEnd),
                top = metrics.dp(dims.padV),
                bottom = metrics.dp(dims.padV),
            )
    ) {
        val g = spec.g
        // tier is the number of thumbnails WallpaperThumbs draws. Festive-or-none, two built-ins
        // and the gallery tile make four, and an existing custom file makes five.
        val tier = if (hasCustom) 5 else 4
        // Height kept free below the thumbnails.
        val thumbHeightReserve = (dims.sub * 1.3).roundToInt() + spec.g4
        val alpha = Modifier.alpha(if (active) 1f else WALLPAPER_OFF_ALPHA)

        if (isPortrait) {
            // Covers the title and the subtitle at 1.3 line height plus the 4 between them, e.g.
            // f2 20 and sub 14 give round(44.2) = 44, plus 4 = 48.
            val titleHeight = ((spec.f2 + dims.sub) * 1.3).roundToInt() + 4
            // Thumb width: the largest that fits both the remaining height and the width split into tier frames.
            val thumbW = minOf(
                (constraints.maxHeight - titleHeight - g - thumbHeightReserve) * spec.w / spec.h,
                (constraints.maxWidth - (tier - 1) * g) / tier,
            )
            // Thumbnails take the screen's aspect ratio from spec.w and spec.h. Width is the
            // smaller of what the height allows and an equal split of the width among tier frames,
            // e.g. width 600, g 12 and tier 5 give (600 − 48)/5 = 110.
            val thumbH = thumbW * spec.h / spec.w
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(g)),
                horizontalAlignment = Alignment.Start
            ) {
                title(Modifier.fillMaxWidth())
                // SpaceBetween spreads the thumbnails across the full width, and the alpha fades
                // them when the rail is not glass.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .then(alpha),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) { WallpaperThumbs(active, hasCustom, thumbW, thumbH, dims) }

            }
        } else {
            // Landscape gives the text 22% of the width and the thumbnails the rest minus one gap,
            // in 16:9 frames. With width 1000, height 120, g 12, reserve 22 and tier 4: rowWidth
            // is 768, the width limit (768 − 36)/4 = 183, and the height limit 98 × 16/9 = 174.
            // The thumbnails are therefore 174 × 97.
            val titleWidth = constraints.maxWidth * 22 / 100
            val rowWidth = constraints.maxWidth - titleWidth - g
            // Thumbs use a 16:9 frame here.
            val thumbW = minOf(
                (constraints.maxHeight - thumbHeightReserve) * 16 / 9,
                (rowWidth - (tier - 1) * g) / tier,
            )
            val thumbH = thumbW * 9 / 16
            Row(
                Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(metrics.dp(g)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                title(Modifier.width(metrics.dp(titleWidth)))
                // The thumbnails line up at the end of the remaining space, g apart.
                Row(
                    Modifier
                        .weight(1f)
                        .then(alpha),
                    horizontalArrangement = Arrangement.spacedBy(metrics.dp(g), Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) { WallpaperThumbs(active, hasCustom, thumbW, thumbH, dims) }

            }
        }
    }
}

// Row of wallpaper choices, each shown as a thumbnail with its preview.
@Composable
private fun WallpaperThumbs(glass: Boolean, hasCustom: Boolean, thumbW: Int, thumbH: Int, dims: SettingsDims) {
    // The order is fixed: festive-or-none, the two built-ins, the custom image only when its file
    // exists, and the gallery tile last. Selection compares model.wallpaper with each id. glass is
    // passed to every tile as enabled, so a solid rail makes them untappable as well as faded.
    val metrics = LocalMetrics.current
    val model = LauncherModel
    val pal = LocalPalette.current

    // A festive wallpaper, when there is one, takes the place of the "none" choice.
    model.festiveWallpaper?.let { festiveId ->
        val name = stringResource(
            if (festiveId == WallpaperId.TREE) R.string.l_s_wallpaper_tree
            else R.string.l_s_wallpaper_winter_road
        )
        WallpaperThumb(name, model.wallpaper == festiveId, glass, thumbW, thumbH, dims,
            { model.chooseWallpaper(festiveId) }) {
            WallpaperPreview(festiveId, model.wallpaperVer, thumbW, thumbH)
        }
    } ?: run {
        // The none tile draws the current palette's background gradient with an accent block in
        // the corner instead of loading an image.
        WallpaperThumb(
            stringResource(R.string.l_s_wallpaper_none),
            model.wallpaper == WallpaperId.NONE,
            glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.NONE) },
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.linearGradient(pal.bgStops.map { it.second })),
                content = {
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth(0.25f)
                            .fillMaxHeight(0.4f)
                            .background(pal.accent),
                    )
                },
            )
        }
    }

    WallpaperThumb(
        stringResource(R.string.l_s_wallpaper_headswap),
        model.wallpaper == WallpaperId.HEADSWAP,
        glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.HEADSWAP) },
    ) { WallpaperPreview(WallpaperId.HEADSWAP, model.wallpaperVer, thumbW, thumbH) }
    WallpaperThumb(
        stringResource(R.string.l_s_wallpaper_mountains),
        model.wallpaper == WallpaperId.MOUNTAINS,
        glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.MOUNTAINS) },
    ) { WallpaperPreview(WallpaperId.MOUNTAINS, model.wallpaperVer, thumbW, thumbH) }

    if (hasCustom) {
        WallpaperThumb(
            stringResource(R.string.l_s_wallpaper_custom),
            model.wallpaper == WallpaperId.CUSTOM,
            glass, thumbW, thumbH, dims, { model.chooseWallpaper(WallpaperId.CUSTOM) },
        ) { WallpaperPreview(WallpaperId.CUSTOM, model.wallpaperVer, thumbW, thumbH) }
    }
    // The gallery tile is never marked selected; tapping it only calls
    // LauncherActions.openWallpaperPicker.
    WallpaperThumb(
        stringResource(R.string.l_s_wallpaper_gallery), false, glass, thumbW, thumbH, dims,
        { LauncherActions.openWallpaperPicker() },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppGlyph(metrics.glyphSize(26), LocalPalette.current.ink2)
        }
    }
}

/**
 * Wallpaper thumbnail, decoded off the main thread and reloaded whenever
 * the wallpaper id, its version or the requested size changes.
 */
@Composable
private fun WallpaperPreview(id: WallpaperId, ver: Int, w: Int, h: Int) {
    val context = LocalContext.current
    val image by produceState<ImageBitmap?>(initialValue = null, id, ver, w, h) {
        value = withContext(Dispatchers.IO) {
            loadWallpaperPreview(context, id, ver, w, h)
        }
    }
    // Until the bitmap arrives, the tile shows SURFACE_HI. Crop fills the frame and trims the
    // image where its aspect ratio differs.
    Box(Modifier.fillMaxSize().background(Pal.SURFACE_HI), contentAlignment = Alignment.TopStart) {
        image?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

// Pressable wallpaper preview tile with its label below, an optional selection ring
// and a pressed overlay.
@Composable
private fun WallpaperThumb(
    label: String, selected: Boolean, enabled: Boolean,
    w: Int, h: Int, dims: SettingsDims, onTap: () -> Unit, content: @Composable BoxScope.() -> Unit,
) {
    // Corner radii follow the smaller side: outer min/8 but at least 3, inner min/10 but at least
    // 2, e.g. 174 × 97 gives 12 and 9. The selection ring is a border dims.ring wide; the content
    // is padded by twice that and clipped to the inner shape, so the image sits inside the ring
    // with a margin.
    val m = LocalMetrics.current; val accent = LocalAccent.current
    val shape = RoundedCornerShape(m.dp(max(3, min(w, h) / 8)))
    val inner = RoundedCornerShape(m.dp(max(2, min(w, h) / 10)))
    Column(Modifier.width(m.dp(w)), verticalArrangement = Arrangement.spacedBy(m.dp(m.spec.g4)), horizontalAlignment = Alignment.CenterHorizontally) {
        Pressable(Modifier.size(m.dp(w), m.dp(h)).clip(shape), enabled, label, onClick = onTap) { pressed ->
            Box(Modifier.matchParentSize()
                .then(if (selected) Modifier.border(m.dp(dims.ring), accent, shape) else Modifier)
                .padding(m.dp(dims.ring * 2)).clip(inner)) {
                content()
                // The pressed overlay is drawn after the content so that it tints over the image.
                if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
            }
        }
        // The label is TEXT when selected and SEC otherwise, centred across the thumbnail width.
        Txt(label, dims.sub, Modifier.fillMaxWidth(), if (selected) Pal.TEXT else Pal.SEC, align = TextAlign.Center)
    }
}

// A label followed by a color slider that takes the remaining width.
@Composable
private fun ColorSliderRow(
    label: String,
    value: Int,
    top: Int,
    dims: SettingsDims,
    modifier: Modifier,
    brush: Brush,
    enabled: Boolean = true,
    onRelease: () -> Unit = { LauncherModel.saveColors() },
    onChange: (Int) -> Unit,
) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec

    // Label and slider share the row 34:66 by weight, and the label may wrap to two lines.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(label, spec.f2, Modifier.weight(0.34f), maxLines = 2)
        ColorSlider(
            value = value,
            top = top,
            dims = dims,
            brush = brush,
            modifier = Modifier
                .weight(0.66f)
                .fillMaxHeight(),
            onChange = onChange,
            enabled = enabled,
            onRelease = onRelease,
        )
    }
}

@Composable
private fun ColorSlider(
    value: Int,
    top: Int,
    dims: SettingsDims,
    brush: Brush,
    modifier: Modifier,
    onChange: (Int) -> Unit,
    enabled: Boolean = true,
    onRelease: () -> Unit = { LauncherModel.saveColors() },
) {
    val metrics = LocalMetrics.current
    val density = LocalDensity.current
    val knobDp = metrics.dp(dims.knob)
    val knobPx = with(density) { knobDp.toPx() }

    // With rememberUpdatedState, the handlers, which are rebuilt only when top or travel changes,
    // still call the latest onChange and onRelease the caller passes.
    val onChangeState = rememberUpdatedState(onChange)
    val onReleaseState = rememberUpdatedState(onRelease)

    BoxWithConstraints(modifier = modifier) {
        // The knob centre travels between half a knob from each edge of the track.
        val widthPx = with(density) { maxWidth.toPx() }
        // Floor of 1 keeps the handlers from dividing by zero when the track is no wider than the knob.
        val travel = (widthPx - knobPx).coerceAtLeast(1f)
        // A top of 0 or less gives fraction 0 instead of dividing by zero, and values outside
        // 0..top are clamped so the knob stays on the track. For example, value 64, top 255 and
        // travel 200 put the knob about 50 px from the start.
        val fraction = if (top > 0) (value.toFloat() / top).coerceIn(0f, 1f) else 0f

        // A tap sets the value where it lands; a drag follows the finger. Both map a touch x to
        // 0..top, measured from the knob centre. With width 220, knob 20 and top 255, x = 110 gives
        // 100 / 200 = 0.5, so 127.5 rounds to 128.
        val tap = remember(top, travel) { ColorSliderTapHandler(onChangeState, knobPx / 2f, travel, top, onReleaseState) }
        val drag = remember(top, travel) { ColorSliderDragHandler(onReleaseState, onChangeState, knobPx / 2f, travel, top) }
        // A disabled slider gets no pointer input at all, so it shows its value but ignores taps
        // and drags.
        val input = if (enabled) {
            // Keyed on top and travel because the handlers capture them, so the detectors restart
            // when either changes.
            Modifier.pointerInput(top, travel, tap).pointerInput(top, travel, drag)
        } else {
            Modifier
        }

        Box(
            Modifier
                .fillMaxSize()
                .then(input),
        ) {
            // The track is half a knob tall, centred vertically, rounded at 50% and full width,
            // while the knob's left edge moves within travel.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(knobDp / 2)
                    .clip(RoundedCornerShape(50))
                    .background(brush),
            )
            // The lambda form of offset is applied at placement, so moving the knob does not
            // trigger a new measure.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset { IntOffset((fraction * travel).roundToInt(), 0) }
                    .size(knobDp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}

@Composable
private fun RailSizeCard(
    dims: SettingsDims,
    modifier: Modifier
) {
    // The CUT option exists only when spec.h480 is set. With four options the labels use 0.8 × f2
    // instead of 0.9 × f2, e.g. 16 or 18 for f2 20. Portrait shows the spec's rs under the
    // l_s_rail_bottom title; landscape shows model.railSize.
    val s = LocalMetrics.current.spec
    val model = LauncherModel
    val rsOpts = buildList {
        if (s.h480) add(RailSize.CUT to stringResource(R.string.l_s_rail_cut))
        add(RailSize.SMALL to stringResource(R.string.l_s_rail_small))
        add(RailSize.MEDIUM to stringResource(R.string.l_s_rail_medium))
        add(RailSize.NORMAL to stringResource(R.string.l_s_rail_normal))
    }
    val sel = if (s.portrait) s.rs else model.railSize
    LookRow(
        stringResource(if (s.portrait) R.string.l_s_rail_bottom else R.string.l_s_rail_size),
        null,
        dims,
        modifier
    ) {
        val labelFs = (s.f2 * if (rsOpts.size > 3) 0.8f else 0.9f).roundToInt()
        Segmented(rsOpts, sel, dims, labelFs, remember { { size: RailSize -> model.chooseRailSize(size) } })
    }
}

@Composable
private fun RailStyleCard(
    dims: SettingsDims,
    modifier: Modifier
) {
    // Two options, solid and glass. GLASS is what enables the wallpaper blur, dim and thumbnails
    // on the COLORS page.
    val model = LauncherModel
    LookRow(stringResource(R.string.l_s_rail_style), null, dims, modifier) {
        val opts = listOf(
            RailStyle.SOLID to stringResource(R.string.l_s_style_solid),
            RailStyle.GLASS to stringResource(R.string.l_s_style_glass)
        )
        Segmented(
            opts,
            model.railStyle,
            dims,
            LocalMetrics.current.spec.f2,
            remember { { style: RailStyle -> model.chooseRailStyle(style) } }
        )
    }
}

/**
 * Map scale, as four tiers (smaller · auto · larger · largest) with a −/+ stepper.
 * The label sits in the same row as the control.
 * Changed via [LauncherModel.chooseMapScale].
 */
@Composable
private fun MapScaleCard(pkg: String, dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    // The shown label is clamped into 0..3, so an out-of-range stored tier shows the nearest end.
    // The buttons enable only for tier > 0 and tier < 3 and send tier − 1 or tier + 1; at tier 3,
    // for example, + is disabled and − sends 2. The second tier reuses the theme's auto string.
    val tier = LauncherModel.mapScale(pkg)
    // Labels for the four tiers, indexed by tier.
    val tiers = listOf(
        R.string.l_s_scale_smaller,
        R.string.l_s_theme_auto,
        R.string.l_s_scale_larger,
        R.string.l_s_scale_largest,
    )
    Card(modifier) {
        Row(
            Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(stringResource(R.string.l_s_map_scale), spec.f2, Modifier.weight(1f))
            // Each button's description is the smaller or larger label, not the sign drawn on it.
            stringResource(R.string.l_s_scale_smaller).let { l ->
                val can = tier > 0
                StepButton("\u2212", l, can, dims) { LauncherModel.chooseMapScale(pkg, tier - 1) }
            }
            Box(Modifier.width(metrics.dp(dims.stepValueW)), contentAlignment = Alignment.Center) {
                Txt(stringResource(tiers[tier.coerceIn(0, tiers.size - 1)]), spec.f2, weight = FontWeight.SemiBold)
            }
            stringResource(R.string.l_s_scale_larger).let { l ->
                val can = tier < tiers.size - 1
                StepButton("+", l, can, dims) { LauncherModel.chooseMapScale(pkg, tier + 1) }
            }
        }
    }
}

@Composable
private fun StepButton(sign: String, contentDescription: String, enabled: Boolean, dims: SettingsDims, onClick: () -> Unit) {
    // A circle one control wide. It fades to 40% and is disabled when the step would leave the
    // range.
    val metrics = LocalMetrics.current
    val ctl = metrics.dp(dims.ctl)
    // -/+ circles use the palette's btnSet colour.
    val btnSet = LocalPalette.current.btnSet
    Pressable(
        Modifier
            .size(ctl)
            .clip(CircleShape)
            .background(btnSet)
            .alpha(if (enabled) 1f else 0.4f),
        enabled = enabled,
        contentDescription = contentDescription,
        onClick = onClick,
    ) {
        Txt(sign, metrics.spec.f2, weight = FontWeight.Bold)
    }
}

@Composable
fun StepButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Public overload with a text label at f1 and a pressed tint. Its size comes entirely from the
    // caller's modifier.
    val metrics = LocalMetrics.current
    Pressable(modifier = modifier, onClick = onClick) { pressed ->
        if (pressed) {
            Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        }
        Box(
            Modifier.matchParentSize(),
            contentAlignment = Alignment.Center
        ) {
            Txt(text, metrics.spec.f1, weight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun AaServerHintCard(dims: SettingsDims, modifier: Modifier) {
    // Text-only card in the secondary colour, up to two lines. It appears only below the restart
    // card for the compared package with hints on.
    val metrics = LocalMetrics.current
    Card(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            contentAlignment = Alignment.CenterStart
        ) {
            Txt(
                stringResource(R.string.l_nav_aa_server_hint),
                dims.sub,
                color = Pal.SEC,
                maxLines = 2,
            )
        }
    }
}

// Re-checks the permission every two seconds so the UI follows changes made in system settings.
@Composable
private fun hasBackgroundLocation(pkg: String): Boolean {
    // Starts at true, so no warning appears before the first check. Each pass reads the permission
    // on the IO dispatcher and then waits LOCATION_RECHECK_MS. produceState is keyed on pkg, so it
    // restarts the loop for another package and cancels it when the caller stops composing this
    // function.
    val context = LauncherModel.context
    val granted by produceState(initialValue = true, pkg) {
        while (true) {
            value = withContext(Dispatchers.IO) {
                context.packageManager.checkPermission(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    pkg
                ) == PackageManager.PERMISSION_GRANTED
            }
            delay(LOCATION_RECHECK_MS)
        }
    }
    return granted
}

@Composable
private fun LocationHintCard(pkg: String, dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val displayed = stringResource(R.string.l_nav_location_hint)
    // The click opens the navigator's app settings through LauncherActions.openAppSettings,
    // remembered per package. Once the permission is granted, the polling above removes this card.
    val onClick = remember(pkg) { { LauncherActions.openAppSettings(pkg) } }
    ActionCard(displayed, modifier, onClick) { LocationHintCardContent(metrics, dims, displayed) }
}

// Content of the location hint card: the hint text, vertically centred at the start.
@Composable
private fun LocationHintCardContent(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    text: String,
) {
    Box(
        Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
        contentAlignment = Alignment.CenterStart,
    ) { Txt(text, dims.sub, color = Pal.SEC, maxLines = 2) }
}

@Composable
private fun SwitchCard(
    label: String, on: Boolean, dims: SettingsDims, modifier: Modifier,
    sub: String? = null, onChange: (Boolean) -> Unit
) {
    // The card shows the label alone, or the label over a secondary sub line. The switch area is
    // switchW by ctl at the end, with a fixed 8 of end padding. onChange receives !on, the
    // opposite of the shown state, and remember(onChange, on) rebuilds the click when either
    // changes.
    val metrics = LocalMetrics.current
    val s = metrics.spec
    val accent = LocalAccent.current
    val palette = LocalPalette.current

    Card(modifier) {
        Row(
            Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(8)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (sub == null) {
                Txt(label, s.f2, maxLines = 2, modifier = Modifier.weight(1f))
            } else {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(metrics.dp(4)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Txt(label, s.f2, maxLines = 2)
                    Txt(sub, dims.sub, color = Pal.SEC)
                }
            }
            // Tapping the switch reports the toggled state.
            Pressable(
                modifier = Modifier.width(metrics.dp(dims.switchW)).height(metrics.dp(dims.ctl)),
                contentDescription = label,
                onClick = remember(onChange, on) { { onChange(!on) } },
            ) { pressed ->
                SwitchCardPressable(metrics, dims, on, accent, palette, enabled = true)
            }
        }
    }
}

@Composable
private fun BoxScope.SwitchCardPressable(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    checked: Boolean,
    activeColor: Color,
    palette: LauncherPalette,
    enabled: Boolean,
) {
    // Hand-drawn switch: a pill-shaped track with a round thumb that sits at the end when checked.
    Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .width(metrics.dp(dims.trackW))
                .height(metrics.dp(dims.trackH))
                .clip(RoundedCornerShape(metrics.dp(dims.trackH / 2)))
                // Off: the option-button colour. On: the accent.
                .background(if (checked) activeColor else palette.btnSet)
                .padding(metrics.dp(dims.knobPad)),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The knob is white when on and palette.fg3 when off; knobPad insets it from the
            // track's edges.
            Box(
                Modifier
                    .size(metrics.dp(dims.knob))
                    .clip(CircleShape)
                    .background(if (checked) Pal.WHITE else palette.fg3),
            )
        }
    }
}

/** Navigator selectors in rows of two, in the order given by [NavigatorPick.tiles]; tiles for
 *  packages that are not installed are dimmed and can't be selected. */
@Composable
private fun NavigatorTiles(dims: SettingsDims, rowH: Int, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val model = LauncherModel
    val installedPackages = model.installedPackages
    // Rows of two at a fixed height, spaced by the card gap.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
        horizontalAlignment = Alignment.Start,
    ) {
        // NavigatorPick.tiles picks the list from the arabic and chinese flags. chunked(2) leaves
        // a single tile in the last row when the count is odd, and its weight then gives it the
        // full row width.
        for (row in NavigatorPick.tiles(model.arabic, model.chinese).chunked(2)) {
            Row(
                Modifier
                    .height(metrics.dp(rowH))
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) {
                for (pkg in row) {
                    val installed = pkg in installedPackages
                    // Every package from NavigatorPick.tiles needs an entry in NAV_LABELS, because
                    // getValue throws for a missing key.
                    val label = stringResource(NAV_LABELS.getValue(pkg))
                    // A tile is selected only when its package is both chosen and installed, so a
                    // stored navigator that is no longer installed shows no highlight.
                    OptionBox(
                        selected = installed && model.navigatorPkg == pkg,
                        modifier = Modifier.weight(1f).fillMaxHeight().alpha(if (installed) 1f else 0.4f),
                        shape = RoundedCornerShape(metrics.dp(spec.radius)),
                        label = label,
                        color = Pal.SURFACE,
                        enabled = installed,
                        onClick = remember(pkg) { { model.setNavigator(pkg) } },
                    ) {
                        NavigatorTileContent(metrics, dims, pkg, installed, label, spec)
                    }
                }
            }
        }
    }
}

@Composable
private fun NavigatorTileContent(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    pkg: String,
    installed: Boolean,
    label: String,
    spec: LauncherSpec,
) {
    Row(
        Modifier.fillMaxSize().padding(horizontal = metrics.dp(dims.tileGap)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.tileGap)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PackageCircle(pkg, dims.tileIcon, installed)
        Txt(label, spec.f2, weight = FontWeight.SemiBold)
    }
}

@Composable
private fun PackageCircle(pkg: String, sizePx: Int, installed: Boolean) {
    val metrics = LocalMetrics.current
    // A package with no icon, or one that is not installed, keeps the empty SURFACE_HI circle.
    Box(
        Modifier.size(metrics.dp(sizePx)).clip(CircleShape).background(Pal.SURFACE_HI),
    ) {
        // The icon is only looked up for installed packages.
        if (installed)
            rememberPackageIcon(pkg)?.let { bmp ->
                Image(bmp, null, modifier = Modifier.fillMaxSize())
            }
    }
}

/** Card for picking one player from a list of options. */
@Composable
private fun PlayersCard(
    label: String,
    opts: List<PlayerOpt>,
    selected: PlayerOpt?,
    dims: SettingsDims,
    modifier: Modifier,
    onPick: (PlayerOpt) -> Unit,
) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    // The measurer is remembered here and passed down, so playersCardContent can measure the label
    // without creating a new measurer on each composition.
    val textMeasurer = rememberTextMeasurer()
    Card(modifier) {
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
        ) {
            // Called on the BoxWithConstraints scope, so the content can size itself to the
            // width left after padStart and padEnd; the "more" entry (null) opens Players.
            playersCardContent(
                textMeasurer,
                label,
                metrics,
                spec,
                dims,
                opts,
                selected,
            ) { it?.let(onPick) }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.playersCardContent(
    measurer: TextMeasurer, rowLabel: String,
    metrics: LauncherMetrics, spec: LauncherSpec, dims: SettingsDims,
    players: List<PlayerOpt?>, playerOpt: PlayerOpt?,
    onTap: (PlayerOpt?) -> Unit
) {
    val labelTextPx = metrics.sp(spec.f2)
    val labelFam = LauncherFonts.family(LocalContext.current, false, FontWeight.Normal)
    // The label is measured at f2 with LauncherFonts' normal family, so the icon count can be
    // worked out before layout.
    val labelW = measurer.measure(rowLabel, TextStyle(fontSize = labelTextPx, fontFamily = labelFam)).size.width
    // count how many icon slots fit beside the label; when not all players fit,
    // the last slot becomes a "more" button
    val ringPx = dims.ring * 4
    // baseSlot equals PlayerIcon's size, the icon plus four ring widths. The visible gap is
    // playerGap − 2·ring, never below 0.
    val baseSlot = dims.playerIcon + ringPx           // icon plus its ring
    val step = baseSlot + maxOf(0, dims.playerGap - dims.ring * 2)   // slot plus gap
    val room = constraints.maxWidth - labelW - spec.g
    // maxAll is the largest n with n·baseSlot + (n − 1)·gap ≤ room, and at least 1. With icon 48,
    // ring 2 and playerGap 12: slot 56, gap 8, step 64. A room of 300 gives (300 + 8)/64 = 4, and
    // 4 × 56 + 3 × 8 = 248 fits, while 5 would need 312.
    val maxAll = maxOf(1, (room + step - baseSlot) / step)
    // When the players do not all fit, the last slot becomes null, the more entry. Six players
    // with maxAll 4 show three players and then more; with maxAll 1 only the more entry remains.
    val shown = if (players.size <= maxAll) players else (players.take(maxAll - 1) + null)
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(maxOf(0, dims.playerGap - dims.ring * 2))),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // the label takes the spare width, so the icons park at the right edge
        Txt(rowLabel, spec.f2, Modifier.weight(1f))
        shown.forEach { entry ->
            val selected = entry != null && entry == playerOpt
            PlayerIcon(entry, selected, dims) {
                // The more entry calls LauncherActions.openPlayers itself, so onTap only ever
                // receives real entries.
                if (entry == null) LauncherActions.openPlayers() else onTap(entry)
            }
        }
    }
}

@Composable
private fun PlayerIcon(entry: PlayerOpt?, selected: Boolean, dims: SettingsDims, onTap: () -> Unit) {
    // The bitmap is remembered per package. The box is playerIcon + 4 × ring wide; the filled
    // circle has radius playerIcon/2, and rings are stroked inside that radius.
    val metrics = LocalMetrics.current
    val accent = LocalAccent.current
    val pal = LocalPalette.current
    val desc = when (entry) {
        is PlayerOpt.App -> LauncherModel.packageLabel(entry.pkg)
        PlayerOpt.Last -> stringResource(R.string.l_s_last)
        null -> stringResource(R.string.l_s_more)
    }
    Pressable(
        Modifier.size(metrics.dp(dims.playerIcon + dims.ring * 4)).clip(CircleShape),
        contentDescription = desc, onClick = onTap
    ) { pressed ->
        val bmp = if (entry is PlayerOpt.App) remember(entry.pkg) { LauncherModel.packageIconBitmap(entry.pkg) } else null
        Canvas(Modifier.matchParentSize()) {
            val rPx = metrics.dp(dims.playerIcon / 2).toPx()
            val ringPx = metrics.dp(dims.ring).toPx()
            val sepPx = metrics.dp(dims.sep).toPx()
            val ringThick = if (selected) metrics.dp(maxOf(dims.ring, dims.sel)).toPx() else ringPx
            // An unselected app with a bitmap is drawn as its icon at 60% of the box on a
            // full-size plate, with no ring. return@Canvas skips the ring step, so pressing such
            // an icon draws no pressed ring.
            if (!selected && bmp != null) {
                // app icon on a plate, without a ring
                drawCircle(pal.surfaceStrong, radius = size.minDimension / 2)
                val dst = size.width * 0.6f
                drawImage(
                    image = bmp, srcSize = IntSize(bmp.width, bmp.height),
                    dstOffset = IntOffset(((size.width - dst) / 2f).toInt(), ((size.height - dst) / 2f).toInt()),
                    dstSize = IntSize(dst.toInt(), dst.toInt()),
                    filterQuality = FilterQuality.None
                )
                return@Canvas
            }
            // The more entry fills with surfaceDeep and a selected entry with accent; apps without
            // a bitmap and Last use surfaceStrong.
            val fillCol = when {
                entry == null -> pal.surfaceDeep
                selected -> accent
                else -> pal.surfaceStrong
            }
            drawCircle(fillCol, radius = rPx)
            // ring, flat (selection reads by thickness)
            fun ring(color: Color, thickness: Float) = drawCircle(
                color, radius = rPx - thickness / 2, style = Stroke(width = thickness)
            )
            // Selection wins over pressed, so a pressed selected icon keeps its accent ring, drawn
            // at the larger of ring and sel. An idle ordinary entry gets a thin sep-width ring in
            // its own fill colour.
            when {
                selected -> ring(accent, ringThick)
                pressed -> ring(pal.accentHi.copy(alpha = 0.6f), ringThick)
                entry == null -> ring(pal.surfaceLine, ringPx)
                else -> ring(pal.surfaceStrong, sepPx)
            }
        }
    }
}

@Composable
private fun MapSideCard(d: SettingsDims, modifier: Modifier) {
    val m = LocalMetrics.current
    // Captions scale with spec.t relative to 96, never below 1.
    val spec = m.spec
    // For example, t 120 gives 1.25, so a base padding of 24 becomes 30 through sideScale.
    val u = (spec.t / 96.0)
    val model = LauncherModel
    // Two rows of two: QUAD with the map on the right (left = false) and on the left, then the two
    // wide layouts labelled 2 : 1 and 1 : 2.
    val grp = listOf(
        listOf(
            LayoutOpt(
                HomeLayout.QUAD, false,
                stringResource(R.string.l_s_right)
            ),
            LayoutOpt(HomeLayout.QUAD, true, stringResource(R.string.l_s_left))
        ),
        listOf(
            // A ratio pick keeps the stored map side.
            LayoutOpt(HomeLayout.WIDE_LEFT, model.mapLeft, "2 : 1"),
            LayoutOpt(HomeLayout.WIDE_RIGHT, model.mapLeft, "1 : 2")
        )
    )
    // Each option shows its miniature; a side pick also switches the layout to QUAD.
    Card(modifier) { m.MapSideCardContent(u, grp, model) }
}

/**
 * Card content of the map-side card: a title, then one row of layout options
 * per entry of [list], each option showing a miniature of its layout.
 */
@Composable
internal fun LauncherMetrics.MapSideCardContent(d: Double, list: List<List<LayoutOpt>>, model: LauncherModel) {
    // s scales every padding, gap and miniature gap by d through sideScale, where d is the t/96
    // factor from MapSideCard.
    fun s(v: Int): Int = sideScale(d, v)
    Column(
        Modifier.fillMaxSize().padding(
            start = dp(s(24)), top = dp(s(14)), end = dp(s(24)), bottom = dp(s(20)),
        ),
        verticalArrangement = Arrangement.spacedBy(dp(s(14))),
        horizontalAlignment = Alignment.Start,
    ) {
        Txt(
            stringResource(R.string.l_s_layout),
            spec.f2,
        )

        list.forEach { row ->
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dp(s(24))),
                verticalAlignment = Alignment.Top,
            ) {
                // QUAD options are selected only when the side matches as well; the wide layouts
                // match on layout alone. Every pick goes through chooseHomeLayout with the
                // option's layout and left flag.
                row.forEach { opt ->
                    val selected = model.homeLayout == opt.layout &&
                        (opt.layout != HomeLayout.QUAD || model.mapLeft == opt.left)
                    OptionBox(
                        selected = selected,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        shape = RoundedCornerShape(dp(spec.radius)),
                        label = opt.label,
                        color = Color.Transparent,
                        onClick = { model.chooseHomeLayout(opt.layout, opt.left) },
                    ) {
                        Column(
                            Modifier.fillMaxSize().padding(dp(s(10))),
                            verticalArrangement = Arrangement.spacedBy(dp(s(8))),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Ltr {
                                // QUAD options draw HomeMiniature mirrored by their left flag; the
                                // wide ones draw TwoMiniature, told whether the layout is
                                // WIDE_LEFT.
                                if (opt.layout == HomeLayout.QUAD) {
                                    HomeMiniature(
                                        opt.left, s(6),
                                        Modifier.weight(1f).fillMaxWidth(),
                                    )
                                } else {
                                    TwoMiniature(
                                        opt.layout == HomeLayout.WIDE_LEFT, s(6),
                                        Modifier.weight(1f).fillMaxWidth(),
                                    )
                                }
                            }
                            Txt(
                                opt.label,
                                spec.f2,
                                weight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PortraitLayoutCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val sc = spec.t / 96.0
    val model = LauncherModel
    // In portrait the map-side flag puts the music card on top.
    Card(modifier) { portraitLayoutCardContent(metrics, sc, spec, model.mapLeft, model) }
}

// Scales a base size by the card scale, never going below 1.
private fun sideScale(scale: Double, base: Int): Int {
    // Rounds half up and floors at 1: scale 0.5 with base 1 gives 1, scale 0.3 gives 0 and then 1,
    // and scale 1.25 with base 24 gives 30.
    fun s(v: Int): Int = max(1, (v * scale).roundToInt())
    return s(base)
}

// Portrait layout card: its content column, and the tile drawn for each layout option.
@Composable
private fun portraitLayoutCardContent(m: LauncherMetrics, r: Double, s: LauncherSpec, music: Boolean, model: LauncherModel) {
    // Two options: pod false is the l_s_layout_tile_top choice and pod true the
    // l_s_layout_music_top one. The stored mapLeft flag marks the selection, and picking an option
    // stores QUAD with pod as the left flag. Paddings and gaps all go through sideScale.
    Column(modifier = Modifier.fillMaxSize().padding(start = m.dp(sideScale(r,24)), top = m.dp(sideScale(r,14)), end = m.dp(sideScale(r,24)), bottom = m.dp(sideScale(r,20))), verticalArrangement = Arrangement.spacedBy(m.dp(sideScale(r,14))), horizontalAlignment = Alignment.Start) {
        Txt(stringResource(R.string.l_s_layout), s.f2)
        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(m.dp(sideScale(r,20))), verticalAlignment = Alignment.Top) {
            listOf(false,true).forEach { pod -> val lbl = stringResource(if (pod) R.string.l_s_layout_music_top else R.string.l_s_layout_tile_top); OptionBox(selected = music == pod, modifier = Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(m.dp(s.radius)), label = lbl, color = LocalPalette.current.btnSet, onClick = remember(pod) { { model.chooseHomeLayout(HomeLayout.QUAD, pod) } }) { portraitLayoutCardTile(m, r, pod, lbl, s) } } } } }

@Composable
private fun portraitLayoutCardTile(m: LauncherMetrics, r: Double, pod: Boolean, lbl: String, s: LauncherSpec) {
    Column(modifier = Modifier.fillMaxSize().padding(m.dp(sideScale(r,10))), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(m.dp(sideScale(r,8)))) {
        // The miniature takes 40% of the tile width and the height left above the label.
        PortraitMiniature(pod, sideScale(r,6), Modifier.weight(1f).fillMaxWidth(0.40f))
        Txt(lbl, s.f2, weight = FontWeight.SemiBold) } }

@Composable
private fun PortraitMiniature(musicTop: Boolean, gapPx: Int, modifier: Modifier) {
    // Cells stack by weight as middle 5, music 2 and a bottom bar 1, and musicTop swaps the first
    // two. Corner and icon sizes scale with t/96, and the outer corner is at least 1.
    val metrics = LocalMetrics.current
    // Scale factor relative to a 96-unit base size.
    val unit = metrics.spec.t / 96.0
    val palette = LocalPalette.current
    val gapDp = metrics.dp(gapPx)
    val cellShape = RoundedCornerShape(gapDp)

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(metrics.dp(maxOf(1, (10 * unit).roundToInt()))))
            .background(palette.mini)
            .padding(gapDp),
        verticalArrangement = Arrangement.spacedBy(gapDp),
        horizontalAlignment = Alignment.Start
    ) {
        val middleCell = @Composable {
            Box(Modifier.weight(5f).fillMaxWidth().clip(cellShape).background(LocalAccent.current))
        }

        val musicCell = @Composable {
            Box(
                Modifier.weight(2f).fillMaxWidth().clip(cellShape).background(Color(0xFF6B5520)),
                contentAlignment = Alignment.Center
            ) {
                SvgIcon(Ico.MUSIC, (22 * unit).roundToInt(), Color(0xFFF2E2B0), stroke = 2.4f)
            }
        }

        if (musicTop) {
            musicCell()
            middleCell()
        } else {
            middleCell()
            musicCell()
        }
        Box(Modifier.weight(1f).fillMaxWidth().clip(cellShape).background(palette.btn2))
    }
}

@Composable
internal fun RowScope.BigMiniCell(weight: Float, shape: RoundedCornerShape) {
    // An accent cell with three icons in a centred row, tinted with Pal.onAccent(accent). Spacing
    // and icon sizes scale with t/96, and the spacing is at least 1.
    val metrics = LocalMetrics.current
    val unit = metrics.spec.t / 96.0
    val accent = LocalAccent.current
    val onAccent = Pal.onAccent(accent)
    Row(
        modifier = Modifier.weight(weight).fillMaxHeight()
            .clip(shape).background(accent),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(maxOf(1, (10 * unit).roundToInt())), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SvgIcon(Ico.NAV, (24 * unit).roundToInt(), onAccent, fill = true)
        SvgIcon(Ico.VIDEO, (26 * unit).roundToInt(), onAccent, stroke = 2.4f)
        SvgIcon(Ico.CLOCK, (24 * unit).roundToInt(), onAccent, stroke = 2.4f)
    }
}

// Draws the home-screen miniature, in strip or grid form, mirrored when the left flag is set.
@Composable
private fun HomeMiniature(left: Boolean, gapPx: Int, modifier: Modifier) {
    // Strip specs draw one row of music, main and add cells at 25:50:25; left reverses the row,
    // putting the add cell first and music last. Otherwise a grid draws two rows at 2:1. The top
    // row is music and main at 33:67, swapped when left. The bottom row is a blank cell and a
    // phone cell at 67:33, whose order also reverses when left.
    val m = LocalMetrics.current
    val s = m.spec.t / 96.0
    val pal = LocalPalette.current
    val gDp = m.dp(gapPx)
    val shape = RoundedCornerShape(m.dp(gapPx))

    Row(modifier.clip(RoundedCornerShape(m.dp(max(1, (10.0 * s).roundToInt()))))
        .background(pal.mini),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {

        if (m.spec.strip) {
            Row(Modifier.fillMaxSize().padding(gDp), Arrangement.spacedBy(gDp), Alignment.Top) {
                val cells = listOf<@Composable RowScope.() -> Unit>(
                    { MusicMiniCell(0.25f, shape) },
                    { BigMiniCell(0.50f, shape) },
                    {
                        Box(
                            Modifier.weight(0.25f).fillMaxHeight().clip(shape)
                                .background(pal.btn2),
                            contentAlignment = Alignment.Center
                        ) {
                            SvgIcon(Ico.PLUS, (22.0 * s).roundToInt(), pal.fg2, stroke = 2.4f)
                        }
                    }
                )
                // asReversed returns a reversed view of the list instead of a copy.
                val ordered = if (left) cells.asReversed() else cells
                ordered.forEach { it() }
            }
        } else {
            Column(Modifier.weight(1f).fillMaxHeight().padding(gDp),
                Arrangement.spacedBy(gDp), Alignment.Start) {

                Row(Modifier.weight(2f).fillMaxWidth(), Arrangement.spacedBy(gDp), Alignment.Top) {
                    if (left) {
                        BigMiniCell(0.67f, shape)
                        MusicMiniCell(0.33f, shape)
                    } else {
                        MusicMiniCell(0.33f, shape)
                        BigMiniCell(0.67f, shape)
                    }
                }
                Row(Modifier.weight(1f).fillMaxWidth(), Arrangement.spacedBy(gDp), Alignment.Top) {
                    val cells = listOf<@Composable RowScope.() -> Unit>(
                        { Box(Modifier.weight(0.67f).fillMaxHeight().clip(shape).background(pal.btn2)) },
                        { Box(Modifier.weight(0.33f).fillMaxHeight().clip(shape).background(pal.btn2),
                            contentAlignment = Alignment.Center) {
                            SvgIcon(Ico.PHONE, (22.0 * s).roundToInt(), pal.fg2, stroke = 2.4f)
                        }}
                    )
                    val ordered = if (left) cells.asReversed() else cells
                    ordered.forEach { it() }
                }
            }
        }
    }
}

@Composable
private fun InfoCard(label: String, value: String, d: SettingsDims, modifier: Modifier) {
    // The value takes the remaining width, end-aligned in a monospaced SemiBold face, so values
    // line up at the right edge across info rows.
    val m = LocalMetrics.current
    val s = m.spec
    Card(modifier) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = m.dp(d.padStart)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(label, s.f2)
            Txt(
                value,
                s.f2,
                Modifier.weight(1f),
                color = Pal.SEC,
                weight = FontWeight.SemiBold,
                mono = true,
                align = TextAlign.End,
            )
        }
    }
}

/** Резолвнутые строки "Система": HU (имя + CarLife) и канал с разрешением. */
@Composable
private fun systemInfo(): List<Pair<String, String>> {
    // HU: имя (или плейсхолдер с каналом) · CarLife версия, если известна.
    val hu = CarLifeState.huName
        ?: CarLifeState.huChannel?.let { stringResource(R.string.l_s_hu_channel, it) }
    // The version prefers huCarlifeVersion over huStatVersion. A known name with no version is
    // shown alone, and with neither name nor channel the text is a dash.
    val version = CarLifeState.huCarlifeVersion ?: CarLifeState.huStatVersion
    val huText = if (hu != null) (version?.let { "$hu · CarLife $it" } ?: hu) else "—"
    // Канал связи: подключено → USB/Wi-Fi + разрешение · fps; иначе «—».
    val channel = when {
        !CarLifeState.running -> "—"
        CarLifeState.wirelessSession -> "Wi-Fi"
        else -> "USB"
    }
    // A fixed desktop fps is shown as a number; otherwise the fps_auto_title string is used.
    // DexPrefs is created from the model's context each time this function composes.
    val fps = DexPrefs(LauncherModel.context).desktopFps.fixed?.toString()
        ?: stringResource(R.string.fps_auto_title)
    val geo = CarLifeState.videoMode
    // A resolution exists only with a videoMode, formatted by l_s_fps from outW×outH and the fps
    // text. It is appended after the link type only while running, e.g. a running USB session with
    // a video mode gives "USB · " followed by that text.
    val resolution = geo?.let { stringResource(R.string.l_s_fps, "${it.outW}×${it.outH}", fps) }
    val channelText = if (channel == "—" || resolution == null) channel
        else "$channel · $resolution"
    // Always two pairs, in this order; the SYSTEM page relies on that count when it places its
    // switches.
    return listOf(
        stringResource(R.string.l_s_hu) to huText,
        stringResource(R.string.l_s_link) to channelText,
    )
}

@Composable
private fun ActionCard(
    label: String,
    modifier: Modifier,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val m = LocalMetrics.current
    val accent = LocalAccent.current
    // The press animation lasts 500 and is played on press. The accent layer's alpha is (1 −
    // progress) × 0.32, so it goes from 0.32 to 0 as progress goes from 0 to 1, e.g. 0.16 halfway.
    // Both layers are drawn under the content.
    val rp = rememberPressAnim(500)
    Pressable(
        modifier
            .clip(RoundedCornerShape(m.dp(m.spec.radius)))
            .background(Pal.SURFACE),
        contentDescription = label,
        onPress = { rp.play() },
        onClick = onTap,
    ) { pressed ->
        // Моментальное пресс-состояние + плавное затухание акцента
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        Box(Modifier.matchParentSize().background(accent.copy(alpha = (1f - rp.progress) * 0.32f)))
        content()
    }
}

@Composable
private fun RestartNavCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val s = stringResource(R.string.l_nav_restart)
    // The click is remembered once and calls EmbedHost.restartNav; the card shows only its label.
    val function: () -> Unit = remember { { EmbedHost.restartNav() } }
    ActionCard(s, modifier, function) {
        Row(
            modifier = Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val text: String = s
            val textSize: Int = spec.f2
            Txt(text, textSize)
        }
    }
}

@Composable
private fun AboutLinkCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val text = stringResource(R.string.l_s_version)
    val text2 = "Headswap 4.4.0" + " · " + stringResource(R.string.about_title)
    val modifier2 = modifier.clip(RoundedCornerShape(metrics.dp(spec.radius))).background(Pal.SURFACE)
    // A tap sets the page to ABOUT, which keeps the SYSTEM entry highlighted through isSelected.
    // The text shown and described joins a fixed string with about_title.
    val function: () -> Unit = remember { { LauncherModel.settingsPage = SettingsPage.ABOUT } }
    Pressable(modifier2, contentDescription = text2, onClick = function) { pressed ->
        if (pressed) Box(modifier = Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        Row(
            modifier = Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Txt(text, spec.f2)
            val text3 = text2
            Txt(
                text3, spec.f2,
                modifier = Modifier.weight(1f), color = Pal.SEC, weight = FontWeight.SemiBold, mono = true,
                align = TextAlign.End,
            )
            val dimens: Int = dims.catIcon
            SvgIcon(
                Ico.CHEV_R,
                dimens,
                color = Pal.SEC,
                modifier = Modifier.mirrorRtl(),
                stroke = 2.6f
            )
        }
    }
}

@Composable
private fun AboutPanel(dims: SettingsDims, cellHeight: Int) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val model = LauncherModel
    val context = LocalContext.current
    val aboutLicense = model.aboutLicense
    // aboutLicense holds an index into About.licenses, and getOrNull turns a missing or
    // out-of-range index into the list view. A chosen licence's text is read and reflowed once per
    // source and kept while it stays open.
    val source = if (aboutLicense != null) About.licenses.getOrNull(aboutLicense) else null
    val modifier = Modifier.fillMaxSize()
    Box(modifier) {
        if (source != null) {
            // The chosen licence: its entry and the full text from the assets.
            val text = remember(source) { About.reflow(About.readText(context, source.asset)) }
            aboutPanelContent(metrics, dims, source, spec, text)
        } else {
            // The licence list, one card a cell high for each entry.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
            ) {
                // Each licence card is exactly one grid row tall and the list scrolls, so any
                // number of licences fits.
                About.licenses.forEach { entry ->
                    LicenseCard(entry, dims, Modifier.fillMaxWidth().height(metrics.dp(cellHeight))) { aboutLicenseSelected(model, entry) }
                }
            }
        }
    }
}

@Composable
private fun AuthorCard(name: String, handle: String, dims: SettingsDims, modifier: Modifier) {
    val m = LocalMetrics.current; val spec = m.spec
    Card(modifier) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.padStart)),
            verticalArrangement = Arrangement.Center,
        ) {
            Txt(name, spec.f2, weight = FontWeight.SemiBold); Txt(handle, dims.sub, color = Pal.SEC)
        }
    }
}

@Composable
private fun LicenseCard(
    source: OpenSource,
    dims: SettingsDims,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val m = LocalMetrics.current
    val spec = m.spec
    // Shows the title, the licence and holder, and the URL, spaced by padV. The pressed flag is
    // ignored, so the card has no press tint.
    Pressable(
        modifier = modifier.clip(RoundedCornerShape(m.dp(spec.radius))).background(Pal.SURFACE),
        contentDescription = source.title,
        onClick = onTap,
    ) { _ ->
        Column(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.padStart)),
            verticalArrangement = Arrangement.spacedBy(m.dp(dims.padV)),
        ) {
            Txt(source.title, spec.f2)
            Txt("${source.license} · ${source.holder}", dims.sub, color = Pal.SEC)
            Txt(source.url, dims.sub, color = Pal.SEC)
        }
    }
}

@Composable
private fun aboutPanelContent(
    m: LauncherMetrics,
    d: SettingsDims,
    source: OpenSource,
    spec: LauncherSpec,
    licenseText: String,
) {
    // Every text allows unlimited lines and the Column scrolls, so long titles and full licence
    // texts are shown whole.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = m.dp(d.padStart), top = m.dp(d.padV), end = m.dp(d.padEnd), bottom = m.dp(d.padV)),
        verticalArrangement = Arrangement.spacedBy(m.dp(d.padV)),
    ) {
        Txt(source.title, spec.f2, Modifier.fillMaxWidth(), weight = FontWeight.SemiBold, maxLines = Int.MAX_VALUE)
        Txt("${source.license} · ${source.holder}", d.sub, Modifier.fillMaxWidth(), color = Pal.SEC, maxLines = Int.MAX_VALUE)
        Txt(source.url, d.sub, Modifier.fillMaxWidth(), color = Pal.SEC, maxLines = Int.MAX_VALUE)
        // an empty license text shows a placeholder message instead
        Txt(
            licenseText.ifEmpty { stringResource(R.string.about_license_unavailable) }, d.sub, Modifier.fillMaxWidth(),
            color = Pal.SEC2, maxLines = Int.MAX_VALUE,
        )
    }
}

private fun aboutLicenseSelected(m: LauncherModel, source: OpenSource) {
    // Stores the entry's index. indexOf returns −1 for an entry that is not in the list, and
    // getOrNull in AboutPanel treats that as no selection.
    m.aboutLicense = About.licenses.indexOf(source)
}
