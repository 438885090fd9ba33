package com.torravel.headswap.launcher

/**
 * Pure sizing for the adaptive launcher grid: given the available pixel
 * area, a minimum cell size and the gap between cells, derive the
 * column/row counts.
 */
object GridPlan {
    /**
     * n cells need only n-1 gaps, so one gap is added to the area. 1000 px with 200 px cells and a
     * 20 px gap gives 1020 / 220 = 4 columns.
     */
    data class Plan(val cols: Int, val rows: Int) {
        val perPage: Int get() = cols * rows
    }

    /**
     * Always at least 1 column / 1 row even if the area is smaller than a
     * single cell.
     */
    fun of(availW: Int, availH: Int, minCellW: Int, minCellH: Int, gap: Int): Plan =
        Plan(
            cols = maxOf(1, (availW + gap) / (minCellW + gap)),
            rows = maxOf(1, (availH + gap) / (minCellH + gap)),
        )
}
