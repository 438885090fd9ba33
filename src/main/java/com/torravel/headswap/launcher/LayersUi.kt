package com.torravel.headswap.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlin.math.roundToInt

/**
 * The Layers card: a titled row with one disc per layer plus a "+" button (up to 5 layers).
 * Each disc can be removed through its corner badge while more than one layer is left;
 * tapping "+" opens the layer picker.
 */
@Composable
fun LayersCard(heightPx: Int, modifier: Modifier) {
    val m = LocalMetrics.current
    val s = m.spec
    // Design sizes are given for a spec width t of 96 and scaled by t/96, so with t = 48, px(36)
    // gives 18.
    val sc = s.t / 96.0

    // Rounds to whole pixels and never returns less than 1, so no scaled size collapses to zero.
    fun px(d: Int) = (d * sc).roundToInt().coerceAtLeast(1)

    val model = LauncherModel
    val circle = px(36)
    // The row is at least one disc tall and at least 1.25 times the f2 text size; with f2 = 40
    // that is 50.
    val rowHeightPx = maxOf(circle, (s.f2 * 1.25).roundToInt())
    val gap = px(28)
    val padVert = px(14)
    BoxWithConstraints(
        modifier
            .clip(RoundedCornerShape(m.dp(s.radius)))
            .background(Pal.SURFACE),
    ) {
        // The disc size is capped by fitting six discs and five gaps across the width
        // and by the card height left after the title row.
        val widthMax = (constraints.maxWidth - 2 * px(24) - 5 * gap) / 6
        // Subtracts the vertical padding, one row height and the gap between the two rows.
        val heightMax = heightPx - 2 * padVert - rowHeightPx - px(18)
        // Both limits can go to zero or below on a narrow or short card, so the result is floored
        // at 1. For example, a 1000 px width at t = 96 gives (1000 - 48 - 140) / 6 = 135, which
        // the 112 cap then limits.
        val circleEffective = px(112).coerceAtMost(widthMax.coerceAtMost(heightMax)).coerceAtLeast(1)

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = m.dp(px(24)), vertical = m.dp(padVert)),
            verticalArrangement = Arrangement.spacedBy(m.dp(px(18))),
        ) {
            // Card header, title
            Row(
                modifier = Modifier.height(m.dp(rowHeightPx)),
                horizontalArrangement = Arrangement.spacedBy(m.dp(px(14))),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SvgIcon(Ico.LAYERS, circle, Pal.TEXT, stroke = 2f)
                Txt(stringResource(R.string.l_s_layers), s.f2)
            }
            // The discs' row is as tall as a disc, which the header row leaves room for.
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.dp(gap)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A lone layer shows no remove badge.
                val canRemove = model.layers.size > 1
                for (layer in model.layers) {
                    LayerSlot(layer, circleEffective, canRemove) { model.removeLayer(layer) }
                }
                // The "+" appears only while there are fewer than five layers, so the row never
                // holds more than the six slots the width limit allows for.
                if (model.layers.size < LayerList.MAX) {
                    LayerPlus(circleEffective) { LauncherActions.openLayerPicker() }
                }
            }
        }
    }
}

/**
 * One layer disc, plus its remove badge hanging off the disc's top-right corner
 * when the layer is removable.
 */
@Composable
private fun LayerSlot(layer: Layer, diameter: Int, canRemove: Boolean, onRemove: () -> Unit) {
    val m = LocalMetrics.current
    val sc = m.spec.t / 96.0

    fun px(d: Int) = (d * sc).roundToInt().coerceAtLeast(1)

    val colors = LocalPalette.current
    val name = layerName(layer)
    Box(Modifier.size(m.dp(diameter))) {
        LayerCircle(layer, diameter, Modifier.align(Alignment.Center))
        if (canRemove) {
            Pressable(
                Modifier
                    .align(Alignment.TopEnd)
                    // The tap target is 56 and shifted out past the corner; the drawn glyph stays 38.
                    .offset(m.dp(px(13)), m.dp(-px(13)))
                    .size(m.dp(px(56)))
                    .clip(CircleShape),
                contentDescription = stringResource(R.string.l_s_layer_remove, name),
                onClick = onRemove,
            ) { pressed ->
                val fill = if (pressed) Pal.SURFACE_PRESSED else colors.bgSolid
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(m.dp(px(38)))
                        .clip(CircleShape)
                        .background(fill)
                        .border(m.dp(px(2).coerceAtLeast(1)), Pal.SEC, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    SvgIcon(Ico.CLOSE, px(20), Pal.SEC2, stroke = 3f)
                }
            }
        }
    }
}

/**
 * A layer's round icon disc: the app's icon for an app layer, a tinted glyph for a builtin view.
 */
@Composable
fun LayerCircle(l: Layer, sizePx: Int, modifier: Modifier = Modifier) {
    val m = LocalMetrics.current
    val colors = LocalPalette.current
    when (l) {
        is Layer.App -> {
            // This can be null; the disc then shows only its SURFACE_HI background.
            val icon = rememberPackageIcon(l.pkg)
            Box(
                modifier
                    .size(m.dp(sizePx))
                    .clip(CircleShape)
                    .background(Pal.SURFACE_HI),
            ) {
                if (icon != null) {
                    Image(
                        bitmap = icon,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        is Layer.View -> {
            // The navigator disc takes the accent colour with its matching foreground. Other views
            // besides music use the button colour.
            val (bg, fg) = when (l.view) {
                CardView.NAVIGATOR -> LocalAccent.current.let { it to Pal.onAccent(it) }
                CardView.MUSIC -> Color(0xFF6B5520) to Color(0xFFF2E2B0)
                else -> colors.btn2 to Pal.TEXT
            }
            Box(
                modifier
                    .size(m.dp(sizePx))
                    .clip(CircleShape)
                    .background(bg),
                contentAlignment = Alignment.Center,
            ) {
                when (l.view) {
                    // The glyph is half the disc with integer division, so a 112 disc gets a 56
                    // glyph.
                    CardView.NAVIGATOR -> SvgIcon(Ico.NAV, sizePx / 2, fg, fill = true)
                    CardView.MUSIC -> SvgIcon(Ico.MUSIC, sizePx / 2, fg, stroke = 2.4f)
                    else -> SvgIcon(Ico.CLOCK, sizePx / 2, fg, stroke = 2.4f)
                }
            }
        }
    }
}

/** The round "+" add-a-layer button at the end of the row. */
@Composable
private fun LayerPlus(diameter: Int, onClick: () -> Unit) {
    val m = LocalMetrics.current
    val s = m.spec
    Pressable(
        Modifier.size(m.dp(diameter)).clip(CircleShape),
        contentDescription = stringResource(R.string.l_add),
        onClick = onClick,
    ) { pressed ->
        Box(
            Modifier
                .matchParentSize()
                .border(m.dp(s.b4), Color(0xFF5F6C99), CircleShape)
                .then(if (pressed) Modifier.background(Pal.SURFACE_PRESSED) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is two fifths of the diameter with integer division, so a 112 disc gets
            // 44.
            val glyphSize = (diameter * 2) / 5
            SvgIcon(Ico.PLUS, glyphSize, Pal.SEC2, stroke = 2.4f)
        }
    }
}

/** The display name of a layer. */
@Composable
fun layerName(l: Layer): String = when (l) {
    is Layer.App -> remember(l.pkg) { LauncherModel.packageLabel(l.pkg) }
    is Layer.View -> when (l.view) {
        CardView.NAVIGATOR -> stringResource(R.string.l_sec_nav)
        CardView.MUSIC -> stringResource(R.string.l_sec_music)
        else -> stringResource(R.string.l_s_clock)
    }
}

/** The full-screen Layers picker: a paged list of the free builtin views and the apps
 *  that can still be added as layers. */
@Composable
fun LayerPickerScreen() {
    val model = LauncherModel
    val m = LocalMetrics.current
    val s = m.spec
    // The page is remembered only while the screen stays composed and starts again at 0 when it
    // comes back.
    var page by remember { mutableIntStateOf(0) }
    // Keeps the first entry for each package, so an app with several activities is offered once.
    val refs = model.catalog.map { AppRef(it.packageName, it.className) }.distinctBy { it.pkg }
    // This is a set so the membership check below is a lookup rather than a list scan.
    val eligible = LayerList.pickableApps(refs.map { it.pkg }, model.layers, model.navigatorPkg).toSet()
    // Free builtin views come first and carry no AppRef. Apps follow in CatalogLists order,
    // filtered to the eligible packages.
    val items = LayerList.freeBuiltins(model.layers).map { Layer.View(it) to null } +
        CatalogLists.all(refs).filter { it.pkg in eligible }.map { Layer.App(it.pkg) to it }
    PagedApps(
        items,
        page,
        { page = it },
        {
            Txt(stringResource(R.string.l_choose_app), s.f1, color = Pal.SEC2)
        },
    ) { layer, iconPx -> BuiltinLayerTile(layer, iconPx) }
}

/** A picker tile for a builtin-view layer: its disc and label; tapping it adds the layer. */
@Composable
internal fun BuiltinLayerTile(layer: Layer, circle: Int) {
    val m = LocalMetrics.current
    val s = m.spec
    val name = layerName(layer)
    Pressable(
        Modifier.clip(RoundedCornerShape(m.dp(s.radius))),
        contentDescription = name,
        onClick = { LauncherActions.addLayer(layer) },
    ) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        // Declared after the pressed overlay, so the disc and label draw on top of it.
        Column(
            Modifier.padding(m.dp(s.g4)),
            verticalArrangement = Arrangement.spacedBy(m.dp(s.g4)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LayerCircle(layer, circle)
            Txt(name, s.appLbl, color = Pal.TEXT, weight = FontWeight.Medium)
        }
    }
}

/**
 * A paged grid under a header: as many tiles as fit on a page, builtin layers through [builtin]
 * and apps as app tiles that add their layer, with previous / next page buttons while there is
 * more than one page.
 */
@Composable
private fun PagedApps(
    items: List<Pair<Layer, AppRef?>>,
    page: Int,
    onPage: (Int) -> Unit,
    header: @Composable () -> Unit,
    builtin: @Composable (Layer, Int) -> Unit,
) {
    val m = LocalMetrics.current
    val s = m.spec
    Column(
        Modifier.fillMaxSize().padding(start = m.dp(s.g), top = m.dp(s.g8), end = m.dp(s.m), bottom = m.dp(s.g)),
        verticalArrangement = Arrangement.spacedBy(m.dp(s.g)),
    ) {
        header()
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // A cell holds the icon and its label, two icons wide; a row of page buttons stays free below.
            val cell = s.appIc * 2 + s.g4 * 2
            val plan = GridPlan.of(constraints.maxWidth, constraints.maxHeight - s.t - s.g, cell, cell, s.g)
            val pages = Pager.pageCount(items.size, plan.perPage)
            val shown = Pager.clamp(page, items.size, plan.perPage)
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(m.dp(s.g))) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(s.g))) {
                    Pager.slice(items, shown, plan.perPage).chunked(plan.cols).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(m.dp(s.g))) {
                            row.forEach { (layer, ref) ->
                                Box(Modifier.width(m.dp(cell)), contentAlignment = Alignment.TopCenter) {
                                    if (ref == null) builtin(layer, s.appIc)
                                    else AppTile(ref, labelled = true, onTap = { LauncherActions.addLayer(layer) })
                                }
                            }
                        }
                    }
                }
                if (pages > 1) Row(
                    Modifier.fillMaxWidth().height(m.dp(s.t)),
                    horizontalArrangement = Arrangement.spacedBy(m.dp(s.g), Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoundButton(s.t, stringResource(R.string.l_prev_page), { onPage(shown - 1) }, Modifier, Pal.SURFACE, shown > 0) {
                        SvgIcon(Ico.CHEV_BACK, s.ic, Pal.TEXT, Modifier.align(Alignment.Center))
                    }
                    Txt("${shown + 1} / $pages", s.f2, color = Pal.SEC)
                    RoundButton(s.t, stringResource(R.string.l_next_page), { onPage(shown + 1) }, Modifier, Pal.SURFACE, shown < pages - 1) {
                        SvgIcon(Ico.CHEV_R, s.ic, Pal.TEXT, Modifier.align(Alignment.Center))
                    }
                }
            }
        }
    }
}
