package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

object Palettes {
    /**
     * Surfaces here are translucent white, so they lighten what lies beneath. tagBg uses 0–255
     * integer channels, so alpha 153 is 60% opacity. Each bgStops fraction runs from 0 to 1 in
     * ascending order.
     */
    val DARK = LauncherPalette(
        false,
        bgStops = listOf(
            0f to Color(0xFF0A0F14),
            0.42f to Color(0xFF111A21),
            0.7f to Color(0xFF1A232B),
            1f to Color(0xFF121920)
        ),
        glowLeft = 0.22f,
        glowRight = 0.12f,
        fg = Color(0xFFF2F5F7),
        fg2 = Color(0xFFC8D1F0),
        fg3 = Color(0xFFA9B4D6),
        surf = Color(1f, 1f, 1f, 0.07f),
        btn2 = Color(1f, 1f, 1f, 0.12f),
        pressed = Color(1f, 1f, 1f, 0.20f),
        btnSet = Color(1f, 1f, 1f, 0.10f),
        railFg = Color(0xFFF2F5F7),
        missed = Color(0xFFFFB4A9),
        backOff = Color(0xFF5F6A80),
        tagBg = Color(14, 20, 26, 153),
        mapBg = Color(0xFF172026),
        bgSolid = Color(0xFF1A232B),
        mini = Color(0xFF0E151B),
        bar = Color(0xFF1B2329),
        sep = Color(1f, 1f, 1f, 0.08f)
    )
    /**
     * Every translucent tint in LIGHT derives from BROWN, so changing it shifts surf, btn2,
     * pressed, btnSet and sep together.
     */
    private val BROWN = Color(90, 70, 20)   // dark olive-brown underlay colour

    val LIGHT = LauncherPalette(
        true,

        bgStops = listOf(
            0f to Color(0xFFFBF7EC),
            0.5f to Color(0xFFF4EDDB),
            1f to Color(0xFFEDE3CB),
        ),
        glowLeft = 0.30f,
        glowRight = 0.18f,

        fg = Color(0xFF463D2E),
        fg2 = Color(0xFF5C5340),
        fg3 = Color(0xFF6E6450),
        backOff = Color(0xFFA89F88),

        surf = BROWN.copy(alpha = 0.08f),
        btn2 = BROWN.copy(alpha = 0.12f),
        pressed = BROWN.copy(alpha = 0.20f),
        btnSet = BROWN.copy(alpha = 0.12f),

        railFg = Color(0xFF5C5340),
        missed = Color(0xFFB3361F),

        tagBg = Color(1f, 1f, 1f, 0.88f),
        mapBg = Color(0xFFEEE9DC),

        bgSolid = Color(0xFFF4EDDB),
        mini = Color(0xFFFBF7EC),
        bar = Color(0xFFE9E0C8),
        sep = BROWN.copy(alpha = 0.14f),
    )
}
