package com.torravel.headswap.launcher

/**
 * Rail-button size preset. Unknown or missing names restore to [NORMAL].
 */
enum class RailSize {
    SMALL, MEDIUM, NORMAL, CUT;

    companion object {
        /**
         * Names must match exactly, so "small" restores to NORMAL.
         */
        fun restore(name: String?): RailSize = entries.find { it.name == name } ?: NORMAL
    }
}
