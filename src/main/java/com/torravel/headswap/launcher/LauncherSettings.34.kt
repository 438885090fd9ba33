package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import com.torravel.headswap.about.About
import com.torravel.headswap.about.OpenSource

@Composable
private fun AuthorCard(name: String, handle: String, dims: SettingsDims, modifier: Modifier) {
    val m = LocalMetrics.current; val spec = m.spec
    Card(modifier) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.padStart)),
            verticalArrangement = Arrangement.Center,
        ) {
            Txt(name, spec.f2, fontWeight = FontWeight.SemiBold); Txt(handle, dims.sub, color = Pal.SEC, isLink = true)
        }
    }
}

/**
 * Tappable card for one open source entry. onTap is passed straight to Pressable.
 */
@Composable
private fun LicenseCard(
    source: OpenSource,
    dims: SettingsDims,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val m = LocalMetrics.current
    val spec = m.spec
    // Clip comes before background so the surface colour follows the rounded corners.
    Pressable(
        modifier = modifier.clip(RoundedCornerShape(m.dp(spec.radius))).background(Pal.SURFACE),
        a11yLabel = source.title,
        onClick = onTap,
    ) { _ ->
        Column(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.padStart)),
            verticalArrangement = Arrangement.spacedBy(m.dp(dims.padV)),
        ) {
            Txt(source.title, spec.f2)
            // Uses the same "license · holder" line as the about panel.
            Txt("${source.license} · ${source.holder}", dims.sub, color = Pal.SEC)
            Txt(source.url, dims.sub, color = Pal.SEC, isLink = true)
        }
    }
}

@Composable
private fun aboutPanelContent(
    m: LauncherMetrics,
    d: SettingsDims,
    source: OpenSource,
    spec: LauncherSpec,
    licenseText: String,
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // moves with the text.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = m.dp(d.padStart), top = m.dp(d.padV), end = m.dp(d.padEnd), bottom = m.dp(d.padV)),
        verticalArrangement = Arrangement.spacedBy(m.dp(d.padV)),
    ) {
        // Int.MAX_VALUE lifts any line limit, so long titles, holders and urls wrap in full here.
        // The column scrolls instead of clipping them.
        Txt(source.title, spec.f2, Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold, maxLines = Int.MAX_VALUE)
        Txt("${source.license} · ${source.holder}", d.sub, Modifier.fillMaxWidth(), color = Pal.SEC, maxLines = Int.MAX_VALUE)
        Txt(source.url, d.sub, Modifier.fillMaxWidth(), color = Pal.SEC, isLink = true, maxLines = Int.MAX_VALUE)
        // an empty license text shows a placeholder message instead
        Txt(
            licenseText.ifEmpty { stringResource(R.string.about_license_unavailable) }, d.sub, Modifier.fillMaxWidth(),
            color = Pal.SEC2, maxLines = Int.MAX_VALUE,
        )
    }
}

private fun aboutLicenseSelected(m: LauncherModel, source: OpenSource) {
    // indexOf matches by equality and gives the first match, or -1 when the source is not in
    // About.licenses, so aboutLicense can end up as -1.
    m.aboutLicense = About.licenses.indexOf(source)
}
