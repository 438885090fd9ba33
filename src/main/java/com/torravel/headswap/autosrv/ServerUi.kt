package com.torravel.headswap.autosrv

/** Экран настроек Android Auto глазами автоматизации ([AccessibilityServerUi] на устройстве). */
interface ServerUi {
    /** Включить экран; false с причиной, если он выключен или заблокирован. */
    fun prepareScreen(): Pair<Boolean, String>
    fun openAaSettings(): Boolean
    fun aaVisible(): Boolean
    fun clickMore(): Boolean
    fun texts(): List<String>
    fun viewIds(): List<String>
    fun clickText(match: (CharSequence?) -> Boolean): Boolean
    fun back()
    fun returnToApp()
    fun dump(): String
    fun now(): Long
    fun sleep(ms: Long)
}
