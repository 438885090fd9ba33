package com.torravel.headswap.launcher

/**
 * How the home cards are arranged. [QUAD] shows a single big card; the
 * other layouts show a big and a small card.
 */
enum class HomeLayout {
    QUAD,

    WIDE_LEFT,

    WIDE_RIGHT;

    /** True for the two-card layouts. */
    val two: Boolean get() = this != QUAD

    /**
     * Unknown, renamed or null names restore as QUAD, so a stale persisted value never throws.
     */
    companion object {
        /** Looks a layout up by name, falling back to [QUAD]. */
        fun restore(name: String?): HomeLayout =
            entries.firstOrNull { it.name == name } ?: QUAD
    }
}
