package com.torravel.headswap.launcher

// Vector icons as SVG path lists.
object VIco {
    // launcher logo, on a 48-unit viewport
    val LOGO_VIEWPORT = 48f
    /**
     * Coordinates are on LOGO_VIEWPORT's 48-unit grid, not the 24-unit grid the other icons use.
     */
    val LOGO: List<VPath> = listOf(
        VPath("M9.51 20.12A15 15 0 0 1 35.49 14.36", strokeW = 4.4f),
        VPath("M38.49 27.88A15 15 0 0 1 12.51 33.64", strokeW = 4.4f),
        VPath("M39.32 11.15 39.99 19.72 31.66 17.58z", fill = true, strokeW = 1.5f),
        VPath("M8.68 36.86 8.01 28.28 16.34 30.43z", fill = true, strokeW = 1.5f),
        VPath("M18.4 20h11.2A2.4 2.4 0 0 1 32 22.4v4.7a2.4 2.4 0 0 1-2.4 2.4H18.4A2.4 2.4 0 0 1 16 27.1v-4.7A2.4 2.4 0 0 1 18.4 20z", fill = true),
    )

    // 4-bar signal meter. Bars above the level are faded, not hidden; an
    // unknown level (-1) fades all of them.
    fun signal(level: Int): List<VPath> {
        // In every bar the second and fourth values sum to 21.
        val px = listOf(
            roundRectPath(2f, 16f, 4f, 5f, 1f),
            roundRectPath(7.5f, 12f, 4f, 9f, 1f),
            roundRectPath(13f, 8f, 4f, 13f, 1f),
            roundRectPath(18.5f, 3f, 4f, 18f, 1f),
        )
        // Bar i is solid only when i < level. Level 2 gives two solid and two faded bars, and 0 or
        // -1 fades all four.
        return px.mapIndexed { i, s -> VPath(s, fill = true, alpha = if (i < level) 1f else 0.35f) }
    }

    /**
     * Filled and also stroked at 1.5.
     */
    val BOLT: List<VPath> = listOf(VPath("M13 2 5 14h6l-1 8 8-12h-6z", fill = true, strokeW = 1.5f))

    // outlined circle with its left half filled
    val HALF_CIRCLE: List<VPath> = listOf(
        VPath("M3 12a9 9 0 1 0 18 0 9 9 0 1 0-18 0", strokeW = 2f),
        VPath("M12 3a9 9 0 0 0 0 18z", fill = true, strokeW = 2f)
    )

    // play triangle inside an outlined circle
    val YT_MUSIC: List<VPath> = listOf(
        VPath("M2.5 12a9.5 9.5 0 1 0 19 0 9.5 9.5 0 1 0-19 0", strokeW = 2.2f),
        VPath("M10 8.5v7l6-3.5z", fill = true, strokeW = 2.2f)
    )
}
