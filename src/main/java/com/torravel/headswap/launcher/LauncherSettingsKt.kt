package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Composables that lay out the top tab row and the vertical category column, and the item
// that places each category button.

@Composable
private fun TabsRow(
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
        // weight(1f) on every tab splits the width left after the spacing gaps equally, so all
        // tabs get the same width whatever their count.
        tabs.forEach { tab ->
            TabButton(tab, isSelected(model, tab), Modifier.weight(1f))
        }
    }
}

@Composable
private fun CategoryColumn(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    categories: List<SettingsPage>,
    model: LauncherModel,
    offsetX: Int,
    offsetY: Int,
    animationDirectionSign: Int
) {
    Box(
        modifier = Modifier
            .width(metrics.dp(dims.catW))
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // Box stacks every child at its top-left corner, so each category's position comes only
        // from what Placed does with the index and shared offsets.
        categories.forEachIndexed { index, category ->
            Placed(metrics, offsetX, offsetY, animationDirectionSign, index) {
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
    // Passes a bare Modifier, so size comes from dims.
    CategoryButton(category, isSelected(model, category), dims, Modifier)
}
