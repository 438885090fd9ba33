package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign

import com.torravel.headswap.carapp.CarUi

@Composable
private fun GridScreen(grid: CarUi.Grid, look: NavLook, dims: NavDims) {
    val m = LocalMetrics.current
    Column(Modifier.fillMaxSize().background(look.fullBg)) {
        Header(grid.title, grid.back, look, dims, Modifier.height(m.dp(dims.header + 22))) { gridScreenHeader(m, dims, grid, look) }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = m.dp(29), vertical = m.dp(8)),
            verticalArrangement = Arrangement.spacedBy(m.dp(dims.gap))
        ) {
            // dims.gridCols must be positive, because chunked throws otherwise. An empty item list
            // draws no rows.
            grid.items.chunked(dims.gridCols).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { item ->
                        val click: () -> Unit = remember(item) { { item.click?.send() } }
                        Pressable(
                            Modifier.weight(1f).height(m.dp(dims.gridIc * 2 + dims.gap))
                                .clip(RoundedCornerShape(m.dp(dims.radius))).background(look.tile),
                            label = item.title,
                            onClick = click
                        ) { pressed ->
                            if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
                            Column(
                                modifier = Modifier.matchParentSize().padding(m.dp(8)),
                                verticalArrangement = Arrangement.spacedBy(m.dp(8), Alignment.CenterVertically),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Box(
                                    Modifier.size(m.dp(dims.gridIc)).clip(CircleShape).background(look.gridIcBg),
                                    contentAlignment = Alignment.Center
                                ) { CarIconView(item.image, dims.gridIc * 2 / 3, null) }
                                Txt(item.title, dims.gridText, color = look.fg, maxLines = 2, align = TextAlign.Center)
                            }
                        }
                    }
                    // Pads a short last row with empty weighted cells so its tiles keep the same
                    // width as tiles in full rows. For example, 5 items in 3 columns leave 2 tiles
                    // and 1 spacer.
                    repeat(dims.gridCols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
