/*
 * Offers two shared building blocks for launcher overlays. One is a `Txt` overload that renders
 * against a given `LauncherMetrics` instead of the surrounding one. The other is a pill text
 * button whose look depends on the accent colour from composition locals. `PillButton` reads its
 * spacing and font size from the current `LocalMetrics`.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** [Txt] with the metrics, size, weight and colour in that order. */
@Composable
fun Txt(text: String, m: LauncherMetrics, sizePx: Int, weight: FontWeight, color: Color, maxLines: Int = 1) {
    // `m` is provided only around this one text, so `sizePx` is resolved against `m` while the
    // caller's own metrics stay unchanged.
    CompositionLocalProvider(LocalMetrics provides m) { Txt(text, sizePx, color = color, weight = weight, maxLines = maxLines) }
}

/** A pill-shaped text button; the primary one is filled with the accent. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, primary: Boolean = false) {
    val m = LocalMetrics.current
    val sp = m.spec
    val shape = RoundedCornerShape(50)
    // The primary button is filled with the accent, and its text takes `Pal.onAccent` so it stays
    // readable on that fill.
    val bg = if (primary) LocalAccent.current else Pal.SURFACE_HI
    Pressable(Modifier.clip(shape).background(bg), contentDescription = text, shape = shape, onClick = onClick) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        // Padding uses the spec gaps, so the pill grows to fit its text instead of taking a fixed
        // size.
        Box(Modifier.padding(horizontal = m.dp(sp.g), vertical = m.dp(sp.g8)), contentAlignment = Alignment.Center) {
            Txt(text, sp.f2, color = if (primary) Pal.onAccent(LocalAccent.current) else Pal.TEXT, weight = FontWeight.Medium)
        }
    }
}
