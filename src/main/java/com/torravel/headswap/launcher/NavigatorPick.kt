package com.torravel.headswap.launcher

/**
 * Выбор навигатора. Чистое ядро без состояния и ввода-вывода.
 *
 * Дефолт — первый установленный в порядке [known].
 */
object NavigatorPick {
    /**
     * Chinese is checked before Arabic, so when both flags are set the Chinese list wins.
     */
    const val YANDEX_NAVI = "ru.yandex.yandexnavi"
    const val YANDEX_MAPS = "ru.yandex.yandexmaps"
    const val DGIS = "ru.dublgis.dgismobile"
    const val GOOGLE_MAPS = "com.google.android.apps.maps"
    const val WAZE = "com.waze"
    const val AMAP = "com.autonavi.minimap"
    const val AMAP_AUTO = "com.autonavi.amapauto"

    /**
     * Порядок приоритета по умолчанию: российские навигаторы (Я.Навигатор,
     * Я.Карты, 2GIS), затем мировые (Google/Waze), затем Organic Maps.
     */
    val KNOWN = listOf(YANDEX_NAVI, YANDEX_MAPS, DGIS, GOOGLE_MAPS, WAZE, "app.organicmaps")
    /**
     * Yandex apps are absent here, so with installed = {WAZE, YANDEX_NAVI} and arabic = true,
     * defaultFor returns WAZE.
     */
    val KNOWN_AR = listOf(GOOGLE_MAPS, WAZE)
    val KNOWN_ZH = listOf(AMAP, AMAP_AUTO)

    /** Плитки карточки выбора навигатора по умолчанию. */
    val TILES = listOf(YANDEX_NAVI, DGIS, YANDEX_MAPS, GOOGLE_MAPS)

    /**
     * «Известные» навигаторы. Для арабского локаля — только [KNOWN_AR],
     * для китайского — [KNOWN_ZH].
     */
    fun known(arabic: Boolean, chinese: Boolean = false) =
        when {
            chinese -> KNOWN_ZH
            arabic -> KNOWN_AR
            else -> KNOWN
        }

    /** Плитки карточки: [TILES], а для арабского/китайского локаля — [known]. */
    fun tiles(arabic: Boolean, chinese: Boolean = false) =
        if (arabic || chinese) known(arabic, chinese) else TILES

    /** Навигаторы Яндекса, требующие «Плюса». */
    fun needsPlus(pkg: String?): Boolean = pkg == YANDEX_NAVI || pkg == YANDEX_MAPS

    /** Навигаторы без подсказок манёвров. */
    fun noHints(pkg: String?): Boolean = pkg == WAZE || pkg == AMAP || pkg == AMAP_AUTO

    /** Только Google Maps при включённых метаданных навигации и подсказках для [navPkg]. */
    fun shadowWanted(metaNavi: Boolean, navPkg: String?, hints: (String?) -> Boolean): Boolean =
        metaNavi && navPkg == GOOGLE_MAPS && hints(navPkg)

    /**
     * Дефолт — первый установленный из [known], иначе null.
     */
    fun defaultFor(
        installed: Set<String>,
        arabic: Boolean = false,
        chinese: Boolean = false,
    ): String? = known(arabic, chinese).firstOrNull { it in installed }

    /** Подсказки по умолчанию выключены. */
    fun hintsDefault(pkg: String): Boolean = false

    /**
     * Сохранённый выбор, если он ещё установлен и (для арабского/китайского
     * локаля) входит в [known]; иначе [defaultFor].
     */
    fun effective(
        saved: String?,
        installed: Set<String>,
        arabic: Boolean = false,
        chinese: Boolean = false,
    ): String? {
        // In the default locale a saved package only has to be installed, even if it is outside
        // KNOWN. For Arabic or Chinese it must also be in that locale's list, so a saved Yandex
        // app is dropped there.
        val bySaved = saved?.takeIf {
            it in installed && (!(arabic || chinese) || it in known(arabic, chinese))
        }
        // The result is null only when the saved choice is rejected and none of the locale's known
        // packages is installed.
        return bySaved ?: defaultFor(installed, arabic, chinese)
    }
}
