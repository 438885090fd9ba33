package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.torravel.headswap.carapp.CarAction

@Composable
private fun Pill(action: CarAction, look: NavLook, dims: NavDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    // The radius is half the height, so the ends are fully round; a pill of 40 gets corners of 20.
    // The click lambda is remembered per action, and a null click does nothing.
    Pressable(
        modifier = modifier
            .height(metrics.dp(dims.pill))
            .clip(RoundedCornerShape(metrics.dp(dims.pill / 2)))
            .background(if (action.primary) look.acc else look.btn2),
        enabled = action.enabled,
        contentDescription = action.title,
        onClickAction = remember(action) { { action.click?.send() } },
    ) { pressed ->
        // Pressed-state overlay drawn beneath the content
        if (pressed) {
            // Primary pills sit on the accent color, so they darken with translucent black instead
            // of the surface pressed tone.
            Box(
                Modifier.matchParentSize()
                    .background(if (action.primary) Color(0x33000000) else Pal.SURFACE_PRESSED)
            )
        }
        Row(
            Modifier.matchParentSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Copied to a local so the null check smart-casts it. The icon is drawn only when the
            // title is empty, so a titled pill shows its text alone.
            val icon = action.icon
            if (icon != null && action.title.isEmpty()) {
                CarIconView(icon, dims.btnIc, if (action.primary) look.onAcc else look.fg)
            }
            Txt(
                action.title, dims.pillText,
                color = if (action.primary) look.onAcc else look.fg,
                fontWeight = if (action.primary) FontWeight.Bold else FontWeight.SemiBold,
            )
        }
    }
}
