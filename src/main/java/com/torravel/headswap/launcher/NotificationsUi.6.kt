package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.R
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Body of the notification shade: a scrollable list of rows capped at [listMax],
 * followed by a bar with the collapse handle (dragging it up past [dragThr]
 * closes the shade) and the clear-all control.
 */
@Composable
private fun ShadeBody(
    items: List<NotifItem>,
    width: Int,
    listMax: Int,
    dragThr: Float,
    lineDx: () -> Int,
    showLine: Boolean,
) {
    // Scales a design value to the current launcher spec.
    fun px(scale: Float, value: Float): Int = (value * scale).roundToInt()

    val metrics = LocalMetrics.current
    val spec = metrics.spec
    // Design values assume a base of 96; for example, with spec.t at 48 the scale is 0.5 and
    // px(scale, 20f) gives 10.
    val scale = spec.t / 96f
    val repo = NotificationsRepo
    Column(
        Modifier
            .width(metrics.dp(width))
            .padding(horizontal = metrics.dp(px(scale, 20f)))
    ) {
        Column(
            Modifier
                .heightIn(max = metrics.dp(max(0, listMax)))
                .verticalScroll(rememberScrollState())
                .padding(top = metrics.dp(px(scale, 8f)))
        ) {
            for (item in items) {
                // A row is drawn expanded only when its key equals the repository's expandedKey.
                NotifRow(item, repo.expandedKey == item.key)
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(metrics.dp(spec.t))
        ) {
            Box(
                Modifier
                    .align(Alignment.Center)
                    .absoluteOffset { IntOffset(lineDx(), 0) }
            ) {
                Pressable(
                    modifier = Modifier.size(metrics.dp(spec.t * 2), metrics.dp(spec.t)),
                    label = stringResource(R.string.l_notif_collapse),
                    shape = RoundedCornerShape(metrics.dp(spec.t / 2)),
                    onDrag = { _: Float, dy: Float ->
                        if (dy < -dragThr) {
                            repo.closeShade()
                            true
                        } else {
                            false
                        }
                    },
                    onClick = { repo.closeShade() },
                ) {
                    // With showLine false the handle is hidden but still closes the shade on tap
                    // or drag.
                    if (showLine) {
                        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                            GoldHandle()
                        }
                    }
                }
            }
            // One string serves as both the accessibility label and the visible text.
            val clearLabel = stringResource(R.string.l_notif_clear_all)
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = metrics.dp(px(scale, 8f)))
            ) {
                Pressable(
                    modifier = Modifier
                        .height(metrics.dp(spec.t))
                        .clip(RoundedCornerShape(metrics.dp(spec.t / 2))),
                    label = clearLabel,
                    shape = RoundedCornerShape(metrics.dp(spec.t / 2)),
                    onClick = { repo.clearAll() },
                ) { _ ->
                    BasicText(
                        text = clearLabel,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = metrics.dp(px(scale, 12f))),
                    )
                }
            }
        }
    }
}
