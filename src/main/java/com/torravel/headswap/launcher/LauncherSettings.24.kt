package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/**
 * matchParentSize fills the card after it is measured, so the switch never changes the card's
 * size.
 */
@Composable
private fun BoxScope.SwitchCardPressable(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    checked: Boolean,
    activeColor: Color,
    palette: LauncherPalette,
    enabled: Boolean,
) {
    // Hand-drawn switch: a pill-shaped track with a round thumb that sits at the end when checked.
    Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
        // A corner radius of half the track height turns the track into a pill. The padding insets
        // the thumb from the track edge.
        Box(
            Modifier
                .width(metrics.dp(dims.trackW))
                .height(metrics.dp(dims.trackH))
                .clip(RoundedCornerShape(metrics.dp(dims.trackH / 2)))
                // Off: the option-button colour. On: the accent.
                .background(if (checked) activeColor else palette.btnSet)
                .padding(metrics.dp(dims.knobPad)),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(
                Modifier
                    .size(metrics.dp(dims.knob))
                    .clip(CircleShape)
                    .background(if (checked) Pal.WHITE else palette.fg3),
            )
        }
    }
}

/** Navigator selectors in rows of two, in the order given by [NavigatorPick.tiles]; tiles for
 *  packages that are not installed are dimmed and can't be selected. */
@Composable
private fun NavigatorTiles(dims: SettingsDims, rowH: Int, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val model = LauncherModel
    val installedPackages = model.installedPackages
    // Rows of two at a fixed height, spaced by the card gap.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(2) leaves a single tile in the last row when the count is odd; its weight(1f)
        // then stretches it across the full row width.
        for (row in NavigatorPick.tiles(model.arabic, model.chinese).chunked(2)) {
            Row(
                Modifier
                    .height(metrics.dp(rowH))
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) {
                for (pkg in row) {
                    val installed = pkg in installedPackages
                    // getValue throws if a package has no entry in NAV_LABELS, so every package
                    // returned by NavigatorPick.tiles needs a label.
                    val label = stringResource(NAV_LABELS.getValue(pkg))
                    // A saved navigator that is no longer installed shows no tile as selected.
                    // remember(pkg) keeps the same click lambda across recompositions of this
                    // tile.
                    OptionBox(
                        selected = installed && model.navigatorPkg == pkg,
                        modifier = Modifier.weight(1f).fillMaxHeight().alpha(if (installed) 1f else 0.4f),
                        shape = RoundedCornerShape(metrics.dp(spec.radius)),
                        label = label,
                        color = Pal.SURFACE,
                        installed = installed,
                        onClick = remember(pkg) { { model.setNavigator(pkg) } },
                    ) {
                        NavigatorTileContent(metrics, dims, pkg, installed, label, spec)
                    }
                }
            }
        }
    }
}
