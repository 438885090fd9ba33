package com.torravel.headswap.launcher

/**
 * Навигация назад между экранами и по подуровням настроек.
 */
object BackNav {
    /** Экран, на который можно вернуться «назад». */
    fun isScreen(area: Area): Boolean =
        area == Area.AllApps || area == Area.Picker || area == Area.Settings ||
            area == Area.Calls || area == Area.Players

    /**
     * Запомнить экран при уходе; не экран — null.
     */
    fun remembered(from: Area): Area? = if (isScreen(from)) from else null

    /** Куда вернёт «назад» из [current]: запомненное, иначе на лаунчер. */
    fun target(current: Area, previous: Area?): Area {
        var t: Area? = previous
        // A remembered Home, App or Navigator, or the current screen itself, is dropped, so back
        // never lands on the same screen.
        if (t != null && (!isScreen(t) || t == current)) {
            // запомненное не экран или совпадает с текущим — не годится
            t = null
        }
        return t ?: Area.Home
    }

    /**
     * Шаг назад внутри настроек: COLORS → LOOK; ABOUT с открытой лицензией → ABOUT
     * без неё, иначе ABOUT → SYSTEM. null — шага внутри настроек нет.
     */
    fun settingsStep(page: SettingsPage, licenseOpen: Boolean): Pair<SettingsPage, Boolean>? =
        when (page) {
            // The pair is (page, license open). Every step inside settings leaves the license
            // closed.
            SettingsPage.COLORS -> SettingsPage.LOOK to false
            SettingsPage.ABOUT ->
                if (licenseOpen) SettingsPage.ABOUT to false else SettingsPage.SYSTEM to false
            else -> null
        }

    /** На Home идти назад некуда. */
    fun enabled(current: Area): Boolean = current != Area.Home
}
