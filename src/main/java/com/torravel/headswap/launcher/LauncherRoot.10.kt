package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

@Composable
private fun RailGearButton() {
    val spec = LocalMetrics.current.spec
    val accent = LocalAccent.current
    val anim = rememberPressAnim(durationMs = 900)
    val onSettings = LauncherModel.area == Area.Settings
    RoundButton(
        size = spec.rb,
        contentDescription = stringResource(R.string.l_settings),
        onClick = { LauncherActions.openSettings() },
        backgroundColor = if (onSettings) accent.copy(alpha = 0.32f) else Color.Transparent,
        onPress = anim::play,
    ) {
        // Progress is passed as a lambda, so the icon reads the current animation value whenever
        // it calls it.
        GearIcon(
            size = spec.ric,
            tint = if (onSettings) Pal.RAIL else Pal.SEC2,
            progress = { anim.progress },
        )
    }
}

@Composable
private fun NavBlock(modifier: Modifier, shape: Shape) {
    val spec = LocalMetrics.current.spec
    val accent = LocalAccent.current
    Pressable(
        modifier = modifier.clip(shape).background(accent),
        contentDescription = stringResource(R.string.l_navigation),
        shape = shape,
        rippleColor = Color.White,
        onClick = { LauncherActions.openNavigator() },
    ) { pressed ->
        // Darken the block while it is held down
        if (pressed) Box(Modifier.matchParentSize().background(Color(0x33000000)))
        // Drawn after the pressed overlay, so the icon sits on top of it and is not darkened.
        Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            // Marked decorative because the block already carries its own content description.
            SvgIcon(Ico.NAV, spec.icBig, Pal.onAccent(accent), decorative = true)
        }
    }
}
