package com.torravel.headswap.dex

/**
 * Чистое состояние live-owner Music USB. Различает короткое close/open-пересоединение
 * и стабильное физическое отключение.
 */
class DesktopMusicUsbLink(private val graceMs: Long) {
    var serviceOwner: Any? = null
        private set
    var owner: Any? = null
        private set
    var sawReady: Boolean = false
        private set
    var physicallyDetached: Boolean = false
        private set
    private var readyLinkClosedAt: Long? = null

    fun attach(service: Any, link: Any, now: Long) {
        // A different service resets everything, including the physical detach flag.
        if (serviceOwner !== service) clear()
        // Reattaching the same link keeps its READY mark.
        if (owner === link) return
        owner?.let { close(it, now) }
        serviceOwner = service
        owner = link
        sawReady = false
        physicallyDetached = false
    }

    /** Отмечает READY у текущего канала, если он не отключён физически. */
    fun markReady() {
        if (owner != null && !physicallyDetached) sawReady = true
    }

    /**
     * Пауза при закрытии нужна только для текущего READY-канала во время захвата,
     * без отключения и без запроса остановки.
     */
    fun pauseOnClose(link: Any, capturing: Boolean, stopRequested: Boolean): Boolean =
        owner === link && sawReady && !physicallyDetached && capturing && !stopRequested

    fun close(link: Any, now: Long): Boolean {
        if (owner !== link) return false
        // Only a READY link closing while attached records a time for the grace window.
        if (sawReady && !physicallyDetached) readyLinkClosedAt = now
        owner = null
        sawReady = false
        return true
    }

    fun consumePhysicalDetach(service: Any, now: Long): Boolean {
        if (serviceOwner !== service || physicallyDetached) return false
        val recentClose = readyLinkClosedAt
        // With graceMs 2000, a READY close at 10000 and detach at 11500 counts. At 12500 it does
        // not.
        val authoritative = sawReady || (
            recentClose != null && now >= recentClose && now - recentClose <= graceMs
            )
        // After this, later calls return false and markReady is ignored until attach or clear.
        physicallyDetached = true
        sawReady = false
        readyLinkClosedAt = null
        return authoritative
    }

    fun clear() {
        serviceOwner = null
        owner = null
        sawReady = false
        physicallyDetached = false
        readyLinkClosedAt = null
    }
}
