package com.torravel.headswap.embed

import com.torravel.headswap.dex.EmbeddedDisplayPolicy

/**
 * Checks on the launcher's widget requests before they reach the desktop engine; the limits are
 * the engine's own ([EmbeddedDisplayPolicy]).
 */
internal object EmbeddedGatewayPolicy {
    private val className = Regex("\\.?[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")

    fun requireGeometry(width: Int, height: Int, density: Int) = EmbeddedDisplayPolicy.requireSize(width, height, density)

    /** Widgets are only allowed on the running desktop of [mode], and only on the display that it is. */
    fun requireParent(mode: Int, requested: Int, current: Int) {
        EmbeddedDisplayPolicy.requireParent(mode, current)
        check(requested == current) { "Виджет доступен только на активном рабочем столе HeadSwap" }
    }

    fun requireCanAllocate(existing: Int) = EmbeddedDisplayPolicy.requireCapacity(existing)

    fun requireComponent(packageName: String, className: String) {
        EmbeddedDisplayPolicy.requirePackage(packageName)
        require(this.className.matches(className)) { "Неверный класс приложения виджета" }
    }
}
