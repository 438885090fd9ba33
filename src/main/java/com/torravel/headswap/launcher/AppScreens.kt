/*
 * Builds the launcher's full-screen app lists and the removal dialog as Compose UI that reads
 * LauncherModel directly. The two list screens share AppsScreen, which takes the title, the list,
 * the empty text and the tap action, and lays tiles out in rows sized from GridPlan. RemoveConfirm
 * appears only while LauncherModel.confirmRemove holds an app. All sizes come from the spec of
 * LocalMetrics and are converted with m.dp.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.torravel.headswap.R

// The launcher's app screens: all apps, the favourites picker, the removal question, and the
// strip layout's third card.

private fun catalogRefs() = LauncherModel.catalog.map { AppRef(it.packageName, it.className) }

/** Every app of the catalog; a tap opens it. */
@Composable
fun AllAppsScreen() {
    // The catalog is empty until LauncherModel.reloadCatalog publishes it, so the empty hint is
    // shown until the first load finishes.
    AppsScreen(stringResource(R.string.l_all_apps), CatalogLists.all(catalogRefs()), stringResource(R.string.l_apps_empty_hint)) {
        LauncherActions.openApp(it)
    }
}

/** Apps not yet among the favourites (or, for layers, the layer picker); a tap adds one. */
@Composable
fun PickerScreen() {
    // In layer mode the app list is never composed; the early return hands the whole screen to the
    // layer picker.
    if (LauncherModel.pickerForLayers) { LayerPickerScreen(); return }
    // The list is filtered against visibleApps, so favourites of apps that are no longer installed
    // do not hide those apps from the picker.
    AppsScreen(stringResource(R.string.l_set_apps), CatalogLists.pickable(catalogRefs(), LauncherModel.visibleApps),
        stringResource(R.string.l_set_apps_empty)) { LauncherActions.addApp(it) }
}

@Composable
private fun AppsScreen(title: String, apps: List<AppRef>, empty: String, onTap: (AppRef) -> Unit) {
    val m = LocalMetrics.current
    val sp = m.spec
    Column(Modifier.fillMaxSize().padding(start = m.dp(sp.g), top = m.dp(sp.g8), end = m.dp(sp.m))) {
        StatusBar(title)
        Spacer(Modifier.height(m.dp(sp.statusGap)))
        // An empty list shows only the centred text. Column is inline, so the return leaves
        // AppsScreen and the grid below is not composed.
        if (apps.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Txt(empty, sp.f2, color = Pal.SEC2, maxLines = 3, align = TextAlign.Center)
            }
            return
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // A cell holds the icon and its label, two icons wide.
            val cell = sp.appIc * 2 + sp.g4 * 2
            // The column count comes from the box's pixel constraints, with the same size for cell
            // width and height and g as the gap.
            val cols = GridPlan.of(constraints.maxWidth, constraints.maxHeight, cell, cell, sp.g).cols
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(m.dp(sp.g))) {
                // cols must be positive, because chunked rejects 0. The last row may be shorter,
                // e.g. 7 apps in 3 columns give rows of 3, 3 and 1.
                apps.chunked(cols).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g))) {
                        row.forEach { ref ->
                            Box(Modifier.width(m.dp(cell)), contentAlignment = Alignment.TopCenter) {
                                AppTile(ref, labelled = true, onTap = { onTap(ref) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Asks whether to remove the favourite held down on home; a tap outside the card keeps it. */
@Composable
fun RemoveConfirm() {
    // Nothing is composed while no removal is pending.
    val ref = LauncherModel.confirmRemove ?: return
    val m = LocalMetrics.current
    val sp = m.spec
    // Tapping the dimmed backdrop clears the pending removal without removing anything.
    Pressable(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)), onClick = { LauncherModel.confirmRemove = null }) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.background(LocalPalette.current.bgSolid, RoundedCornerShape(m.dp(sp.radius))).padding(m.dp(sp.g)),
                verticalArrangement = Arrangement.spacedBy(m.dp(sp.g)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppCircle(ref, sp.appIc)
                // An app missing from the catalog is shown under its package name.
                Txt(LauncherModel.label(ref) ?: ref.pkg, sp.f2, color = Pal.TEXT, weight = FontWeight.SemiBold)
                Txt(stringResource(R.string.l_remove_q), sp.f2, color = Pal.SEC2)
                Row(horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g))) {
                    DialogButton(stringResource(R.string.l_no)) { LauncherModel.confirmRemove = null }
                    // The actual removal goes through LauncherActions, which reads the pending app
                    // from the model.
                    DialogButton(stringResource(R.string.l_yes)) { LauncherActions.confirmRemove() }
                }
            }
        }
    }
}

@Composable
private fun DialogButton(text: String, onClick: () -> Unit) {
    val m = LocalMetrics.current
    val sp = m.spec
    Pressable(Modifier.background(Pal.SURFACE_HI, RoundedCornerShape(m.dp(sp.radius))), contentDescription = text, onClick = onClick) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        Txt(text, sp.f2, Modifier.padding(horizontal = m.dp(sp.g), vertical = m.dp(sp.g4)), Pal.TEXT, FontWeight.Medium)
    }
}

/** The strip layout's third card, the phone card's width; no weather source feeds it. */
@Composable
fun RowScope.WeatherWidget() {
    val m = LocalMetrics.current
    // Empty content: only the card background for the current style is drawn.
    CardBox(Modifier.width(m.dp(m.spec.phone)).fillMaxHeight(), homeCardBg()) {}
}
