package com.torravel.headswap.launcher

/** One pane in the layer list — a built-in [CardView] or a picked app. */
sealed interface Layer {
    /**
     * Data classes give value equality, which LayerList uses for dedup and membership checks.
     */
    data class App(val pkg: String) : Layer
    data class View(val view: CardView) : Layer
}
