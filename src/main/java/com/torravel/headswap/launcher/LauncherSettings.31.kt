package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import kotlin.math.max
import kotlin.math.roundToInt

// Draws the home-screen miniature, in strip or grid form, mirrored when the left flag is set.
@Composable
private fun HomeMiniature(left: Boolean, gapPx: Int, modifier: Modifier) {
    val t = LocalMetrics.current
    // Scale factor relative to 96. A spec.t of 192 gives s = 2.0, so the outer corner radius
    // becomes 20 px and the icons 44 px.
    val s = t.spec.t / 96.0
    val pal = LocalPalette.current
    val gDp = t.dp(gapPx)
    val shape = RoundedCornerShape(t.dp(gapPx))

    // max keeps the corner radius at least 1 px. With s = 0.04, 10 * s rounds to 0, which would
    // otherwise give square corners.
    Row(modifier.clip(RoundedCornerShape(t.dp(max(1, (10.0 * s).roundToInt()))))
        .background(pal.mini),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {

        if (t.spec.strip) {
            Row(Modifier.fillMaxSize().padding(gDp), Arrangement.spacedBy(gDp), Alignment.Top) {
                // The weights sum to 1.0, so the three cells share the width left after the gaps.
                val cells = listOf<@Composable RowScope.() -> Unit>(
                    { MusicMiniCell(this, 0.25f, shape) },
                    { BigMiniCell(this, 0.50f, shape) },
                    {
                        Box(
                            Modifier.weight(0.25f).fillMaxHeight().clip(shape)
                                .background(pal.btn2),
                            contentAlignment = Alignment.Center
                        ) {
                            SvgIcon(Ico.PLUS, (22.0 * s).roundToInt(), pal.fg2, strokeWidth = 2.4f)
                        }
                    }
                )
                // Cells are placed in the order they are invoked, so reversing the list mirrors
                // the strip. Each weight stays with its own cell.
                val ordered = if (left) cells.asReversed() else cells
                ordered.forEach { it() }
            }
        } else {
            Column(Modifier.weight(1f).fillMaxHeight().padding(gDp),
                Arrangement.spacedBy(gDp), Alignment.Start) {

                Row(Modifier.weight(2f).fillMaxWidth(), Arrangement.spacedBy(gDp), Alignment.Top) {
                    // The calls are swapped directly here, so each cell keeps its own 0.67 or 0.33
                    // share when mirrored.
                    if (left) {
                        BigMiniCell(this, 0.67f, shape)
                        MusicMiniCell(this, 0.33f, shape)
                    } else {
                        MusicMiniCell(this, 0.33f, shape)
                        BigMiniCell(this, 0.67f, shape)
                    }
                }
                Row(Modifier.weight(1f).fillMaxWidth(), Arrangement.spacedBy(gDp), Alignment.Top) {
                    val cells = listOf<@Composable RowScope.() -> Unit>(
                        { Box(Modifier.weight(0.67f).fillMaxHeight().clip(shape).background(pal.btn2)) },
                        { Box(Modifier.weight(0.33f).fillMaxHeight().clip(shape).background(pal.btn2),
                            contentAlignment = Alignment.Center) {
                            SvgIcon(Ico.PHONE, (22.0 * s).roundToInt(), pal.fg2, strokeWidth = 2.4f)
                        }}
                    )
                    val ordered = if (left) cells.asReversed() else cells
                    ordered.forEach { it() }
                }
            }
        }
    }
}
