package com.torravel.headswap.launcher

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object Pal {
    /**
     * GOLD scores about 172 on onAccent's weighted scale (0.299·212 + 0.587·175 + 0.114·55), above
     * 140, so onAccent returns ON_GOLD for it.
     */
    val GOLD = Color(0xFFD4AF37)
    val ON_GOLD = Color(0xFF201A05)
    val GREEN = Color(0xFF22C55E)
    val ON_GREEN = Color(0xFF06230F)
    val RED = Color(0xFFE03A3A)
    val WHITE = Color(0xFFFFFFFF)

    /**
     * These getters read LocalPalette.current, so they work only during composition and follow
     * whichever palette is provided.
     */
    val TEXT: Color @Composable get() = LocalPalette.current.fg
    /**
     * SEC maps to fg3 and SEC2 to fg2.
     */
    val SEC: Color @Composable get() = LocalPalette.current.fg3
    val SEC2: Color @Composable get() = LocalPalette.current.fg2
    val SURFACE: Color @Composable get() = LocalPalette.current.surf
    val SURFACE_HI: Color @Composable get() = LocalPalette.current.btn2
    val SURFACE_PRESSED: Color @Composable get() = LocalPalette.current.pressed
    val MISSED: Color @Composable get() = LocalPalette.current.missed
    val RAIL: Color @Composable get() = LocalPalette.current.railFg
    /** The accent, for a button that goes on. */
    val ACC: Color @Composable get() = LocalAccent.current
    /** The palette's alert colour, for a button that takes something away. */
    val HERO: Color @Composable get() = LocalPalette.current.missed

    // Dark content on bright accents (perceived luminance above 140), white otherwise.
    fun onAccent(c: Color): Color =
        if (c.red * 0.299 * 255.0 + c.green * 0.587 * 255.0 + c.blue * 0.114 * 255.0 > 140.0) ON_GOLD else WHITE
}
