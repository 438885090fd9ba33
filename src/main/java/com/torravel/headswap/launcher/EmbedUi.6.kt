package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.torravel.headswap.R
import java.time.LocalDateTime

// Content of the clock face, laid out inside a box with constraints: the time and date
// text, the New Year countdown bar and the glow behind the greeting.
@Composable
private fun BoxWithConstraintsScope.clockFaceContent(
    panelOnly: Boolean, spec: LauncherSpec, info: StatusInfo,
    mode: NewYearMode, m: LauncherMetrics, s: MutableState<LocalDateTime>,
) {
    val base     = if (panelOnly) spec.t else spec.t * 2
    // At least 5 chars, so a short time string does not get an oversized font.
    val chars    = maxOf(5, info.time.length)
    // Estimates the font size whose text fills 85% of the width, taking each glyph as about 0.62
    // of the font size. For example, a 1000 px width with 5 chars gives 1000 * 0.85 / 3.1 = 274.
    val avail    = (constraints.maxWidth * 0.85f / (chars * 0.62f)).toInt()
    val yMax     = (constraints.maxHeight * 0.45f).toInt()
    // In strip mode the font shrinks to fit both the width and 45% of the height, but never below
    // spec.f1. Otherwise it stays at base.
    val fontMain = if (spec.strip) minOf(base, minOf(avail, yMax)).coerceAtLeast(spec.f1) else base
    val maxW     = constraints.maxWidth
    val accent   = LocalAccent.current

    // Placed before the column so the sparks stack behind the text.
    if (mode is NewYearMode.Greeting) SparksLayer(accent)

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (mode is NewYearMode.Countdown) {
            Txt(stringResource(R.string.l_ny_countdown), if (panelOnly) spec.f2 else spec.f1, c = accent, fw = FontWeight.SemiBold)
            Txt(mode.text, fontMain, fw = FontWeight.Bold, letterSpacing = true)
            // The bar is capped at 70% of the width or 3.2 times the main font size, whichever is
            // smaller.
            val barW = minOf(maxW * 0.7f, fontMain * 3.2f).toInt()
            // The bar is at least 4 tall.
            val barH = maxOf(4, spec.t / 16)
            Box(
                Modifier.padding(vertical = m.dp(maxOf(4, spec.g8 / 2)))
                    .width(m.dp(barW)).height(m.dp(barH))
                    .clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f))
            ) { Box(Modifier.fillMaxHeight().fillMaxWidth(mode.progress).background(accent)) }
            // Reading s.value here recomposes this text each time s changes.
            val ct = s.value.toLocalTime()
            Txt(
                NewYearMode.timeWithSeconds(ct, LauncherModel.clock12h) + " · ${info.date}",
                if (panelOnly) spec.f2 else spec.f1, c = Pal.SEC2,
            )
        } else {
            if (mode is NewYearMode.Greeting) {
                Txt(
                    stringResource(R.string.l_ny_greeting, mode.year.toString()),
                    if (panelOnly) spec.f2 else spec.f1,
                    modifier = Modifier
                        .widthIn(max = m.dp((maxW * 0.92f).toInt()))
                        .drawBehind(remember<DrawScope.() -> Unit>(accent) {
                            {
                                // Three translucent rounded rects, widest first, sized from the text height
                                for (i in 3 downTo 1) {
                                    // The pad grows with i, reaching 0.54 of the text height at i
                                    // = 3. The overlapping 0.07 alpha layers get denser toward the
                                    // text.
                                    val pad = size.height * 0.18f * i
                                    // A radius of half the height plus pad keeps every layer
                                    // pill-shaped.
                                    drawRoundRect(
                                        color = accent.copy(alpha = 0.07f),
                                        topLeft = Offset(-pad, -pad),
                                        size = Size(size.width + pad * 2, size.height + pad * 2),
                                        cornerRadius = CornerRadius(size.height / 2f + pad),
                                    )
                                }
                            }
                        }),
                    c = accent, fw = FontWeight.Bold,
                    maxLines = 2, textAlign = TextAlign.Center,
                    shadowPx = spec.f2,
                )
            }
            Txt(info.time, fontMain, fw = FontWeight.Bold, letterSpacing = true)
            Txt(info.date, if (panelOnly) spec.f2 else spec.f1, c = Pal.SEC2)
        }
    }
}
