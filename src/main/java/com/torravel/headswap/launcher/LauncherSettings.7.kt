package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Segmented selector: one OptionBox per option inside a rounded, clipped row.
@Composable
private fun <T> Segmented(options: List<Pair<T, String>>, selected: T, dims: SettingsDims, fs: Int, onSelect: (T) -> Unit) {
    val d = localMetrics.current
    // A radius of half the control height gives fully round ends; with ctl 36 the radius is 18.
    val shape = RoundedCornerShape(d.dp(dims.ctl/2))
    // The row is clipped to the same pill shape and carries the btnSet fill, so the transparent
    // option boxes show it and cannot paint past the rounded ends.
    Row(modifier = Modifier.height(d.dp(dims.ctl)).clip(shape).background(localPalette.current.btnSet),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        options.forEach { (value, label) ->
            OptionBox(
                selected  = selected == value,
                modifier  = Modifier.fillMaxHeight(),
                shape     = shape,
                label     = label,
                color     = Color.Transparent,
                onTap     = { onSelect(value) },
                content   = {
                    Box(modifier = Modifier.fillMaxHeight().padding(horizontal = d.dp(dims.pillPad*3/4)),
                        contentAlignment = Alignment.Center) {
                        // softWrap is off so labels stay on one line inside the fixed height.
                        Txt(label, fs, fontWeight = FontWeight.SemiBold, softWrap = false)
                    }
                }
            )
        }
    }
}

// ── Pill ──

@Composable
private fun Pill(label: String, selected: Boolean, dims: SettingsDims, onTap: () -> Unit) {
    val d  = localMetrics.current
    val m  = Modifier.height(d.dp(dims.ctl))
    val sh = RoundedCornerShape(d.dp(dims.ctl/2))
    // A standalone pill paints btnSet itself, because no parent row supplies it.
    val c  = localPalette.current.btnSet

    OptionBox(
        selected  = selected,
        modifier  = m,
        shape     = sh,
        label     = label,
        color     = c,
        onTap     = onTap,
        content   = {
            Box(modifier = Modifier.fillMaxHeight().padding(horizontal = d.dp(dims.pillPad)),
                contentAlignment = Alignment.Center) {
                Txt(label, d.spec.f2, fontWeight = FontWeight.SemiBold, softWrap = false)
            }
        }
    )
}
