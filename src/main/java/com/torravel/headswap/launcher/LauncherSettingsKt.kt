/*
 * Lays out the settings navigation and a small preview miniature in Compose. TabsRow gives each
 * tab an equal share of a full-width row whose height comes from spec.t. CategoryColumn hands
 * every category, with its index, row height, gap and row count, to Placed inside a fixed-width
 * box. Tabs and categories both get their selected state from the shared LauncherModel through
 * isSelected. The miniature scales its corner radius and icon size by spec.t / 96 from
 * LocalMetrics, so LocalMetrics and LocalPalette must be provided above it.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.roundToInt

// Composables that lay out the top tab row and the vertical category column, and the item
// that places each category button.

@Composable
internal fun TabsRow(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    spacing: Int,
    tabs: List<SettingsPage>,
    model: LauncherModel
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.dp(spec.t)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f on every tab splits the width left after the spacedBy gaps equally, so three
        // tabs each get a third of it.
        tabs.forEach { tab ->
            TabButton(tab, isSelected(model, tab), Modifier.weight(1f))
        }
    }
}

@Composable
internal fun CategoryColumn(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    categories: List<SettingsPage>,
    model: LauncherModel,
    height: Int,
    gap: Int,
    rows: Int
) {
    Box(
        modifier = Modifier
            .width(metrics.dp(dims.catW))
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // A Box stacks its children at TopStart, so any vertical spacing has to come from Placed,
        // which receives the index along with height, gap and rows.
        categories.forEachIndexed { index, category ->
            Placed(metrics, height, gap, rows, index) {
                CategoryItem(category, dims, model)
            }
        }
    }
}

@Composable
private fun CategoryItem(
    category: SettingsPage,
    dims: SettingsDims,
    model: LauncherModel
) {
    CategoryButton(category, isSelected(model, category), dims, Modifier)
}

// Music cell of the miniature preview; sizes scale with the spec relative to 96.
@Composable internal fun RowScope.MusicMiniCell(weight: Float, shape: RoundedCornerShape) {
    // With spec.t = 192, d = 2.0 and the icon size is 52; with spec.t = 96 it stays 26.
    val d = LocalMetrics.current.spec.t / 96.0
    Box(Modifier.weight(weight).fillMaxHeight().clip(shape).background(Color(0xFF6B5520)), contentAlignment = Alignment.Center) { SvgIcon(Ico.MUSIC, (26.0 * d).roundToInt(), Color(0xFFF2E2B0), stroke = 2.4f) }
}

// Two-cell miniature row: a wide cell and a music cell, ordered by bigLeft.
@Composable internal fun TwoMiniature(bigLeft: Boolean, gapPx: Int, modifier: Modifier) {
    val m = LocalMetrics.current; val d = m.spec.t / 96.0
    val cell = RoundedCornerShape(m.dp(gapPx))
    // max keeps the outer corner radius at least 1: when d is below 0.05, 10 * d rounds to 0, and
    // max raises it to 1.
    Row(modifier.clip(RoundedCornerShape(m.dp(max(1, (10.0 * d).roundToInt())))).background(LocalPalette.current.mini).padding(m.dp(gapPx)), horizontalArrangement = Arrangement.spacedBy(m.dp(gapPx)), verticalAlignment = Alignment.Top) {
        // The wide cell has weight 2 and the music cell weight 1, so the wide cell takes two
        // thirds of the width left after padding and gap, whichever side it is on.
        if (bigLeft) { BigMiniCell(2f, cell); MusicMiniCell(1f, cell) } else { MusicMiniCell(1f, cell); BigMiniCell(2f, cell) }
    }
}
