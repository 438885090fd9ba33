package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

/** Свотч палитры: градиент фона с полосой accent внизу слева. */
@Composable
private fun ColorsSwatch(palette: LauncherPalette, dims: SettingsDims) {
    val m = LocalMetrics.current
    // Integer math truncates each step: with ctl = 40, h = 24, w = 24*16/9 = 42 and corner = 4.
    val h = dims.ctl * 6 / 10
    val w = h * 16 / 9
    // Below h = 12 this falls under 2, so the clip and border raise it to 2.
    val corner = h / 6

    Box(
        Modifier
            .width(m.dp(w))
            .height(m.dp(h))
            .clip(RoundedCornerShape(m.dp(corner.coerceAtLeast(2))))
            .background(Brush.linearGradient(palette.bgStops.map { it.second }))
            .border(m.dp(1), palette.sep, RoundedCornerShape(m.dp(corner.coerceAtLeast(2)))),
    ) {
        // The accent strip covers a quarter of the width and 40% of the height from the
        // bottom-left corner.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(m.dp(w / 4))
                .height(m.dp(h * 4 / 10))          // видимая доля от низа; остальное сквозь градиент
                .background(palette.accent),
        )
    }
}

/**
 * Preset'ы цветов как OptionBox'ы в один ряд. withLabel=false — без подписи.
 * onClick — applyPreset выбранного preset'а.
 */
@Composable
private fun PresetsCard(dims: SettingsDims, modifier: Modifier, withLabel: Boolean) {
    val m = LocalMetrics.current
    val sp = m.spec
    val editDay = LauncherModel.colorsEditDay
    // Presets are compared against whichever gradient is being edited, so switching between day
    // and night can change which box shows selected.
    val gradient = if (editDay) LauncherModel.dayColors else LauncherModel.nightColors

    Card(modifier) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = m.dp(dims.padStart), end = m.dp(dims.padEnd)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g8)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (withLabel) {
                Txt(stringResource(R.string.l_s_colors_presets), dims.sub, color = Pal.SEC)
            }
            for (preset in ColorPreset.ALL) {
                // Any id other than the two listed gets the default label.
                val label = stringResource(when (preset.id) {
                    "tree" -> R.string.l_s_preset_tree
                    "new_year" -> R.string.l_s_preset_new_year
                    else -> R.string.l_s_preset_default
                })
                // Selection is plain equality with the current gradient, so two presets whose sets
                // are equal for this mode would both show selected.
                OptionBox(
                    selected = preset.set(editDay) == gradient,
                    modifier = Modifier.weight(1f).height(m.dp(dims.ctl)),         // weight без width — равные доли с gap
                    shape = RoundedCornerShape(m.dp(dims.ctl / 2)),                // capsule r=h/2
                    label = label,
                    activeColor = LocalPalette.current.btnSet,
                    onClick = { LauncherModel.applyPreset(preset) },
                ) {
                    // Превью preset'а — слоты его набора цветов.
                    ChromaSlot(
                        gradient = preset.set(editDay),
                        text = LocalPalette.current.text,
                        swatch = ChromaSwatch(
                            Modifier.size(width = m.dp(34), height = m.dp(22)),
                            corner = sp.r4,
                            sample = false,
                            just = Arrangement.Center,
                            gap = sp.g6,
                        ),
                    )
                }
            }
        }
    }
}
