package com.torravel.headswap.launcher

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

class LauncherMetrics(val spec: LauncherSpec, private val density: Density) {
    /**
     * Example: at density 2, 48 px gives 24 dp.
     */
    fun dp(px: Int): Dp = with(density) { px.toDp() }
    fun dp(px: Float): Dp = with(density) { px.toDp() }
    /**
     * The result also depends on the density's fontScale.
     */
    fun sp(px: Int): TextUnit = with(density) { px.toSp() }
    /** A glyph size given for spec.t == 96, scaled to this spec and at least 1 px. */
    fun glyphSize(base: Int): Int = kotlin.math.max(1, kotlin.math.round(base * spec.t / 96.0).toInt())
}
