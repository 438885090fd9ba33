package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Content of the location hint card: the hint text, vertically centred at the start.
@Composable
private fun LocationHintCardContent(
    metrics: LauncherMetrics,
    dims: SettingsDims,
    text: String,
) {
    Box(
        Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
        contentAlignment = Alignment.CenterStart,
    ) { Txt(text, dims.sub, color = Pal.SEC, maxLines = 2, singleLine = false) }
}

/**
 * Card row with a label, an optional subtitle and a switch. It keeps no state of its own: onChange
 * gets the negated `on`, so the caller must pass the new value back as `on` for the switch to
 * move.
 */
@Composable
private fun SwitchCard(
    label: String, on: Boolean, dims: SettingsDims, modifier: Modifier,
    sub: String? = null, onChange: (Boolean) -> Unit
) {
    val metrics = LocalMetrics.current
    val s = metrics.spec
    val accent = LocalAccent.current
    val palette = LocalPalette.current

    Card(modifier) {
        Row(
            Modifier.fillMaxSize().padding(start = metrics.dp(dims.padStart), end = metrics.dp(8)),
            horizontalArrangement = Arrangement.spacedBy(metrics.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a subtitle the label may wrap to two lines; with one, the subtitle stays on
            // a single line.
            if (sub == null) {
                Txt(label, s.f2, maxLines = 2, modifier = Modifier.weight(1f), singleLine = false)
            } else {
                // The weight lets the text take the spare width, so the switch keeps its fixed
                // size at the end.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(metrics.dp(4)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Txt(label, s.f2, singleLine = false)
                    Txt(sub, dims.sub, color = Pal.SEC, singleLine = true)
                }
            }
            // Tapping the switch reports the toggled state.
            Pressable(
                modifier = Modifier.width(metrics.dp(dims.switchW)).height(metrics.dp(dims.ctl)),
                contentDescription = label,
                onClick = remember(onChange, on) { { onChange(!on) } },
            ) { pressed ->
                switchCardPressContent(metrics, dims, on, accent, palette, this, pressed)
            }
        }
    }
}
