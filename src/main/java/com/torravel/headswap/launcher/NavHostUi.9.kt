package com.torravel.headswap.launcher

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R
import kotlinx.coroutines.launch

// Previous and next page buttons; nothing is drawn when there is nothing to scroll.
@Composable
private fun PageButtons(
    state: ScrollState,
    look: NavLook,
    dims: NavDims
) {
    // A maxValue of zero means the content fits the viewport, so both buttons would do nothing.
    if (state.maxValue <= 0) return
    val scope = rememberCoroutineScope()
    val m = LocalMetrics.current
    // One page is four fifths of the visible height
    val page = state.viewportSize * 4 / 5

    Row(horizontalArrangement = Arrangement.spacedBy(m.dp(12))) {
        // With a 1000 px viewport a page is 800 px, so 200 px of the old view stays visible.
        // ScrollState clamps targets below zero or past maxValue.
        RoundButton(
            size = dims.btn,
            label = stringResource(R.string.l_prev_page),
            onClick = { scope.launch { state.animateScrollTo(state.value - page) } },
            borderColor = look.btn2,
            enabled = state.value > 0
        ) {
            // The tint repeats the enabled test so a disabled button also looks dimmed. The size
            // is 36/44 of btnIc, so 44 becomes 36.
            SvgIcon(
                path = listOf("m6 15 6-6 6 6"),
                size = dims.btnIc * 36 / 44,
                color = if (state.value > 0) look.fg else look.fg3,
                strokeWidthDp = 2.4f
            )
        }
        RoundButton(
            size = dims.btn,
            label = stringResource(R.string.l_next_page),
            onClick = { scope.launch { state.animateScrollTo(state.value + page) } },
            borderColor = look.btn2,
            enabled = state.value < state.maxValue
        ) {
            SvgIcon(
                path = listOf("m6 9 6 6 6-6"),
                size = dims.btnIc * 36 / 44,
                color = if (state.value < state.maxValue) look.fg else look.fg3,
                strokeWidthDp = 2.4f
            )
        }
    }
}
