package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAction
import com.torravel.headswap.carapp.CarEta

@Composable
private fun ArrivalCard(eta: CarEta, action: CarAction?, look: NavLook, dims: NavDims, modifier: Modifier) {
    val m = LocalMetrics.current
    Row(
        Modifier.then(modifier).width(m.dp(dims.eta)).clip(RoundedCornerShape(m.dp(dims.radius))).background(look.card)
            .padding(horizontal = m.dp(dims.cardPadH), vertical = m.dp(dims.cardPadV)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(dims.gap)), verticalAlignment = Alignment.CenterVertically
    ) {
        // The end button leads the row inside the card, before the ETA texts.
        action?.let { EndButton(it, look, dims, Modifier) }
        // Weight 1f takes the leftover width, pushing the time and distance column to the far end;
        // with no action, it fills the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.Start) {
            Txt(eta.arrival, dims.etaBig, color = look.eta, weight = FontWeight.Bold, single = true)
            Txt(stringResource(R.string.l_nh_arrival), dims.etaSmall, color = look.fg2)
        }
        Column(verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.End) {
            Txt(eta.time, dims.etaMid, color = look.fg, weight = FontWeight.SemiBold, single = true)
            Txt(eta.distance, dims.etaSmall, color = look.fg2, weight = FontWeight.SemiBold, single = true)
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════
//  BUTTONS
// ══════════════════════════════════════════════════════════════════════════

@Composable
private fun EndButton(action: CarAction, look: NavLook, dims: NavDims, modifier: Modifier) {
    val s = dims.end
    // An empty title falls back to the localized end label; a null click makes the tap do nothing.
    RoundButton(s, action.title.ifEmpty { stringResource(R.string.l_nh_end) },
        onClick = { action.click?.send() }, modifier = modifier, bg = look.btn2, enabled = action.enabled) {
        SvgIcon(Ico.CLOSE, dims.btnIc, look.endFg, strokeMul = 2.6f)
    }
}
