package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Box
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
fun TileCard(view: CardView, modifier: Modifier, small: Boolean = false) {
    // Only the CLOCK card reads small; the other views ignore it.
    when (view) {
        CardView.NAVIGATOR -> NavCard(modifier)
        CardView.APP -> AppTileCard(modifier)
        CardView.MUSIC -> MusicCard(modifier)
        CardView.CLOCK -> {
            val m = LocalMetrics.current
            // The edge argument scales linearly with spec.t, so t = 96 gives 1.0 and t = 48 gives
            // 0.5.
            CardBox(modifier.homeGlassEdge(RoundedCornerShape(m.dp(m.spec.radius)), m.spec.t / 96f),
                LocalPalette.current.mapBg) {
                ClockFace(small)
            }
        }
    }
}

/**
 * Draws just the background unless the catalog is loaded and tileAppKey is null, so no placeholder
 * text shows before loading finishes.
 */
@Composable private fun AppTileCard(modifier: Modifier) {
    val model = LauncherModel
    val m = LocalMetrics.current
    val spec = m.spec
    // The card's bounds in root coordinates are published to the model.
    CardBox(modifier.onGloballyPositioned { model.appCardRect = it.boundsInRoot() }
        .homeGlassEdge(RoundedCornerShape(m.dp(spec.radius)), spec.t / 96f),
        LocalPalette.current.mapBg) {
        // Placeholder once the catalog is loaded but no tile app is set.
        if (model.catalogLoaded && model.tileAppKey == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Txt(stringResource(R.string.l_app_not_installed), spec.f1, color = Pal.SEC2,
                    weight = FontWeight.Medium, align = TextAlign.Center)
            }
        }
    }
}
