package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.R

// Tongue content: a preview row of the latest notification, plus a "show all" handle at the
// bottom centre that opens the shade on tap or on a downward drag past the threshold.
@Composable
fun BoxScope.TongueBodyContent(
    m: LauncherMetrics,
    p: () -> Int,
    px: Float,
    latest: NotifItem,
    spec: LauncherSpec,
    notifRepo: NotificationsRepo,
    expandThreshPx: Float,
    edit: Boolean,
) {
    Row(
        Modifier.heightIn(min = m.dp(tp(px, 128f)))
            .padding(start = m.dp(tp(px, 36f)), top = m.dp(tp(px, 18f)),
                     end = m.dp(tp(px, 44f)), bottom = m.dp(tp(px, 58f))),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotifAvatar(latest, tp(px, 72f))
        Spacer(Modifier.width(m.dp(tp(px, 28f))))
        // The preview text is capped at two lines.
        Txt(latest.entry.text, spec.f1, color = Pal.TEXT,
            weight = FontWeight.Medium, maxLines = 2)
    }
    // The handle is shifted horizontally by p().
    Box(
        Modifier.align(Alignment.BottomCenter)
            .absoluteOffset { IntOffset(p(), 0) },
    ) {
        // Opens the shade only when the drag's total Y strictly exceeds expandThreshPx, and then
        // returns true; shorter drags return false. A tap opens it unconditionally. The
        // description is formatted with the current item count.
        Pressable(
            modifier = Modifier.size(m.dp(spec.t * 2), m.dp(spec.t)),
            description = stringResource(R.string.l_notif_show_all, notifRepo.items.size),
            shape = RoundedCornerShape(m.dp(spec.t / 2)),
            onDrag = { _, totalY -> if (totalY > expandThreshPx) { notifRepo.openShade(latest.key); true } else false },
            onTap = { notifRepo.openShade(latest.key) },
        ) {
            // The gold handle is drawn only in edit mode, but the Pressable still takes taps and
            // drags over its t*2 by t area either way.
            if (edit) {
                Box(
                    Modifier.matchParentSize().padding(bottom = m.dp(tp(px, 14f))),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    GoldHandle()
                }
            }
        }
    }
}

@Composable
private fun NotchBody() { val m = LocalMetrics.current
            // Sizes are design values in units of t/96. With t = 192, u = 2, so the body is 336 by
            // 60 px.
            val u = m.spec.t / 96f
            Box(Modifier.size(m.dp(notchBodyPx(u, 168f)), m.dp(notchBodyPx(u, 30f)))) }

/**
 * Math.round rounds halves up, e.g. 30 × 0.75 = 22.5 gives 23.
 */
private fun notchBodyPx(u: Float, v: Float): Int { return Math.round(v * u); }
