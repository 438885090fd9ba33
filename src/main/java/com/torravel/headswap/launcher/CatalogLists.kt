package com.torravel.headswap.launcher

/** Pure helpers over the discovered [catalog] and the current [favorites]. */
object CatalogLists {
        /** The whole catalog, de-duplicated. */
        fun all(catalog: List<AppRef>): List<AppRef> =
            catalog.distinctBy { it }

        /** De-duplicated catalog entries that are not in [favorites]. */
        fun pickable(catalog: List<AppRef>, favorites: List<AppRef>): List<AppRef> =
            all(catalog).filterNot { it in favorites }
}
