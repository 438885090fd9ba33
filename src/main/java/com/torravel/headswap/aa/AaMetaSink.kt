package com.torravel.headswap.aa

/** Получатель уже разобранных сообщений Android Auto из [AaMeta.dispatch].
 *  Все методы по умолчанию ничего не делают. */
interface AaMetaSink {
    /**
     * Called from inside dispatch's try. An exception thrown here comes back as the "сбой разбора"
     * log string instead of propagating.
     */
    fun onMediaMetadata(m: AaMediaMetadata) {}
    /** NavigationStatus: значение status. */
    fun onNavStatus(status: Int) {}
    /** START (true) / STOP (false) кластер-навигации. */
    fun onNavCluster(start: Boolean) {}
    /** Маневр из NextTurnEvent или NavigationState. */
    fun onNavTurn(t: AaNavTurn) {}
    /** Дистанция из NextTurnDistanceEvent или NavigationCurrentPosition. */
    fun onNavDistance(d: AaNavDistance) {}
    /** MediaPlaybackStatus. */
    fun onMediaStatus(s: AaMediaStatus) {}
}
