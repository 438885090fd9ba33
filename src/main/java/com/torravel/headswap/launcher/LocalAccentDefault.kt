package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

/** Accent resolver that always returns the app's base gold. */
internal object LocalAccentDefault : () -> Color {
    /**
     * Takes no inputs, so every call yields the same color.
     */
    override fun invoke(): Color = Pal.GOLD
}
