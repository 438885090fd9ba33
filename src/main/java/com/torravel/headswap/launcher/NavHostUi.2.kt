package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.carapp.CarUi
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Renders the current [CarUi] inside an absolutely positioned box placed at [rect],
 * with an optional message card at its top centre.
 * Nothing is drawn for [CarUi.Unknown] or when there is no screen.
 */
@Composable
internal fun NavHostOverlay(
    rect: Rect,
    ui: CarUi?,
    look: NavLook,
    dims: NavDims,
    metrics: LauncherMetrics,
    state: MutableState<CharSequence?>,
) {
    val density = LocalDensity.current
    val width = rect.width.roundToInt()
    val height = rect.height.roundToInt()

    // Rect edges are rounded to whole pixels, e.g. left 10.6 becomes 11. The lambda is remembered
    // per rect, so a new rect gives a new offset.
    val offset = remember(rect) { { _: Density -> IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) } }
    // Size comes from the rounded pixel width and height turned into dp, so the box covers the
    // same pixels as the rect.
    Box(Modifier.absoluteOffset(offset).size(width = with(density) { width.toDp() }, height = with(density) { height.toDp() })) {
        when (ui) {
            is CarUi.Nav -> NavScreen(ui, look, dims)
            is CarUi.Panel -> PanelScreen(ui, look, dims)
            is CarUi.Grid -> GridScreen(ui, look, dims)
            is CarUi.Search -> SearchScreen(ui, look, dims)
            is CarUi.Unknown, null -> {}
        }

        val message = state.value
        if (message != null) {
            // The message is cleared again after a short while.
            LaunchedEffect(message) {
                // Keyed on the message, so a different message cancels the pending clear and waits
                // the full 3 s again, while an equal one keeps the running timer.
                delay(3_000)
                state.value = null
            }
            // Declared after the screen content, so the card is drawn on top of it.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = metrics.dp(dims.gap))
                    .clip(RoundedCornerShape(metrics.dp(dims.radius)))
                    .background(look.card)
                    .padding(horizontal = metrics.dp(dims.gap), vertical = metrics.dp(dims.gap / 2))
            ) {
                Txt(message.toString(), dims.rowText, color = look.fg, maxLines = 2)
            }
        }
    }
}
