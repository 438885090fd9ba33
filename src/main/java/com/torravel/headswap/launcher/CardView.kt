package com.torravel.headswap.launcher

/**
 * restore matches stored constant names, so a renamed constant falls back to default.
 */
enum class CardView { NAVIGATOR, APP, MUSIC, CLOCK;
    companion object {
        /** Parses a stored [name]; legacy "YOUTUBE" maps to [APP], null or unknown falls back to [default]. */
        fun restore(name: String?, default: CardView = NAVIGATOR): CardView = when (name) { "YOUTUBE" -> APP; else -> entries.firstOrNull { it.name == name } ?: default }
    }
}
