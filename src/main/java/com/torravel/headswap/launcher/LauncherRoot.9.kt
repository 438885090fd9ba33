package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.BridgeService
import com.torravel.headswap.R

// Content of the rail back button: the back icon, tinted with the rail colour when glass is on.
@Composable
private fun BoxScope.RailBackButtonContent(spec: LauncherSpec, glass: Boolean, anim: PressAnim) =
    BackIcon(spec.backIc, if (glass) Pal.RAIL else LocalPalette.current.backOff) { anim.progress }

@Composable
private fun RailLogoButton(glass: Boolean = false) {
    val spec = LocalMetrics.current.spec
    val pal = LocalAccent.current
    // Uses the same 1000 as longClickMs below; change both together.
    val anim = rememberPressAnim(1000)
    val onHome = LauncherModel.area == Area.Home
    val ctx = LocalContext.current
    // The label names the destination: All apps while on Home, Home elsewhere.
    RoundButton(spec.rb,
        stringResource(if (onHome) R.string.l_all_apps else R.string.l_home),
        remember { { LauncherActions.logo() } },
        onLongClick = remember(ctx) { { BridgeService.requestHuDesktop(ctx) } },
        longClickMs = 1000L,
        ripplePress = anim::play) {
        Box(Modifier.matchParentSize()
            .then(if (glass) Modifier else Modifier.drawBehind {
                // The radius is 0.7071 (1/√2) of the smaller side, so on a square box the gradient
                // reaches the corners. A 100 px box gives about 70.7 px, and the glow is fully
                // transparent from 70% of that outward.
                drawCircle(Brush.radialGradient(
                0f to pal.copy(alpha = .60f), .4f to pal.copy(alpha = .25f),
                .7f to pal.copy(alpha = 0f),
                center = center, radius = .7071f * size.minDimension))
            }),
            contentAlignment = Alignment.Center) {
            LogoIcon(spec.logoIn, Pal.RAIL) { anim.progress }
        }
    }
}
