package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt

/**
 * Scales a design size by f and rounds to the nearest whole px, e.g. f = 1.5 and d = 80 give 120.
 */
private fun notifRowPx(f: Float, d: Float): Int = (f * d).roundToInt()

// Dismisses when the horizontal drag passes 80 scaled px and clearly outweighs the vertical drag.
private fun dismissOnDrag(
    repo: NotificationsRepo,
    item: NotifItem,
    f: Float,
    dragX: Float,
    dragY: Float,
): Boolean {
    val reveal = notifRowPx(f, 80f).toFloat()
    // Both axes use abs, so a drag either way counts. The limits are strict, so a drag exactly at
    // the threshold or exactly twice dragY does not dismiss. With a 120 px threshold, dragX 130
    // and dragY 60 dismisses, but dragY 70 does not.
    if (kotlin.math.abs(dragX) > reveal && kotlin.math.abs(dragX) > 2f * kotlin.math.abs(dragY)) {
        repo.dismiss(item.key)
        return true
    }
    return false
}

private fun toggleExpanded(
    repo: NotificationsRepo,
    item: NotifItem,
) = repo.toggleExpanded(item.key)

@Composable
private fun pressableContent(
    metrics: LauncherMetrics,
    f: Float,
    item: NotifItem,
    entry: NotifEntry,
    spec: LauncherSpec,
    expanded: Boolean,
    pressable: BoxScope,
    pressed: Boolean,
) {
    if (pressed) {
        // Drawn first so the highlight sits behind the row. matchParentSize needs the BoxScope and
        // takes the parent's size without changing it.
        Box(with(pressable) { Modifier.matchParentSize() }.background(Pal.SURFACE_PRESSED))
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = metrics.dp(notifRowPx(f, 16f)),
                    top = metrics.dp(notifRowPx(f, 14f)),
                    end = metrics.dp(notifRowPx(f, 8f)),
                    bottom = metrics.dp(notifRowPx(f, 14f)),
                ),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(notifRowPx(f, 24f))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotifAvatar(item, notifRowPx(f, 64f))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(metrics.dp(2)),
        ) {
            Txt(entry.who, spec.f2, color = Pal.TEXT, weight = FontWeight.Bold)
            Txt(
                entry.text,
                spec.f2,
                color = Pal.SEC2,
                maxLines = if (expanded) 40 else 2,
            )
        }
        Txt(
            NotificationsLogic.time(entry.postTime, clock12h = LauncherModel.clock12h),
            fontSizeSp = maxOf(14, (spec.f2 * 0.8f).roundToInt()),
            color = Pal.SEC2,
            weight = FontWeight.SemiBold,
            singleLine = true,
        )
    }
}

private fun dismissOnClick(
    repo: NotificationsRepo,
    item: NotifItem,
) = repo.dismiss(item.key)
