package com.torravel.headswap.launcher

/**
 * Pure tile logic, extracted from [HomeTiles] so the aliasing/cycling is
 * unit-testable without Compose or any framework types (CardView is a plain
 * enum; "is the configured app still installed?" is passed as a lambda).
 */
object HomeTilesLogic {
    /**
     * Clean up invariants, regardless of what's in the persisted state:
     * 1. If the configured app isn't installed, big falls back from APP to
     *    NAVIGATOR.
     * 2. Single-card layouts never show MUSIC in big (it becomes NAVIGATOR)
     *    and keep MUSIC as small.
     * 3. In two-card layouts, small falls back from APP to MUSIC if the app
     *    isn't installed.
     * 4. small never aliases big.
     */
    fun normalize(t: HomeTiles, layout: HomeLayout, appOk: Boolean): HomeTiles {
        var big = t.big
        if (!appOk && big == CardView.APP) big = CardView.NAVIGATOR
        // Single-card layouts return here with small forced to MUSIC, so the aliasing check below
        // never runs for them.
        if (!layout.two) {
            val b = if (big == CardView.MUSIC) CardView.NAVIGATOR else big
            return HomeTiles(b, CardView.MUSIC, t.app)
        }
        var small = t.small
        if (!appOk && small == CardView.APP) small = CardView.MUSIC
        // Collision falls back to MUSIC, or to NAVIGATOR when big is MUSIC. Big MUSIC with small
        // MUSIC gives small NAVIGATOR.
        if (small == big) small = if (big == CardView.MUSIC) CardView.NAVIGATOR else CardView.MUSIC
        return HomeTiles(big, small, t.app)
    }

    /**
     * Moves the big tile to the next layer of [layers]. The current layer
     * always stays in the cycle; other layers are skipped when they would
     * collide with the small tile or can't be shown.
     */
    fun nextBig(
        t: HomeTiles,
        layout: HomeLayout,
        installed: (String) -> Boolean,
        layers: List<Layer> = LayerList.DEFAULT,
    ): HomeTiles {
        val n = normalize(t, layout, installed(t.app))
        // An APP tile is identified by its package, so app layers with different packages are
        // separate cycle stops.
        val cur: Layer = if (n.big == CardView.APP) Layer.App(n.app) else Layer.View(n.big)
        val filtered = layers.filter { l ->
            l == cur || when (l) {
                is Layer.View ->
                    // Skip the small tile's card, and MUSIC in single-card
                    // layouts.
                    !(l.view == n.small || (!layout.two && l.view == CardView.MUSIC))
                // Apps only when the small tile isn't APP and the app is
                // installed.
                is Layer.App -> n.small != CardView.APP && installed(l.pkg)
            }
        }
        // Nothing passed the filter, so the normalized tiles come back unchanged.
        if (filtered.isEmpty()) return n
        // If cur is not in layers, cycling starts at the first entry. Otherwise it wraps, so the
        // last of three goes to index 0.
        val idx = filtered.indexOf(cur).let { if (it < 0) 0 else (it + 1) % filtered.size }
        return when (val nxt = filtered[idx]) {
            is Layer.View -> n.copy(big = nxt.view)
            is Layer.App -> n.copy(big = CardView.APP, app = nxt.pkg)
        }
    }

    /**
     * Swaps big and small in two-card layouts; single-card layouts are only
     * normalized.
     */
    fun swap(t: HomeTiles, layout: HomeLayout, appOk: Boolean): HomeTiles {
        // Normalizing first means the swapped tiles are already distinct and hold no uninstalled
        // APP.
        val n = normalize(t, layout, appOk)
        return if (layout.two) n.copy(big = n.small, small = n.big) else n
    }
}
