package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAction

/* ============================================================================
 * ACTION COLUMN (top-right + bottom-right)
 * ========================================================================== */

@Composable
private fun BoxScope.ActionColumn(
    entry: List<CarAction>,
    map: List<CarAction>,
    look: NavLook,
    dims: NavDims,
) {
    val dp = LocalMetrics.current

    // Top-right: entries followed by the assistant button
    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(start = 0.dp, top = dp.dp(dims.gap), end = dp.dp(dims.gap), bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(dp.dp(dims.gap)),
        verticalAlignment = Alignment.Top,
    ) {
        entry.forEach { a -> CircleAction(a, look, dims) }
        // The assistant button is always composed last in the top row, even when entry is empty.
        AssistantAction(look, dims)
    }

    // Bottom-right: map-only actions
    if (map.isNotEmpty()) {
        // The bottom column is composed only when there are map actions, so an empty list leaves
        // no padded container behind.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = dp.dp(dims.gap), bottom = dp.dp(dims.gap)),
            verticalArrangement = Arrangement.spacedBy(dp.dp(dims.gap)),
            horizontalAlignment = Alignment.Start,
        ) {
            // Map actions stack top to bottom in list order.
            map.forEach { a -> CircleAction(a, look, dims) }
        }
    }
}

@Composable
private fun AssistantAction(look: NavLook, dims: NavDims) {
    RoundButton(
        btn = dims.btn,
        title = stringResource(R.string.l_nh_voice),
        onClick = LauncherActions::toggleAssistant,
        bg = look.btn,
    ) {
        SvgIcon(
            id = Ico.MIC,
            size = dims.btnIc,
            color = look.fg,
        )
    }
}

@Composable
private fun CircleAction(action: CarAction, look: NavLook, dims: NavDims) {
    // The click lambda is remembered per action, so recompositions with the same action reuse it;
    // when click is null, a tap does nothing.
    RoundButton(
        btn = dims.btn,
        title = action.title,
        bg = look.btn,
        enabled = action.enabled,
        onClick = remember(action) { { action.click?.send() } },
    ) {
        // Actions without an icon show their title as text instead, so every button still has
        // visible content.
        action.icon?.let {
            CarIconView(
                image = it,
                size = dims.btnIc,
                color = look.fg,
            )
        } ?: Txt(
            text = action.title,
            size = dims.rowText,
            color = look.fg,
            weight = FontWeight.SemiBold,
        )
    }
}
