package com.torravel.headswap.aa

/** Источник состояния телефонного звонка (TelephonyManager.CALL_STATE_*). */
interface CallStateSource {
    /** Подписаться; false — слушать нельзя (выключено или нет разрешения). */
    fun start(onState: (Int) -> Unit): Boolean
    fun stop()

    companion object {
        /** Слушаю, если флажок включён и разрешение есть (ниже Android 12 оно не нужно). */
        fun shouldListen(enabled: Boolean, sdk: Int, granted: Boolean): Boolean =
            enabled && (granted || sdk < 31)
    }
}
