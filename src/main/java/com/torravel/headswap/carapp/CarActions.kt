package com.torravel.headswap.carapp

/** Выбор кнопок для панели карты. Кнопку панорамы (TYPE_PAN) хост рисует сам. */
object CarActions {
    const val TYPE_CUSTOM = 1

    /** id собственных кнопок хоста: свободны от TYPE_* CarColor. */
    const val TYPE_APP_ICON = 0x10002
    const val TYPE_BACK = 0x10003

    /** Кнопка панорамы: её рисует сам хост. */
    const val TYPE_PAN = 0x10004

    /** Кнопки без панорамной: её отдельно кладёт хост. */
    fun <T> visibleMapActions(actions: List<T>, type: (T) -> Int): List<T> =
        actions.filter { type(it) != TYPE_PAN }

    /**
     * Последняя текстовая кнопка (без иконки, с непустым заголовком) — под «домик».
     * Если такой нет, все действия остаются в меню. Порядок оставшихся сохраняется.
     */
    fun <T : Any> splitEnd(
        actions: List<T>, hasIcon: (T) -> Boolean, title: (T) -> String,
    ): Pair<List<T>, T?> {
        // Actions with an icon or a blank title never qualify; when several match, the last one
        // wins.
        val last = actions.lastOrNull { !hasIcon(it) && title(it).isNotBlank() }
        // The !== check compares identity, so only the chosen instance is removed and an equal
        // duplicate stays in the menu.
        return if (last == null) actions to null else actions.filter { it !== last } to last
    }
}
