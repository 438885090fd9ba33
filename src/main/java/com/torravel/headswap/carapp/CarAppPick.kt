package com.torravel.headswap.carapp

/**
 * Чистая логика выбора: какие цели брать и с каким уровнем API связываться.
 */
object CarAppPick {

    /** По одной цели на пакет (первая найденная), без собственного пакета. */
    fun targets(found: List<CarAppTarget>, ownPkg: String): Map<String, CarAppTarget> =
        found.filter { it.pkg != ownPkg }.groupBy { it.pkg }.mapValues { (_, v) -> v.first() }

    /**
     * Уровень связи: app.latest (или app.min, или 1), но не выше host.latest и не ниже 1.
     * Null — минимальный уровень приложения выше, чем у хоста.
     */
    fun apiLevel(appMin: Int?, appLatest: Int?, hostLatest: Int): Int? {
        // For example, appMin 5 and hostLatest 4 give null.
        if (appMin != null && appMin > hostLatest) return null
        val agreed = appLatest ?: appMin ?: 1
        // For example, appLatest 7 and hostLatest 5 give 5, and appLatest 0 gives 1.
        return agreed.coerceAtMost(hostLatest).coerceAtLeast(1)
    }
}
