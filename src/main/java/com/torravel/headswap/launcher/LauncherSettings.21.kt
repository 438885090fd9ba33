package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R

/**
 * Map scale, as four tiers (smaller · auto · larger · largest) with a −/+ stepper.
 * The label sits in the same row as the control.
 * Changed via [LauncherModel.chooseMapScale].
 */
@Composable
private fun MapScaleCard(pkg: String, dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val tier = LauncherModel.mapScale(pkg)
    // Labels for the four tiers, indexed by tier.
    val tiers = listOf(
        R.string.l_s_scale_smaller,
        R.string.l_s_theme_auto,
        R.string.l_s_scale_larger,
        R.string.l_s_scale_largest,
    )
    Card(modifier) {
        Row(
            Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the label all leftover width, pushing the stepper to the end of the
            // row.
            Txt(stringResource(R.string.l_s_map_scale), spec.f2, Modifier.weight(1f))
            // Screen readers get the "smaller" and "larger" words instead of the bare − and +
            // glyphs.
            stringResource(R.string.l_s_scale_smaller).let { l ->
                val can = tier > 0
                // Disabled at tier 0, so a tap from the display can't request tier −1.
                StepButton("\u2212", l, can, dims) { LauncherModel.chooseMapScale(pkg, tier - 1) }
            }
            // The fixed width keeps the two buttons from shifting as the tier label changes
            // length.
            Box(Modifier.width(metrics.dp(dims.stepValueW)), contentAlignment = Alignment.Center) {
                // coerceIn keeps an out-of-range tier from throwing when indexing the labels. For
                // example, tier 7 shows the "largest" label and −1 shows "smaller".
                Txt(stringResource(tiers[tier.coerceIn(0, tiers.size - 1)]), spec.f2, fontWeight = FontWeight.SemiBold)
            }
            stringResource(R.string.l_s_scale_larger).let { l ->
                val can = tier < tiers.size - 1
                StepButton("+", l, can, dims) { LauncherModel.chooseMapScale(pkg, tier + 1) }
            }
        }
    }
}

@Composable
private fun StepButton(sign: String, contentDescription: String, enabled: Boolean, dims: SettingsDims, onClick: () -> Unit) {
    val metrics = LocalMetrics.current
    val ctl = metrics.dp(dims.ctl)
    // -/+ circles use the palette's btnSet colour.
    val btnSet = LocalPalette.current.btnSet
    Pressable(
        Modifier
            .size(ctl)
            .clip(CircleShape)
            .background(btnSet)
            .alpha(if (enabled) 1f else 0.4f),
        enabled = enabled,
        description = contentDescription,
        onTap = onClick,
    ) {
        Txt(sign, metrics.spec.f2, fontWeight = FontWeight.Bold)
    }
}
