package com.torravel.headswap.launcher

/** Rail visual style. Unknown or missing names restore to [SOLID]. */
enum class RailStyle {
    SOLID, GLASS;

    companion object {
        /**
         * Names must match exactly, so "glass" restores to SOLID.
         */
        fun restore(name: String?): RailStyle = entries.find { it.name == name } ?: SOLID
    }
}
