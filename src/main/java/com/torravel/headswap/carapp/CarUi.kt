/*
 * Describes each car screen as a sealed set of variants holding titles, rows, actions and loading
 * flags, so a renderer can branch exhaustively with when and hand user input back through the
 * stored callbacks and CarAction values.
 */
package com.torravel.headswap.carapp

sealed interface CarUi {
    /**
     * actions defaults to an empty list, so callers may omit it.
     */
    class Grid(
        val title: String,
        val back: CarAction?,
        val items: List<CarGridItem>,
        val loading: Boolean,
        val actions: List<CarAction> = emptyList(),
    ) : CarUi

    class Panel(
        val title: String,
        val back: CarAction?,
        val rows: List<CarRow>,
        val selected: Int,
        val select: ((Int) -> Unit)?,
        val buttons: List<CarAction>,
        val actions: List<CarAction>,
        val mapActions: List<CarAction>,
        val loading: Boolean,
        val empty: String,
    ) : CarUi

    class Nav(
        val maneuver: CarManeuver?,
        val eta: CarEta?,
        val loading: Boolean,
        val actions: List<CarAction>,
        val end: CarAction?,
        val mapActions: List<CarAction>,
        val background: CarTint?,
    ) : CarUi

    /**
     * changed and submitted both take the text and are nullable, so a renderer must skip absent
     * handlers.
     */
    class Search(
        val hint: String,
        val initial: String,
        val back: CarAction?,
        val rows: List<CarRow>,
        val showKeyboard: Boolean,
        val loading: Boolean,
        val changed: ((String) -> Unit)?,
        val submitted: ((String) -> Unit)?,
    ) : CarUi

    class Unknown(val name: String) : CarUi
}
