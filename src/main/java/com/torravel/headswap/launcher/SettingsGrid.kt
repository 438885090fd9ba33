package com.torravel.headswap.launcher

/**
 * Row slots for the settings content grid: [ROWS] rows share the height plus
 * one trailing gap, and each row ends one gap before the next row starts.
 */
object SettingsGrid {
    const val ROWS = 5

    const val PORTRAIT_ROWS = 7

    /**
     * With height 500 and gap 10: top(1) = 102 and bottom(0) = 92. top(rows) = height + gap, so
     * the last bottom equals height.
     */
    fun top(row: Int, height: Int, gap: Int, rows: Int = ROWS): Int =
        Math.round(row.toDouble() * (height + gap) / rows).toInt()

    fun bottom(row: Int, height: Int, gap: Int, rows: Int = ROWS): Int =
        top(row + 1, height, gap, rows) - gap
}
