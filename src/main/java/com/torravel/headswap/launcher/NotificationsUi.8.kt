package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R
import kotlin.math.abs
import kotlin.math.roundToInt

// One notification row: the swipeable entry with its dismiss button, an "open in" pill
// when expanded and the app can be launched, and a separator line.
@Composable
private fun NotifRow(item: NotifItem, expanded: Boolean) {
    val m = LocalMetrics.current
    val s = m.spec
    // The 96-unit row is the design basis. For example, s.t = 144 gives f = 1.5, so px(24f) = 36.
    val f = s.t / 96f
    // Scales a design size (based on a 96-unit row) to the current row size.
    fun px(v: Float): Int = (v * f).roundToInt()
    val repo = NotificationsRepo
    val entry = item.entry
    // The launch target is looked up only when expanded. Collapsed rows and apps with no launch
    // target get null, which hides the "open in" pill.
    val act = if (expanded) repo.launchRef(entry.pkg) else null
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swipe dismisses only past 96 design units in either direction, since abs is
            // used. With f = 1.5 that is 144 px. The lambda is remembered on f, so the threshold
            // follows row-size changes.
            Pressable(
                Modifier.weight(1f).heightIn(min = m.dp(s.t)),
                label = entry.who + ": " + entry.text,
                onSwipe = remember(f, item) {
                    { dx: Float, _: Float -> (abs(dx) > px(96f)).also { if (it) repo.dismiss(item) } }
                },
                swipeDismissible = true,
                onDismiss = remember(item) { { repo.dismiss(item) } },
            ) { _ ->
                Row(Modifier.padding(horizontal = m.dp(px(24f)))
                    .fillMaxWidth().heightIn(min = m.dp(s.t)), verticalAlignment = Alignment.CenterVertically) {
                    val c = Pal.SEC2
                    Box(Modifier.size(m.dp(px(44f))).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
                        // The avatar shows the first non-blank character of the label in upper
                        // case, and falls back to 'A' when the label is empty or blank.
                        Txt((item.appLabel.trim().firstOrNull()?.uppercaseChar() ?: 'A').toString(), m, px(26f), SW600,
                            LocalPalette.current.text, maxLines = 1)
                    }
                    Spacer(Modifier.width(m.dp(px(16f))))
                    Column(Modifier.weight(1f)) {
                        Box { Txt(item.appLabel, m, px(16f), SW600, LocalPalette.current.text, maxLines = 1) }
                        Txt(entry.who, m, px(15f), SW600, Pal.SEC, maxLines = 1)
                        // Expanded rows show the whole text; collapsed rows cap it at two lines.
                        Txt(entry.text, m, px(14f), SW400, Pal.SEC2, maxLines = if (expanded) Int.MAX_VALUE else 2)
                    }
                }
            }
            RoundButton(s.t, stringResource(R.string.l_notif_dismiss), remember(item) { { repo.dismiss(item) } }) {
                SvgIcon(Ico.CLOSE, s.ic / 2 + 2, Pal.SEC2, p = 2.4f)
            }
        }
        act?.let {
            Box(Modifier.padding(start = m.dp(px(104f)), bottom = m.dp(px(16f)))) {
                PillButton(stringResource(R.string.l_notif_open_in, item.appLabel), remember(item) { { repo.open(item) } },
                    primary = false)
            }
        }
        // The glass style draws a translucent white line instead of the palette separator.
        Box(Modifier.fillMaxWidth().height(m.dp(1)).background(if (homeGlassStyle) Color.White.copy(alpha = 0.10f) else LocalPalette.current.sep))
    }
}
