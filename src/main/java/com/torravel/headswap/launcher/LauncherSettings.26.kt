package com.torravel.headswap.launcher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.torravel.headswap.R

@Composable
private fun BoxWithConstraintsScope.playersCardContent(
    measurer: TextMeasurer, rowLabel: String,
    metrics: LauncherMetrics, spec: LauncherSpec, dims: SettingsDims,
    players: List<PlayerOpt?>, playerOpt: PlayerOpt?,
    onTap: (PlayerOpt?) -> Unit
) {
    val labelTextPx = metrics.sp(spec.f2)
    val labelFam = LauncherFonts.family(LocalContext.current, false, FontWeight.Normal)
    val labelW = measurer.measure(rowLabel, TextStyle(fontSize = labelTextPx, fontFamily = labelFam)).size.width
    // count how many icon slots fit beside the label; when not all players fit,
    // the last slot becomes a "more" button
    val ringPx = dims.ring * 4
    // Matches the size PlayerIcon gives itself, icon plus ring*4.
    val baseSlot = dims.playerIcon + ringPx           // icon plus its ring
    // This gap must equal the spacedBy value in the Row below, or the slot count won't match the
    // layout.
    val step = baseSlot + maxOf(0, dims.playerGap - dims.ring * 2)   // slot plus gap
    val room = constraints.maxWidth - labelW - spec.g
    // Fits n slots in n*step minus one gap. For example, with baseSlot 40, gap 8 (step 48) and
    // room 100, (100+8)/48 = 2. Two icons take 88, three would take 136. The result is at least 1,
    // even when room is negative.
    val maxAll = maxOf(1, (room + step - baseSlot) / step)
    // On overflow, one slot goes to the null "more" entry, so the count stays maxAll. With maxAll
    // 1, only "more" is shown.
    val shown = if (players.size <= maxAll) players else (players.take(maxAll - 1) + null)
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(maxOf(0, dims.playerGap - dims.ring * 2))),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // the label takes the spare width, so the icons park at the right edge
        Txt(rowLabel, spec.f2, Modifier.weight(1f), softWrap = false)
        shown.forEach { entry ->
            val selected = entry != null && entry == playerOpt
            PlayerIcon(entry, selected, dims) {
                if (entry == null) LauncherActions.openPlayers() else onTap(entry)
            }
        }
    }
}

@Composable
private fun PlayerIcon(entry: PlayerOpt?, selected: Boolean, dims: SettingsDims, onTap: () -> Unit) {
    val metrics = LocalMetrics.current
    val accent = LocalAccent.current
    val pal = LocalPalette.current
    val desc = when (entry) {
        is PlayerOpt.App -> LauncherModel.packageLabel(entry.pkg)
        PlayerOpt.Last -> stringResource(R.string.l_s_last)
        null -> stringResource(R.string.l_s_more)
    }
    Pressable(
        Modifier.size(metrics.dp(dims.playerIcon + dims.ring * 4)).clip(CircleShape),
        contentDescription = desc, onClick = onTap
    ) { pressed ->
        val bmp = if (entry is PlayerOpt.App) remember(entry.pkg) { LauncherModel.packageIconBitmap(entry.pkg) } else null
        Canvas(Modifier.matchParentSize()) {
            val rPx = metrics.dp(dims.playerIcon / 2).toPx()
            val ringPx = metrics.dp(dims.ring).toPx()
            val sepPx = metrics.dp(dims.sep).toPx()
            val ringThick = if (selected) metrics.dp(maxOf(dims.ring, dims.sel)).toPx() else ringPx
            if (!selected && bmp != null) {
                // app icon on a plate, without a ring
                drawCircle(pal.surfaceStrong, radius = size.minDimension / 2)
                // The icon takes 60% of the width, centred. At width 50 it is 30 wide at offset
                // 10.
                val dst = size.width * 0.6f
                drawImage(
                    image = bmp, srcSize = IntSize(bmp.width, bmp.height),
                    dstOffset = IntOffset(((size.width - dst) / 2f).toInt(), ((size.height - dst) / 2f).toInt()),
                    dstSize = IntSize(dst.toInt(), dst.toInt()),
                    filterQuality = FilterQuality.None
                )
                return@Canvas
            }
            val fillCol = when {
                entry == null -> pal.surfaceDeep
                selected -> accent
                else -> pal.surfaceStrong
            }
            drawCircle(fillCol, radius = rPx)
            // ring, flat (selection reads by thickness)
            fun ring(color: Color, thickness: Float) = drawCircle(
                color, radius = rPx - thickness / 2, style = Stroke(width = thickness)
            )
            // Selected wins over pressed. An unselected app with a bitmap has already returned, so
            // it never shows the pressed ring.
            when {
                selected -> ring(accent, ringThick)
                pressed -> ring(pal.accentHi.copy(alpha = 0.6f), ringThick)
                entry == null -> ring(pal.surfaceLine, ringPx)
                else -> ring(pal.surfaceStrong, sepPx)
            }
        }
    }
}
