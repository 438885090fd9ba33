package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight

@Composable private fun BatteryBadge(percent: Int, fs: Int, color: Color) {
    val M = LocalMetrics.current
    // padR never drops below 2 (fs 36 gives 4) and sets both nub width and end padding, so the
    // text centres over the body.
    val padR = maxOf(2, fs / 9); val w = M.dp(fs * 2); val h = M.dp(fs)
    Box(Modifier.width(w).height(h).drawBehind {
        // Outlined battery body plus a filled terminal nub on the right
        val stroke = maxOf(1.5f, size.height / 11f); val tipW = padR*size.width/(fs*2)
        // tipW is padR's share of the fs*2-wide badge; fs 18 gives 2/36 of the width.
        val bodyW = size.width - tipW - stroke
        // Inset by half the stroke so the outline isn't clipped at the edges.
        drawRoundRect(color, Offset(stroke/2f, stroke/2f), Size(bodyW-stroke/2f, size.height-stroke), CornerRadius(size.height*0.25f), style=Stroke(stroke))
        val tH = size.height*0.36f; val tTop = (size.height-tH)/2f
        drawRoundRect(color, Offset(bodyW+stroke*0.5f, tTop), Size(tipW, tH), CornerRadius(tipW/2f))
    }.padding(end=M.dp(padR)), Alignment.Center) {
        Txt(percent.toString(), (fs*0.68f).toInt(), null, color, FontWeight.SemiBold)
    }
}
