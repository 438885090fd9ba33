package com.torravel.headswap.launcher

/**
 * The ordered layer list, capped at [MAX]. Persisted as one line per entry — `app:<pkg>`
 * for a picked app, else the card's enum name. Decoding dedups, caps, and ignores unknown entries.
 */
object LayerList {
    private const val APP = "app:"
    const val MAX = 5

    /** Built-in panes, in canonical order. */
    val BUILTIN = listOf(CardView.NAVIGATOR, CardView.MUSIC, CardView.CLOCK)

    /**
     * Four entries, under MAX; used for null input and when nothing decodes.
     */
    val DEFAULT: List<Layer> = listOf(Layer.View(CardView.NAVIGATOR), Layer.App("com.google.android.youtube"), Layer.View(CardView.MUSIC), Layer.View(CardView.CLOCK))

    fun decode(s: String?): List<Layer> {
        if (s == null) return DEFAULT
        // Dedup runs before the cap, so repeats use no slots; six lines with one repeat still keep
        // five.
        val out = s.split('\n').mapNotNull {
            when {
                // A blank package after the prefix is dropped rather than kept.
                it.startsWith(APP) -> it.removePrefix(APP).takeIf(String::isNotBlank)?.let(Layer::App)
                // A saved "YOUTUBE" entry maps to the YouTube app.
                it == "YOUTUBE" -> Layer.App("com.google.android.youtube")
                else -> BUILTIN.firstOrNull { c -> c.name == it }?.let(Layer::View)
            }
        }.distinct().take(MAX)
        // All-unknown input falls back to DEFAULT, so the result is never empty.
        return out.ifEmpty { DEFAULT }
    }

    /**
     * A package name containing a newline would decode as separate lines.
     */
    fun encode(list: List<Layer>): String =
        list.joinToString("\n") { when (it) { is Layer.View -> it.view.name; is Layer.App -> "$APP${it.pkg}" } }

    /** Built-ins not currently shown; empty when the list is full. */
    fun freeBuiltins(list: List<Layer>): List<CardView> =
        if (list.size >= MAX) emptyList() else BUILTIN.filter { Layer.View(it) !in list }

    /** Installed apps that could take a new slot ([navigatorPkg] excluded, no dupes), in the
     *  given order; empty when the list is full. */
    fun pickableApps(installed: List<String>, list: List<Layer>, navigatorPkg: String?) =
        if (list.size >= MAX) emptyList()
        else installed.distinct().filter { it != navigatorPkg && Layer.App(it) !in list }

    /**
     * A duplicate or a full list returns the list unchanged.
     */
    fun add(list: List<Layer>, l: Layer) =
        if (l in list || list.size >= MAX) list else list + l

    /** Always keeps at least one pane. */
    fun remove(list: List<Layer>, l: Layer) =
        if (list.size <= 1) list else list - l
}
