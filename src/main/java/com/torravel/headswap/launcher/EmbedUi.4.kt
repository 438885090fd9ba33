package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.torravel.headswap.R

@Composable
fun NavCard(modifier: Modifier) {
    val m = LauncherModel
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    // Reports the card's bounds in root coordinates to LauncherModel.navCardRect after each layout
    // pass. The glass edge width is spec.t divided by 96.
    CardBox(
        modifier.onGloballyPositioned { m.navCardRect = it.boundsInRoot() }.homeGlassEdge(RoundedCornerShape(metrics.dp(spec.radius)), spec.t / 96f),
        LocalPalette.current.mapBg,
    ) {
        // Placeholder shown until a navigator app has been picked
        if (m.navigatorPkg == null) {
            Pressable(Modifier.fillMaxSize(), onClick = { LauncherActions.openNavigatorChoice() }) { pressed ->
                if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        SvgIcon(Ico.NAV, spec.icBig, Pal.SEC, tinted = true)
                        // Shows "not installed" only after the catalog has loaded and found no
                        // navigators. Until then an empty list just means loading, so the choose
                        // prompt is shown.
                        Txt(
                            if (m.catalogLoaded && m.installedNavigators.isEmpty()) stringResource(R.string.l_nav_not_installed) else stringResource(R.string.l_nav_choose),
                            spec.f1, color = Pal.SEC2, weight = FontWeight.Medium, align = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
