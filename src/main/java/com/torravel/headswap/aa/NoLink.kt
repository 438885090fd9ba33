package com.torravel.headswap.aa

/**
 * Заглушка канала: отправка ничего не делает и возвращает false,
 * остальное — поведение интерфейса по умолчанию.
 */
internal object NoLink : CarlifeLink {
    /**
     * The interface's remaining members are not overridden here, so their default behaviour
     * applies.
     */
    override fun goToDesktop() {}
    override fun hidePlaceholder() {}
    /**
     * false tells the caller nothing was sent, since no channel exists.
     */
    override fun sendAudio(channel: Int, type: Int, payload: ByteArray): Boolean = false
    override fun sendModuleStatus(module: Int, status: Int): Boolean = false
    override fun sendVideo(payload: ByteArray): Boolean = false
    override fun showPlaceholder(text: String) {}
}
