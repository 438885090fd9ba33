package com.torravel.headswap.dex

import android.view.KeyEvent

/**
 * Граница между физическим DeX и пользовательским desktop-режимом Android.
 */
object DesktopModePolicy {
    const val SAMSUNG_DEX = 0
    const val ANDROID_DESKTOP = 1

    /**
     * Флаги виртуального дисплея: PUBLIC | PRESENTATION | OWN_CONTENT_ONLY |
     * SUPPORTS_TOUCH | DESTROY_CONTENT_ON_REMOVAL | TRUSTED.
     */
    const val ANDROID_DISPLAY_FLAGS = 1355

    /**
     * Скрытые флаги виртуального дисплея, задаются числами.
     */
    const val VIRTUAL_DISPLAY_ALWAYS_UNLOCKED = 1 shl 12
    const val VIRTUAL_DISPLAY_OWN_DISPLAY_GROUP = 1 shl 11
    private const val VIRTUAL_DISPLAY_OWN_FOCUS = 1 shl 14

    const val ANDROID_HOME_CLASS =
        "com.torravel.headswap.launcher.LauncherActivity"

    /**
     * Флаги виртуального дисплея для режима. Собственный фокус — с API 34;
     * always-unlocked ставится вместе с собственной группой дисплеев.
     */
    fun displayFlags(mode: Int, sdkInt: Int, alwaysUnlocked: Boolean = false): Int {
        requireMode(mode)
        // DeX uses a fixed value, and sdkInt and alwaysUnlocked are ignored.
        if (mode == SAMSUNG_DEX) return DexUserServicePolicy.VIRTUAL_DISPLAY_FLAGS

        var flags = 0
        if (sdkInt >= 34) flags = flags or VIRTUAL_DISPLAY_OWN_FOCUS
        // Always-unlocked is never set without its own display group.
        if (alwaysUnlocked) flags = flags or VIRTUAL_DISPLAY_OWN_DISPLAY_GROUP or VIRTUAL_DISPLAY_ALWAYS_UNLOCKED
        // For example, API 34 gives 17739, and with alwaysUnlocked it gives 23883. No bits overlap
        // with ANDROID_DISPLAY_FLAGS.
        return flags or ANDROID_DISPLAY_FLAGS
    }

    /**
     * В Android Desktop перехватываем Home и Overview (App Switch).
     */
    fun consumesNavigationKey(mode: Int, keycode: Int): Boolean {
        // An unknown mode throws IllegalArgumentException instead of returning false.
        requireMode(mode)
        return mode == ANDROID_DESKTOP &&
            (keycode == KeyEvent.KEYCODE_HOME || keycode == KeyEvent.KEYCODE_APP_SWITCH)
    }

    fun requireMode(mode: Int) {
        // Every public mode function calls this, so an invalid mode fails before any flags or
        // labels are produced.
        require(mode == SAMSUNG_DEX || mode == ANDROID_DESKTOP) {
            "Неизвестный режим рабочего стола"
        }
    }

    fun label(mode: Int): String {
        requireMode(mode)
        return if (mode == SAMSUNG_DEX) "Samsung DeX" else "Android Desktop"
    }
}
