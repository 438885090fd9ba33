package com.torravel.headswap.launcher

/**
 * One quick-launch cell: a pinned app, an empty slot, or the "+" tile.
 */
sealed interface QuickSlot {
    data class App(val ref: AppRef) : QuickSlot
    /**
     * Data objects have a single instance, so equality is identity.
     */
    data object Empty : QuickSlot
    data object Plus : QuickSlot
}
