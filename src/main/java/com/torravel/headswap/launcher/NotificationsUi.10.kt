package com.torravel.headswap.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shows the avatar as a circle if present, else the app icon as a rounded square, else the first
 * letter of the sender's name.
 */
@Composable
private fun NotifAvatar(item: NotifItem, sizePx: Int) {
    val m = LocalMetrics.current
    val p = LocalPalette.current
    val dp = m.dp(sizePx)
    val av = item.avatar
    val icon = item.appIcon
    Box(Modifier.size(dp), contentAlignment = Alignment.TopStart) {
        if (av != null) {
            Image(
                bitmap = av, contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
        } else if (icon != null) {
            Image(
                bitmap = icon, contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(dp * 0.22f)),
            )
        } else {
            Box(Modifier.fillMaxSize().clip(CircleShape).background(Pal.SURFACE_HI), contentAlignment = Alignment.Center) {
                // A blank or whitespace-only name yields an empty string, so the circle shows no
                // letter. The text is 45% of the avatar size, e.g. 40 gives 18.
                Txt(item.entry.who.trim().take(1).uppercase(), (sizePx * 0.45f).roundToInt(), weight = FontWeight.Bold)
            }
        }
        // App icon badge in the bottom-end corner when both an avatar and an icon exist
        if (av != null && icon != null) {
            // For example, 40 gives 17, since 16.8 rounds up.
            val ip = (sizePx * 0.42f).roundToInt()
            // A positive offset pushes the badge past the bottom-end corner, e.g. 40 gives 2.
            val off = (sizePx * 0.06f).roundToInt()
            Image(
                bitmap = icon, contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(m.dp(off), m.dp(off))
                    .size(m.dp(ip))
                    .clip(CircleShape)
                    .border(m.dp(max(2, (sizePx * 0.04f).roundToInt())), p.bar, CircleShape),
            )
        }
    }
}
