package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
private fun Rail(glass: Boolean) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    if (glass) {
        Box(modifier = glassRail(Modifier.width(metrics.dp(spec.rail)).fillMaxHeight(), spec.t / 96f)) {
            // Height leaves out navH and one gap g, matching the solid layout where NavBlock takes
            // navH below a g-sized gap.
            Column(modifier = Modifier.fillMaxWidth().height(metrics.dp(spec.h - spec.navH - spec.g)).padding(top = metrics.dp(spec.g), bottom = metrics.dp(spec.g8)), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                RailItems(true)
            }
            // Thin gradient divider across the rail
            Box(
                Modifier.align(Alignment.TopCenter).offset(y = metrics.dp(spec.dividerY))
                    .width(metrics.dp(spec.rb)).height(metrics.dp(maxOf(1, spec.t / 96)))
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.4f), Color.Transparent)))
            )
            // Declared last inside the Box, so the lens draws over the rail items and the divider.
            NavLens(modifier = Modifier.align(Alignment.TopCenter).offset(y = metrics.dp(spec.lensTop)))
        }
        // Returning here keeps the glass and solid layouts from both rendering.
        return
    }
    Column(modifier = Modifier.width(metrics.dp(spec.rail)).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)), horizontalAlignment = Alignment.Start) {
        // weight(1f) gives this column whatever height remains after the fixed NavBlock and the
        // spacing.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(bottomEnd = metrics.dp(spec.radius))).background(Pal.SURFACE).padding(top = metrics.dp(spec.g), bottom = metrics.dp(spec.g8)),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = { RailItems(false) }
        )
        // Its top-end corner is rounded to face the item column's rounded bottom-end corner across
        // the gap.
        NavBlock(modifier = Modifier.width(metrics.dp(spec.rail)).height(metrics.dp(spec.navH)), shape = RoundedCornerShape(topEnd = metrics.dp(spec.radius)))
    }
}
