package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlin.math.roundToInt

// Centered label shown inside a tab button.
@Composable
private fun TabButtonLabel(metrics: LauncherMetrics, spec: LauncherSpec, s: String) {
    // The label is 93% of f2, rounded, so for example f2 = 15 gives 14.
    Box(
        Modifier.fillMaxSize().padding(horizontal = metrics.dp(spec.g4)),
        contentAlignment = Alignment.Center,
    ) { Txt(s, (spec.f2 * 0.93f).roundToInt(), color = Pal.TEXT, weight = FontWeight.SemiBold) }
}

@Composable
private fun CategoryButton(page: SettingsPage, z: Boolean, dims: SettingsDims, modifier: Modifier) {
    val m = LocalMetrics.current
    val spec = m.spec
    // LOOK and COLORS share one category, as do SYSTEM and ABOUT, so a sub-page keeps its parent's
    // button labelled and highlighted.
    val labelRes = when (page) {
        SettingsPage.LOOK, SettingsPage.COLORS -> R.string.l_sec_look
        SettingsPage.NAVIGATOR -> R.string.l_sec_nav
        SettingsPage.MUSIC -> R.string.l_sec_music
        SettingsPage.HOME -> R.string.l_sec_home
        SettingsPage.SYSTEM, SettingsPage.ABOUT -> R.string.l_sec_system
    }
    // The label is also passed as the button's accessibility description.
    val label = stringResource(labelRes)
    // Choosing a category always clears aboutLicense, so no license stays open when the page
    // changes.
    OptionBox(
        selected = z,
        modifier = modifier,
        shape = RoundedCornerShape(m.dp(spec.radius)),
        description = label,
        unselected = Pal.SURFACE,
        onTap = { LauncherModel.settingsPage = page; LauncherModel.aboutLicense = null },
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.padStart)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(dims.catGap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Must map pages the same way as the label lookup above, or a button's icon and text
            // would name different categories.
            when (page) {
                SettingsPage.LOOK, SettingsPage.COLORS -> VectorIcon(VIco.HALF_CIRCLE, 24f, dims.catIcon, Pal.TEXT)
                SettingsPage.NAVIGATOR -> SvgIcon(Ico.NAV, dims.catIcon, Pal.TEXT, fill = true)
                SettingsPage.MUSIC -> SvgIcon(Ico.MUSIC, dims.catIcon, Pal.TEXT, strokeWidth = 2f)
                SettingsPage.HOME -> SvgIcon(Ico.LAYOUT, dims.catIcon, Pal.TEXT, strokeWidth = 2f)
                SettingsPage.SYSTEM, SettingsPage.ABOUT -> SvgIcon(Ico.SCREEN, dims.catIcon, Pal.TEXT, strokeWidth = 2f)
            }
            Txt(label, spec.f2, color = Pal.TEXT, weight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun OptionBox(
    selected: Boolean,
    modifier: Modifier,
    shape: Shape,
    description: String,
    unselected: Color,
    enabled: Boolean = true,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val m = LocalMetrics.current
    val a = LocalAccent.current
    // The selected state is the accent at 32% alpha plus a 2dp accent border in the same shape, so
    // the border follows the clipped corners.
    Pressable(
        modifier
            .clip(shape)
            .background(if (selected) a.copy(alpha = 0.32f) else unselected)
            .then(if (selected) Modifier.border(m.dp(2), a, shape) else Modifier),
        enabled = enabled,
        description = description,
        onTap = onTap,
        content = { content() },
    )
}
