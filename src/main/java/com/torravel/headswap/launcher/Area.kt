/*
 * Closed set of areas: fixed singleton objects plus App, which carries one AppRef and compares
 * equal by it.
 */
package com.torravel.headswap.launcher

sealed interface Area {
    data object Home : Area
    data object AllApps : Area
    data object Picker : Area
    data object Settings : Area
    /** История звонков. */
    data object Calls : Area
    /** Плееры. */
    data object Players : Area
    data object Navigator : Area

    /** Экран конкретного приложения. */
    data class App(val ref: AppRef) : Area
}
