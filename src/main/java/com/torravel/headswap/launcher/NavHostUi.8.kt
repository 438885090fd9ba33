package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarUi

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
        Header(panel.title, panel.back, look, dims, Modifier.height(m.dp(dims.header))) {
            PageButtons(state, look, dims)
        }
        Box(Modifier.fillMaxWidth().height(m.dp(2)).background(look.divider))
        // Single column of rows, scrolled by the shared state.
        Column(Modifier.weight(1f).verticalScroll(state)) {
            when {
                // Loading wins over the empty text. Neither message hides the rows drawn below.
                panel.loading -> {
                    Txt(stringResource(R.string.l_nh_loading), dims.rowText, Modifier.padding(m.dp(dims.gap)), look.fg2)
                }
                // A blank empty text shows nothing for a panel with no rows.
                panel.rows.isEmpty() && panel.empty.isNotEmpty() -> {
                    Txt(panel.empty, dims.rowText, Modifier.padding(m.dp(dims.gap)), look.fg2, maxLines = 3)
                }
            }
            // Local selection, seeded from the panel's own state and reset when the panel's title,
            // row titles or selection change. It is updated on tap so the highlight moves at once.
            val rowTitles = panel.rows.map { it.title }
            val panelSelected = panel.selected
            // The keys reset the tapped highlight when the panel's title, row titles or own
            // selection change. rowTitles is a new list each time but is compared by value, so it
            // alone causes no reset. A recomposition with equal keys keeps the tapped index.
            var local by remember(panel.title, rowTitles, panelSelected) {
                mutableStateOf(panel.selected)
            }
            // If local matches no row index, no row is highlighted.
            panel.rows.forEachIndexed { i, row ->
                RowView(row, i == local, look, dims) {
                    // With no select callback, taps do nothing and the highlight stays put.
                    if (panel.select != null) {
                        local = i            // highlight follows the tap
                        // The callback gets the row's position in panel.rows. local is set first,
                        // so the highlight does not wait for the panel to report the new
                        // selection.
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
                // Equal weights split the footer width evenly between the buttons.
                panel.buttons.forEach { Pill(it, look, dims, Modifier.weight(1f)) }
            }
        }
    }
    // The panel's actions and map actions, drawn in a column beside the panel.
    ActionColumn(scope, panel.actions, panel.mapActions, look, dims)
}
