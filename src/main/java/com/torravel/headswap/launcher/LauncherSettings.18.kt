package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import kotlin.math.max
import kotlin.math.min

// Pressable wallpaper preview tile with its label below, an optional selection ring
// and a pressed overlay.
@Composable
private fun WallpaperThumb(
    label: String, selected: Boolean, enabled: Boolean,
    w: Int, h: Int, dims: SettingsDims, onTap: () -> Unit, content: @Composable BoxScope.() -> Unit,
) {
    val m = LocalMetrics.current; val accent = LocalAccent.current
    // Corner radius is an eighth of the shorter side, but at least 3; for a 96x64 tile that gives
    // 8.
    val shape = RoundedCornerShape(m.dp(max(3, min(w, h) / 8)))
    // The inner radius uses a tenth, with a floor of 2, so 64 gives 6 by integer division.
    val inner = RoundedCornerShape(m.dp(max(2, min(w, h) / 10)))
    Column(Modifier.width(m.dp(w)), verticalArrangement = Arrangement.spacedBy(m.dp(m.spec.g4)), horizontalAlignment = Alignment.CenterHorizontally) {
        // Content is inset by twice the ring width even when unselected, so selecting a tile never
        // resizes or shifts its preview.
        Pressable(Modifier.size(m.dp(w), m.dp(h)).clip(shape), enabled, label, onClick = onTap) { pressed ->
            Box(Modifier.matchParentSize()
                .then(if (selected) Modifier.border(m.dp(dims.ring), accent, shape) else Modifier)
                .padding(m.dp(dims.ring * 2)).clip(inner)) {
                content()
                // Drawn after the content so the pressed tint covers it.
                if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
            }
        }
        Txt(label, dims.sub, Modifier.fillMaxWidth(), if (selected) Pal.TEXT else Pal.SEC, textAlign = TextAlign.Center)
    }
}
