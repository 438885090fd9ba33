package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

@Composable
private fun PortraitMiniature(musicTop: Boolean, gapPx: Int, modifier: Modifier) {
    val metrics = LocalMetrics.current
    // Scale factor relative to a 96-unit base size.
    val unit = metrics.spec.t / 96.0
    val palette = LocalPalette.current
    val gapDp = metrics.dp(gapPx)
    // Cell corners reuse the gap size, so corner rounding grows with spacing.
    val cellShape = RoundedCornerShape(gapDp)

    // maxOf(1, …) keeps the corner radius above 0 on small specs. For example, t = 48 gives a unit
    // of 0.5 and a 5 px radius.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(metrics.dp(maxOf(1, (10 * unit).roundToInt()))))
            .background(palette.mini)
            .padding(gapDp),
        verticalArrangement = Arrangement.spacedBy(gapDp),
        horizontalAlignment = Alignment.Start
    ) {
        // Weights 5, 2 and 1 split the height left after padding and gaps into 5/8, 2/8 and 1/8.
        // The cells are lambdas so their order can be chosen below.
        val middleCell = @Composable {
            Box(Modifier.weight(5f).fillMaxWidth().clip(cellShape).background(LocalAccent.current))
        }

        val musicCell = @Composable {
            Box(
                Modifier.weight(2f).fillMaxWidth().clip(cellShape).background(Color(0xFF6B5520)),
                contentAlignment = Alignment.Center
            ) {
                SvgIcon(Ico.MUSIC, (22 * unit).roundToInt(), Color(0xFFF2E2B0), strokeScale = 2.4f)
            }
        }

        // Only the accent and music cells swap places; the palette.btn2 strip stays last either
        // way.
        if (musicTop) {
            musicCell()
            middleCell()
        } else {
            middleCell()
            musicCell()
        }
        Box(Modifier.weight(1f).fillMaxWidth().clip(cellShape).background(palette.btn2))
    }
}

@Composable
private fun RowScope.BigMiniCell(weight: Float, shape: RoundedCornerShape) {
    val metrics = LocalMetrics.current
    // This is the same 96-unit scale as PortraitMiniature, so icons in both miniatures size alike.
    val unit = metrics.spec.t / 96.0
    val accent = LocalAccent.current
    val onAccent = Pal.onAccent(accent)
    // Icon spacing uses the same at-least-1 px rule as the miniature's corner radius.
    Row(
        modifier = Modifier.weight(weight).fillMaxHeight()
            .clip(shape).background(accent),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(maxOf(1, (10 * unit).roundToInt())), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SvgIcon(Ico.NAV, (24 * unit).roundToInt(), onAccent, solid = true)
        SvgIcon(Ico.VIDEO, (26 * unit).roundToInt(), onAccent, strokeScale = 2.4f)
        SvgIcon(Ico.CLOCK, (24 * unit).roundToInt(), onAccent, strokeScale = 2.4f)
    }
}
