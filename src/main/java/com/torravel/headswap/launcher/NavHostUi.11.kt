package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.carapp.CarRow

@Composable
private fun BoxScope.RowViewContent(
    metrics: LauncherMetrics,
    look: NavLook,
    row: CarRow,
    dims: NavDims,
    active: Boolean,
    state: MutableState<Boolean>,
    pressed: Boolean
) {
    if (pressed) {
        // Drawn before the Row so the pressed tint sits behind the content instead of covering it.
        Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = metrics.dp(28), vertical = metrics.dp(16)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(24)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An image wins over the number. A badge appears only for a positive number, otherwise
        // nothing leads the row.
        if (row.image != null) {
            CarIconView(row.image, dims.btnIc + dims.gap, null)
        } else if (row.number > 0) {
            Box(
                Modifier.size(metrics.dp(64)).clip(CircleShape).background(if (active) look.acc else look.btn2),
                contentAlignment = Alignment.Center,
            ) { Txt(row.number.toString(), dims.rowText, color = if (active) look.onAcc else look.fg, weight = FontWeight.Bold) }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(metrics.dp(6)), horizontalAlignment = Alignment.Start) {
            val tappable = row.click != null || row.toggle != null || row.browsable
            // Rows without any action get more room for their title
            Txt(row.title, dims.rowTitle, color = look.fg, weight = FontWeight.Bold, maxLines = if (tappable) 2 else 6)
            // Only the first secondary line uses fg2, and every later one uses fg3.
            row.texts.forEachIndexed { i, t -> Txt(t, dims.rowText, color = if (i == 0) look.fg2 else look.fg3) }
        }
        // A toggle takes precedence over the chevron. The switch shows state.value, not anything
        // read from row.
        if (row.toggle != null) Switch(state.value, look, dims)
        else if (row.browsable) SvgIcon(Ico.CHEV_R, dims.btnIc * 36 / 44, look.fg2, strokeOverride = 2.4f)
    }
    // Placed outside the Row so the divider spans the full width, ignoring its horizontal padding.
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(metrics.dp(2)).background(look.divider),
    )
}

@Composable
private fun Switch(on: Boolean, look: NavLook, dims: NavDims) {
    val metrics = localMetrics.current
    // A radius of 28 is half the 56 height, giving a pill shape. The knob sits at the end when on
    // and at the start when off.
    Box(
        Modifier.size(metrics.dp(104), metrics.dp(56)).clip(RoundedCornerShape(metrics.dp(28)))
            .background(if (on) look.acc else look.btn2).padding(metrics.dp(6)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The track is 56 tall with 6 padding on each side, leaving 44, so the knob fills the
        // inner height exactly.
        Box(Modifier.size(metrics.dp(44)).clip(CircleShape).background(if (on) look.onAcc else look.fg2))
    }
}
