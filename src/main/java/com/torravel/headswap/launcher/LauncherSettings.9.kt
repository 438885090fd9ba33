package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

// Card that opens the colour settings and previews the night and day palettes.
@Composable private fun ColorsLinkCard(dims: SettingsDims, modifier: Modifier, withSub: Boolean = true) {
    val m = LocalMetrics.current; val spec = m.spec; val model = LauncherModel
    val title = stringResource(R.string.l_s_colors)
    // The title doubles as the accessibility click label. The handler is remembered without keys,
    // so it keeps its first capture; model is always LauncherModel.
    Pressable(
        modifier = modifier.clip(RoundedCornerShape(m.dp(spec.radius))).background(Pal.SURFACE),
        onClickLabel = title,
        onClick = remember { { model.openColors() } },
    ) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        // The pressed overlay is emitted before this row, so it is drawn beneath the content.
        Row(
            modifier = Modifier.fillMaxSize().padding(start = m.dp(dims.padStart), end = m.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(spec.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the text whatever width the swatches and chevron leave, and the title
            // wraps rather than squeezing them.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.Start) {
                Txt(title, spec.f2, singleLine = false)
                if (withSub) Txt(stringResource(R.string.l_s_colors_sub), dims.sub, color = Pal.SEC)
            }
            // Night swatch first, then day.
            ColorsSwatch(LauncherColors.palette(false, model.nightColors), dims)
            ColorsSwatch(LauncherColors.palette(true, model.dayColors), dims)
            SvgIcon(Ico.CHEV_R, dims.catIcon, color = Pal.SEC, strokeWidth = 2.6f)
        }
    }
}
