package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.torravel.headswap.R
import com.torravel.headswap.about.About
import kotlin.collections.getOrNull

@Composable
private fun RestartNavCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val s = stringResource(R.string.l_nav_restart)
    // The lambda is remembered so ActionCard gets the same instance on every recomposition instead
    // of a new one each time.
    val function: () -> Unit = remember { { EmbedHost.restartNav() } }
    ActionCard(s, modifier, function) {
        Row(
            modifier = Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val text: String = s
            val textStyle: TextStyle = spec.f2
            Txt(text, textStyle, softWrap = false)
        }
    }
}

@Composable
private fun AboutLinkCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val text = stringResource(R.string.l_s_version)
    val text2 = "Headswap 4.4.0" + " · " + stringResource(R.string.about_title)
    val modifier2 = modifier.clip(RoundedCornerShape(metrics.dp(spec.radius))).background(Pal.SURFACE)
    val function: () -> Unit = remember { { LauncherModel.setSettingsPage(SettingsPage.ABOUT) } }
    // The screen-reader label is the same string shown on the right, e.g. "Headswap 4.4.0 · " plus
    // the about title.
    Pressable(modifier2, contentDescription = text2, onClick = function) { pressed ->
        if (pressed) Box(modifier = Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        Row(
            modifier = Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.g)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Txt(text, spec.f2, softWrap = false)
            val text3 = text2
            // Weight 1f gives this text all the width left after the label and chevron, so its end
            // alignment puts it against the chevron.
            Txt(
                text3, spec.f2,
                modifier = Modifier.weight(1f), color = Pal.SEC, fontWeight = FontWeight.SemiBold, true,
                textAlign = TextAlign.End,
            )
            val dimens: Dp = dims.catIcon
            SvgIcon(
                name = Ico.CHEV_R,
                size = dimens,
                color = Pal.SEC,
                modifier = mirrorRtl(Modifier),
                stroke = 2.6f
            )
        }
    }
}

@Composable
private fun AboutPanel(dims: SettingsDims, i: Int) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val model = LauncherModel
    val context = LocalContext.current
    val aboutLicense = model.aboutLicense
    // With no license chosen, or an index outside About.licenses, getOrNull yields null instead of
    // throwing, and source stays null.
    val source = if (aboutLicense != null) About.licenses.getOrNull(aboutLicense) else null
    val modifier = Modifier.fillMaxSize()
    BoxWithConstraints(modifier) {
        // Passing this hands the BoxWithConstraints scope on, so the content can read the panel's
        // measured constraints.
        AboutPanelContent(dims, source, spec, i, metrics, context, model, this)
    }
}
