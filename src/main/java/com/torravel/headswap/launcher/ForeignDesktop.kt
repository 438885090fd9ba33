package com.torravel.headswap.launcher

import com.torravel.headswap.desktop.DesktopAppCatalog

/** Решения для режима, когда в рабочей области открыт чужой лаунчер. */
object ForeignDesktop {
    /** Кнопки панели навигации. */
    enum class NavKey { BACK, HOME, RECENTS }

    enum class NavStep {
        /** «Назад» передаётся окну. **/
        BACK_IN_WINDOW,

        /** Закрыть список недавних. **/
        CLOSE_RECENTS,

        /** Поднять лаунчер. */
        RAISE_LAUNCHER,
        OPEN_RECENTS,
    }

    fun press(key: NavKey, recentsOpen: Boolean): NavStep = when (key) {
        // BACK and RECENTS both close an open list first instead of acting.
        NavKey.BACK -> if (recentsOpen) NavStep.CLOSE_RECENTS else NavStep.BACK_IN_WINDOW
        NavKey.HOME -> NavStep.RAISE_LAUNCHER
        NavKey.RECENTS -> if (recentsOpen) NavStep.CLOSE_RECENTS else NavStep.OPEN_RECENTS
    }

    /** Что делать, когда окно не открылось. */
    enum class Failed { FALLBACK, RAISE_LAUNCHER }

    fun afterWindowFailed(trackedIsLauncher: Boolean): Failed =
        if (trackedIsLauncher) Failed.FALLBACK else Failed.RAISE_LAUNCHER

    /** Сколько пакетов помнить в истории недавних. */
    const val HISTORY_MAX = 30

    /**
     * Лаунчер для встраивания на экране или null, если выбора нет, лаунчер
     * недоступен или уже не стартовал на этом экране.
     */
    fun resolve(
        component: String?,
        usable: Boolean,
        brokenKey: String?,
        displayId: Int,
    ): AppRef? {
        val ref = component?.let { AppRef.parse(it) } ?: return null
        // Rejects only the same launcher on the same display: key K on display 2 is blocked only
        // by the mark "K@2".
        return ref.takeIf { usable && brokenKey != it.key + "@" + displayId }
    }

    /** Отметка лаунчера, не стартовавшего на экране: ключ и экран. */
    fun brokenKey(ref: AppRef, displayId: Int): String = ref.key + "@" + displayId

    /** Новые пакеты впереди, без повторов, не больше [HISTORY_MAX]. */
    fun mergeHistory(history: List<String>, current: List<String>?): List<String> =
        (current.orEmpty() + history).distinct().take(HISTORY_MAX)

    /**
     * Приложения каталога для списка недавних, без самого лаунчера, в порядке
     * истории. Если задачи неизвестны и по истории ничего нет — весь каталог.
     */
    fun recents(
        history: List<String>,
        known: Boolean,
        launcherPkg: String,
        catalog: List<DesktopAppCatalog.Entry>,
    ): List<AppRef> {
        // One entry per package, first one kept; the launcher itself never appears in its own
        // recents.
        val others = catalog.filter { it.packageName != launcherPkg }.distinctBy { it.packageName }
        val byPkg = others.associateBy { it.packageName }
        // History packages missing from the catalog are dropped: history [b, x, a] with catalog a,
        // b gives [b, a].
        val kept = history.mapNotNull { byPkg[it] }
        // Known tasks with no match give an empty list; only unknown tasks fall back to the whole
        // catalog.
        val appsKnown = known || kept.isNotEmpty()
        return (if (appsKnown) kept else others).map { AppRef(it.packageName, it.className) }
    }
}
