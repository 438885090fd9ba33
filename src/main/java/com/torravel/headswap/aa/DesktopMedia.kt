package com.torravel.headswap.aa

/** Управление медиа для рабочего стола. */
interface DesktopMedia {
    /**
     * Only these three must be implemented; the other members have defaults.
     */
    fun isPlaying(): Boolean
    fun pause()
    fun resume()
    /**
     * Состояние медиа-сессии для режима рабочего стола. По умолчанию совпадает с [isPlaying].
     */
    fun sessionPlaying(): Boolean = isPlaying()

    /**
     * Меняет громкость на [steps] шагов и возвращает надпись для показа пользователю.
     * По умолчанию ничего не делает и возвращает «нет».
     */
    fun adjustVolume(steps: Int): String = "нет"
}
