package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.roundToInt

// Music cell of the miniature preview; sizes scale with the spec relative to 96.
@Composable private fun RowScope.MusicMiniCell(weight: Float, shape: RoundedCornerShape) {
    // The icon is 26 at t = 96 and scales linearly, e.g. 13 at t = 48.
    val d = LocalMetrics.current.spec.t / 96.0
    Box(Modifier.weight(weight).fillMaxHeight().clip(shape).background(Color(0xFF6B5520)), contentAlignment = Alignment.Center) { SvgIcon(Ico.MUSIC, (26.0 * d).roundToInt(), Color(0xFFF2E2B0), strokeWidth = 2.4f) }
}

// Two-cell miniature row: a wide cell and a music cell, ordered by bigLeft.
@Composable private fun TwoMiniature(bigLeft: Boolean, gapPx: Int, modifier: Modifier) {
    val m = LocalMetrics.current; val d = m.spec.t / 96.0
    // Inner cell corners reuse the gap size as their radius.
    val cell = RoundedCornerShape(m.dp(gapPx))
    // The outer corner radius never drops below 1. At t = 96 it is 10, while any t below 5 would
    // round to 0 and gets clamped.
    Row(modifier.clip(RoundedCornerShape(m.dp(max(1, (10.0 * d).roundToInt())))).background(LocalPalette.current.mini).padding(m.dp(gapPx)), horizontalArrangement = Arrangement.spacedBy(m.dp(gapPx)), verticalAlignment = Alignment.Top) {
        // Weights 2 and 1 give the wide cell twice the music cell's share of the width left after
        // gaps; bigLeft only swaps their order.
        if (bigLeft) { BigMiniCell(2f, cell); MusicMiniCell(1f, cell) } else { MusicMiniCell(1f, cell); BigMiniCell(2f, cell) }
    }
}
