package com.torravel.headswap.launcher

/** Player chip logic: two slots - Phone + an online player from [ONLINE]. */
object PlayerChip {
    const val YANDEX = "ru.yandex.music"
    const val YT_MUSIC = "com.google.android.apps.youtube.music"
    const val VK = "com.uma.musicvk"

    /** Streaming players in priority order. */
    val ONLINE: List<String> = listOf(YANDEX, YT_MUSIC, VK)

    /** Online players to offer: with [arabic] Yandex Music is left out. */
    fun online(arabic: Boolean): List<String> = if (arabic) ONLINE - YANDEX else ONLINE

    enum class Kind { PHONE, YANDEX, YT_MUSIC, VK, APP }

    /** Player slot: what it is, its package (for PHONE — the local player, if any)
     * and whether it is selected. */
    data class Slot(val kind: Kind, val pkg: String?, val selected: Boolean)

    /**
     * Any package outside the three streamers maps to APP.
     */
    private fun kindOf(pkg: String): Kind = when (pkg) {
        YT_MUSIC -> Kind.YT_MUSIC
        YANDEX -> Kind.YANDEX
        VK -> Kind.VK
        else -> Kind.APP
    }

    /** Slots of the player chip: Phone always, then the online slot if there is one.
     *  Phone is selected when nothing or a hidden online player is chosen, or its local player is. */
    fun slots(
        installed: Set<String>,
        chosen: String?,
        lastOnline: String?,
        local: String? = null,
        fixedOnline: String? = null,
        online: List<String> = ONLINE,
    ): List<Slot> = buildList {
        // These are the ONLINE players left out of online, e.g. Yandex Music for arabic. A local
        // package equal to one of them leaves Phone with no package.
        val hidden = ONLINE - online.toSet()
        val phonePkg = local?.takeIf { it !in hidden }
        // If the chosen player is hidden, Phone counts as selected.
        add(Slot(Kind.PHONE, phonePkg, chosen == null || chosen in hidden || (phonePkg != null && chosen == phonePkg)))
        // Excluding phonePkg keeps one package from filling both slots.
        val onlinePkg = onlineSlot(installed, lastOnline, fixedOnline, phonePkg, online)
        if (onlinePkg != null) {
            // A fixedOnline outside ONLINE gets Kind.APP here.
            add(Slot(kindOf(onlinePkg), onlinePkg, chosen == onlinePkg))
        }
    }

    /** Package for the online slot: [fixedOnline] if usable, then [lastOnline],
     *  otherwise the first usable one from [online]. */
    fun onlineSlot(
        installed: Set<String>,
        lastOnline: String?,
        fixedOnline: String?,
        exclude: String? = null,
        online: List<String> = ONLINE,
    ): String? {
        val hidden = ONLINE - online.toSet()
        fun ok(pkg: String?): Boolean = pkg != null && pkg in installed && pkg != exclude && pkg !in hidden
        // fixedOnline wins and need not be in online. lastOnline must be in online, else the first
        // usable player of online is taken in order, or null when none qualifies.
        fixedOnline?.takeIf { ok(it) }?.let { return it }
        return lastOnline?.takeIf { ok(it) && it in online } ?: online.firstOrNull { ok(it) }
    }

    /** Found players plus installed online ones, without duplicates and hidden online players. */
    fun allPlayers(found: List<String>, installed: Set<String>, online: List<String> = ONLINE): List<String> =
        (found + online.filter { it in installed }).distinct() - (ONLINE - online.toSet())

    /** Online players first (in [online] order), then the local ones. */
    fun secondSlotPlayers(players: List<String>, online: List<String> = ONLINE): List<String> =
        online.filter { it in players } + players.filter { it !in ONLINE }

    /** [pkg] if it is an online player, otherwise [previous]. */
    fun lastOnline(previous: String?, pkg: String?): String? = pkg?.takeIf { it in ONLINE } ?: previous

    /** [pkg] if it is a local player, otherwise [previous]. */
    fun lastLocal(previous: String?, pkg: String?): String? = pkg?.takeIf { it !in ONLINE } ?: previous
}
