package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torravel.headswap.R

// Night/day switch for the colour editor, followed by a reset button.
@Composable
private fun ColorsModeRow(
    dims: SettingsDims,
    modifier: Modifier = Modifier,
) {
    val m = LocalMetrics.current
    val s = m.spec
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
    ) {
        // The two pills read the same flag with opposite polarity, so exactly one of them is
        // always shown as active.
        Pill(
            stringResource(R.string.l_s_colors_night),
            active = !LauncherModel.colorsEditDay,
            dims = dims,
            onClick = { LauncherModel.colorsEditDay = false },
        )
        Pill(
            stringResource(R.string.l_s_colors_day),
            active = LauncherModel.colorsEditDay,
            dims = dims,
            onClick = { LauncherModel.colorsEditDay = true },
        )
        // The weighted spacer takes the leftover width, which pushes the reset button to the row's
        // end.
        Spacer(Modifier.weight(1f))
        // The label is read once so the button's label and its visible text stay the same string.
        val resetLabel = stringResource(R.string.l_s_colors_reset)
        // Reset: restores this editor's colours to the defaults.
        Pressable(
            modifier = Modifier.height(m.dp(dims.ctl))
                .clip(RoundedCornerShape(m.dp(dims.ctl / 2)))
                .background(LocalPalette.current.btnSet),
            label = resetLabel,
            onClick = { LauncherModel.resetColors() },
        ) { pressed ->
            if (pressed) {
                // The pressed overlay is drawn before the label so the tint sits underneath the
                // text. matchParentSize follows the button's size without changing it.
                Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
            }
            Box(
                modifier = Modifier.fillMaxHeight().padding(horizontal = m.dp(dims.pillPad)),
                contentAlignment = Alignment.Center,
            ) {
                Txt(resetLabel, s.f2, weight = FontWeight.SemiBold, fit = false)
            }
        }
    }
}

@Composable
private fun SlidersCard(
    dims: SettingsDims,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val m = LocalMetrics.current
    Card(modifier) {
        // Vertical padding is zero, so spacedBy adds gaps only between the sliders and not above
        // the first or below the last.
        Column(
            modifier = Modifier.padding(horizontal = m.dp(dims.cardPad), vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(m.dp(dims.g20)),
            content = content,
        )
    }
}
