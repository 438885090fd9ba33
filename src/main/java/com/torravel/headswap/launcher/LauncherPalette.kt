/*
 * Holds one launcher colour scheme as read-only values, plus getters that reuse some of them under
 * other names.
 */
package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

/**
 * Only accent has a default, Pal.GOLD; every other colour must be passed in.
 */
class LauncherPalette(
    val light: Boolean,
    val bgStops: List<Pair<Float, Color>>,
    val glowLeft: Float,
    val glowRight: Float,
    val fg: Color,
    val fg2: Color,
    val fg3: Color,
    val surf: Color,
    val btn2: Color,
    val pressed: Color,
    val btnSet: Color,
    val railFg: Color,
    val missed: Color,
    val backOff: Color,
    val tagBg: Color,
    val mapBg: Color,
    val bgSolid: Color,
    val mini: Color,
    val bar: Color,
    val sep: Color,
    val accent: Color = Pal.GOLD,
) {
    // Colours of the settings' player icons and the gallery tile, taken from the set above.
    val surfaceStrong get() = btn2
    val surfaceDeep get() = bgSolid
    val surfaceLine get() = sep
    /**
     * accentHi returns accent unchanged, so it follows a custom accent and is otherwise Pal.GOLD.
     */
    val accentHi get() = accent
    val ink2 get() = fg2
}
