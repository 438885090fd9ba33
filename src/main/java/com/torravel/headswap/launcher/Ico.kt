/*
 * Each icon is a list of path strings, one per stroke, all in the same 24-unit square. Shapes are
 * built from lines, closed polygons and pairs of half-circle arcs.
 */
package com.torravel.headswap.launcher

/**
 * Stroke icons of the launcher as SVG path data in a 24-unit viewport (drawn by [SvgIcon]).
 * Plain placeholder shapes: one simple figure per meaning.
 */
object Ico {
    /**
     * Same path data as CHEV_BACK.
     */
    val BACK = listOf("M15 5 8 12l7 7")
    val CHEV_BACK = listOf("M15 5 8 12l7 7")
    val CHEV_R = listOf("M9 5l7 7-7 7")
    val PLUS = listOf("M12 5v14", "M5 12h14")
    val CLOSE = listOf("M6 6l12 12", "M18 6 6 18")
    val NAV = listOf("M12 3 5 20l7-4 7 4z")
    /**
     * Each "a3 3 … -6 0 3 3 … 6 0" pair is two half arcs that together close a circle of radius 3.
     */
    val MUSIC = listOf("M9 18V5l10-2v13", "M9 18a3 3 0 1 1-6 0 3 3 0 0 1 6 0", "M19 16a3 3 0 1 1-6 0 3 3 0 0 1 6 0")
    val LAYERS = listOf("M4 14l8 4 8-4", "M12 4 4 8l8 4 8-4z")
    /**
     * A circle of radius 9 around the centre (12, 12), plus two hands.
     */
    val CLOCK = listOf("M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0", "M12 7v5l3 2")
    /**
     * The last path is a 0.01-unit segment, which the stroke renders as a point at the bottom.
     */
    val WIFI = listOf("M2 9a15 15 0 0 1 20 0", "M5 12.5a10 10 0 0 1 14 0", "M8.5 16a5 5 0 0 1 7 0", "M12 19.5h.01")
    val BT = listOf("M7 7l10 10-5 4V3l5 4L7 17")
    val VOLUME = listOf("M4 9h4l5-4v14l-5-4H4z", "M16 9a4 4 0 0 1 0 6")
    /**
     * The speaker outline of VOLUME with a plus sign; VOLUME_DOWN keeps only its horizontal bar.
     */
    val VOLUME_UP = listOf("M4 9h4l5-4v14l-5-4H4z", "M19 9v6", "M16 12h6")
    val VOLUME_DOWN = listOf("M4 9h4l5-4v14l-5-4H4z", "M16 12h6")
    val VIDEO = listOf("M3 6h13v12H3z", "M16 10l5-3v10l-5-3")
    val SCREEN = listOf("M3 5h18v12H3z", "M8 21h8", "M12 17v4")
    val REPEAT = listOf("M4 12V9a3 3 0 0 1 3-3h12", "M16 3l3 3-3 3", "M20 12v3a3 3 0 0 1-3 3H5", "M8 21l-3-3 3-3")
    val PHONE = listOf("M5 4h4l2 5-3 2a11 11 0 0 0 5 5l2-3 5 2v4a2 2 0 0 1-2 2A17 17 0 0 1 3 6a2 2 0 0 1 2-2")
    val NAV_BACK = listOf("M17 4v16L6 12z")
    /**
     * A circle of radius 7 around the centre.
     */
    val NAV_HOME = listOf("M19 12a7 7 0 1 1-14 0 7 7 0 0 1 14 0")
    val NAV_RECENTS = listOf("M5 5h14v14H5z")
    val LAYOUT = listOf("M3 4h18v16H3z", "M12 4v16", "M12 12h9")
    val IMAGE = listOf("M3 4h18v16H3z", "M3 16l5-5 5 5 3-3 5 5")
    val GEAR = listOf("M15 12a3 3 0 1 1-6 0 3 3 0 0 1 6 0", "M12 2v3", "M12 19v3", "M2 12h3", "M19 12h3", "M4.9 4.9l2.1 2.1", "M17 17l2.1 2.1", "M4.9 19.1 7 17", "M17 7l2.1-2.1")
    val MIC = listOf("M9 5a3 3 0 0 1 6 0v6a3 3 0 0 1-6 0z", "M5 11a7 7 0 0 0 14 0", "M12 18v3")
    val PLAY = listOf("M7 4v16l13-8z")
    val PAUSE = listOf("M6 5h4v14H6z", "M14 5h4v14h-4z")
    val NEXT = listOf("M5 5v14l10-7z", "M19 5v14")
    val PREV = listOf("M19 5v14L9 12z", "M5 5v14")
}
