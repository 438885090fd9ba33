package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Pressable content of an option box: while [pressed], a pressed-surface tint
 * fills the box behind the content.
 */
@Composable
private fun BoxScope.OptionBox(pressed: Boolean, content: @Composable () -> Unit) {
    // matchParentSize sizes the tint to the box without changing how the box measures, and drawing
    // it before content keeps it behind.
    if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
    content()
}

/** Settings card — surface fill clipped to the spec's corner radius. */
@Composable
private fun Card(modifier: Modifier, content: @Composable () -> Unit) {
    val m = LocalMetrics.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(m.dp(m.spec.radius)))
            .background(Pal.SURFACE),
        content = { content() },
    )
}

/** Label card with an optional subtitle and the control on the right. */
@Composable
private fun LookRow(label: String, sub: String?, d: SettingsDims, modifier: Modifier, control: @Composable RowScope.() -> Unit) {
    val m = LocalMetrics.current
    val s = m.spec
    Card(modifier = modifier) {
        Row(
            Modifier.fillMaxSize().padding(start = m.dp(d.padStart), end = m.dp(d.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all width left after the control, so the control
            // stays at the right edge and a long label is cut off rather than wrapped.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.dp(4)), horizontalAlignment = Alignment.Start) {
                Txt(label, s.f2, softWrap = false)
                // A null subtitle adds no second child, so no extra spacing appears.
                if (sub != null) Txt(sub, d.sub, color = Pal.SEC)
            }
            // Invoking with this RowScope lets the control use Row modifiers such as weight or
            // align.
            control(this)
        }
    }
}
