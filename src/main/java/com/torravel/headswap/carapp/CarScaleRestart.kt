package com.torravel.headswap.carapp

/** Apps that need a restart after the density changes. */
object CarScaleRestart {
    val PACKAGES = setOf("ru.yandex.yandexnavi", "ru.yandex.yandexmaps")

    /**
     * A null package never needs a restart; only exact names match.
     */
    fun needed(pkg: String?): Boolean = pkg != null && pkg in PACKAGES
}
