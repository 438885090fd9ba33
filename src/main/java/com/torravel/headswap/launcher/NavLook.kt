package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

// Color tokens for the launcher Navigation tab.
internal class NavLook(
    val fg: Color, val fg2: Color, val fg3: Color, val card: Color,
    val maneuverIc: Color, val eta: Color,
    val btn: Color, val btn2: Color, val endFg: Color, val divider: Color,
    val sel: Color, val tile: Color, val gridIcBg: Color, val fullBg: Color,
    val acc: Color = Pal.GOLD, val onAcc: Color = Pal.ON_GOLD,
) {
    // Swaps the accent for [a], keeping the alpha of sel and gridIcBg; maneuverIc and eta follow the accent.
    fun withAccent(a: Color) =
        if (a == Pal.GOLD) this
        else NavLook(fg, fg2, fg3, card, a, a, btn, btn2, endFg, divider,
            a.copy(alpha = sel.alpha), tile, a.copy(alpha = gridIcBg.alpha), fullBg, a, Pal.onAccent(a))
}
