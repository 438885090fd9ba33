package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.about.OpenSource

@Composable
private fun LicenseCard(source: OpenSource, dims: SettingsDims, modifier: Modifier, onClick: () -> Unit) {
    val metrics = LocalLauncherMetrics.current
    val spec = LocalLauncherSpec.current
    Pressable(modifier = modifier, onClick = onClick) { pressed ->
        // Highlight behind the card while it is held down.
        if (pressed) {
            // matchParentSize sizes the highlight to the card without joining its measurement, so
            // pressing never changes the card's size.
            Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        }
        // Only horizontal padding is applied; filling the full height lets Arrangement.Center
        // centre both lines vertically.
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            verticalArrangement = Arrangement.Center,
        ) {
            Txt(source.title, spec.f2, fontWeight = FontWeight.SemiBold)
            // License and holder are joined by a middle dot.
            Txt(source.license + " \u00b7 " + source.holder, dims.sub, color = Pal.SEC)
        }
    }
}
