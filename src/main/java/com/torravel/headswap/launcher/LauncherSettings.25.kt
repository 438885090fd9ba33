package com.torravel.headswap.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer

@Composable
private fun NavigatorTileContent(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    pkg: String,
    installed: Boolean,
    label: String,
    spec: LauncherSpec,
) {
    // tileGap serves as both the outer side padding and the gap between icon and label, so all
    // three spaces match.
    Row(
        Modifier.fillMaxSize().padding(horizontal = metrics.dp(dims.tileGap)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.tileGap)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PackageCircle(pkg, dims.tileIcon, installed)
        Txt(label, spec.f2, weight = FontWeight.SemiBold)
    }
}

@Composable
private fun PackageCircle(pkg: String, sizePx: Int, installed: Boolean) {
    val metrics = LocalMetrics.current
    // clip comes before background so both the fill and the icon are cut to the circle; with the
    // order swapped the background would paint a full square.
    Box(
        Modifier.size(metrics.dp(sizePx)).clip(CircleShape).background(Pal.SURFACE_HI),
    ) {
        // The icon is only looked up for installed packages.
        if (installed)
            // If no icon comes back, the circle stays a plain SURFACE_HI disc.
            rememberPackageIcon(pkg)?.let { bmp ->
                Image(bmp, null, modifier = Modifier.fillMaxSize())
            }
    }
}

/** Card for picking one player from a list of options. */
@Composable
private fun PlayersCard(
    label: String,
    opts: List<PlayerOpt>,
    selected: PlayerOpt,
    dims: SettingsDims,
    modifier: Modifier,
    onPick: (PlayerOpt) -> Unit,
) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val textMeasurer = rememberTextMeasurer()
    Card(modifier) {
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
        ) {
            // this passes the BoxWithConstraints scope, so the content can size itself to the
            // width left after padStart and padEnd.
            PlayersCardContent(
                textMeasurer,
                label,
                metrics,
                spec,
                dims,
                opts,
                selected,
                onPick,
                this
            )
        }
    }
}
