package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

// Colour slider section of the settings card: accent hue, background hue and background saturation.
@Composable
private fun ColumnScope.SlidersCardContent(
    set: ColorSet,
    dims: SettingsDims,
    isLight: Boolean,
    model: LauncherModel,
    f: Modifier
) {
    // Keyed on set so each lambda copies the current colours; an unkeyed remember would keep the
    // first set, and every edit would undo the other sliders' changes.
    ColorSliderRow(
        stringResource(R.string.l_s_colors_accent), set.accentHue, 400, dims, f, hueTrack(isLight, true),
        onChange = remember(set) { { v: Int -> model.editColors(set.copy(accentHue = v)) } }
    )

    ColorSliderRow(
        stringResource(R.string.l_s_colors_bg_hue), set.bgHue, 400, dims, f, hueTrack(isLight, false),
        onChange = remember(set) { { v: Int -> model.editColors(set.copy(bgHue = v)) } }
    )

    // This slider's track is drawn from bgHue, so it follows the background hue slider.
    ColorSliderRow(
        stringResource(R.string.l_s_colors_bg_sat), set.bgSat, 100, dims, f, satTrack(isLight, set.bgHue),
        onChange = remember(set) { { v: Int -> model.editColors(set.copy(bgSat = v)) } }
    )
}
