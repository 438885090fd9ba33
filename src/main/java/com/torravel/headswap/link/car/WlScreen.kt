package com.torravel.headswap.link.car

/** Everything the Wireless screen shows, as one value. No strings: titles are variants. */
data class WlScreen(
    val kind: WlKind,
    val mode: WlMode,
    /** Device card present. */
    val deviceRow: Boolean = false,
    val title: WlTitle? = null,
    val dot: WlDot = WlDot.PRI,
    val steps: List<Pair<WlStep, WlStepState>> = emptyList(),
    val main: WlMain = WlMain.NONE,
    val stop: Boolean = false,
    val flashedRow: Boolean = false,
    val secondary: WlSecondary = WlSecondary.NONE,
)
