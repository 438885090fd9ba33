package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.torravel.headswap.carapp.CarUi

// Lays out the header actions of a grid in a vertically centred row.
@Composable
private fun GridRow(
    m: LauncherMetrics, d: NavDims, grid: CarUi.Grid, look: NavLook,
) {
    // The gap passes through m.dp, so spacing follows the launcher metrics.
    Row(horizontalArrangement = Arrangement.spacedBy(m.dp(d.gap)),
        verticalAlignment = Alignment.CenterVertically) {
        // Actions are drawn in list order; an empty list leaves an empty row.
        for (action in grid.actions) HeaderAction(action, look, d)
    }
}
