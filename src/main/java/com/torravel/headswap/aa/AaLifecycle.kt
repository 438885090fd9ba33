package com.torravel.headswap.aa

/** Сторона Android Auto (или рабочего стола), которой управляет [BridgeHost]. */
interface AaLifecycle {
    fun start()

    /** Остановить; [onDone] — когда транспорт действительно закрыт. */
    fun stop(onDone: () -> Unit)
}
