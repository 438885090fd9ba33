package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.torravel.headswap.R

// Lays out the settings screen: tabs above the page in portrait,
// categories beside the page in landscape.
@Composable
internal fun SettingsFrame(
    portrait: Boolean,
    tabs: @Composable () -> Unit,
    categories: @Composable () -> Unit,
    page: @Composable () -> Unit,
) {
    val m = localMetrics.current
    val s = m.spec
    // In both layouts the page's Box takes weight 1f, so it gets whatever space the tabs or
    // categories leave.
    if (portrait) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
            horizontalAlignment = Alignment.Start,
        ) { tabs(); Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { page() } }
    } else {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.Top,
        ) { categories(); Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { page() } }
    }
}

// A tab that switches the settings page and clears any open licence view.
@Composable
private fun TabButton(page: SettingsPage, selected: Boolean, modifier: Modifier) {
    val m = localMetrics.current
    val s = m.spec
    val label = stringResource(
        when (page) {
            // Sub-pages share their parent's label: COLORS shows the look tab's label and ABOUT
            // the system tab's, so each tab keeps one caption whichever of its pages is open.
            SettingsPage.LOOK, SettingsPage.COLORS -> R.string.l_sec_look
            SettingsPage.NAVIGATOR -> R.string.l_sec_nav
            SettingsPage.MUSIC -> R.string.l_sec_music
            SettingsPage.HOME -> R.string.l_sec_home
            SettingsPage.SYSTEM, SettingsPage.ABOUT -> R.string.l_sec_system
        },
    )
    // The click handler is remembered per page so the lambda stays the same object across
    // recompositions. It also clears aboutLicense, so a licence opened under ABOUT does not stay
    // open after switching tabs.
    OptionBox(
        selected = selected,
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(m.dp(s.t / 2)),
        label = label,
        color = Pal.SURFACE,
        onClick = remember(page) { { LauncherModel.settingsPage = page; LauncherModel.aboutLicense = null } },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Equal minSize and maxSize pin the label to fsMicro instead of letting it scale.
            AutoText(label, Modifier, ColorTokens.TEXT, Type.UI, weight = FontWeight.SemiBold, maxSize = s.fsMicro, minSize = s.fsMicro, maxLines = 1, align = TextAlign.Center)
        }
    }
}
