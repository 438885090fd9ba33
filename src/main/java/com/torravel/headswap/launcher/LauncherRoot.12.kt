package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

@Composable private fun VolumeGroup() {
    val m = LocalMetrics.current; val s = m.spec
    // RoundedCornerShape(50) is a percent, so the group is a pill with fully rounded ends at any
    // height.
    Row(Modifier.clip(RoundedCornerShape(50)).background(Pal.SURFACE_HI).padding(horizontal = m.dp(s.b4)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(s.b4)), verticalAlignment = Alignment.CenterVertically,) {
        // The icon is 45% of the button, truncated: a 48 px button gives a 21 px icon. Down steps
        // volume by -1, up by 1.
        RoundButton(
            s.volBtn,
            stringResource(R.string.l_volume_down),
            { LauncherActions.adjustVolume(-1) }
        ) { SvgIcon(Ico.VOLUME_DOWN, (s.volBtn*0.45f).toInt(), Pal.RAIL) }
        RoundButton(
            s.volBtn,
            stringResource(R.string.l_volume_up),
            { LauncherActions.adjustVolume(1) }
        ) { SvgIcon(Ico.VOLUME_UP, (s.volBtn*0.45f).toInt(), Pal.RAIL) }
    }
}

// Card view button: cycles the card view; its layers icon animates on press.
@Composable fun CardViewButton(sizePx: Int, iconPx: Int, background: Color, color: Color, modifier: Modifier = Modifier) {
    val pulse = rememberPressAnim(700)
    // Progress is passed as a lambda, so the icon reads the current value rather than the value at
    // composition.
    RoundButton(sizePx, stringResource(R.string.l_card_view), { LauncherActions.cycleCardView() },
        modifier, bgColor = background, pulse = pulse::play) { LayersIcon(iconPx, color) { pulse.progress } }
}
