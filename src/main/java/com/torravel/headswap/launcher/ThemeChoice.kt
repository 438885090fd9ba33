package com.torravel.headswap.launcher

// Color scheme the launcher paints itself in. DARK is the default.
enum class ThemeChoice {
    DARK, LIGHT, AUTO;

    companion object {
        /**
         * The name must match exactly; null or an unmatched name gives DARK.
         */
        fun restore(name: String?): ThemeChoice =
            entries.firstOrNull { it.name == name } ?: DARK

        // AUTO is light only when the head unit's theme value is 0;
        // null counts as dark.
        fun light(choice: ThemeChoice, huTheme: Int?): Boolean = when (choice) {
            DARK -> false
            LIGHT -> true
            AUTO -> huTheme == 0
        }
    }
}
