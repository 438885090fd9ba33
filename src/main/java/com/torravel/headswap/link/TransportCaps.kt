package com.torravel.headswap.link

/**
 * Возможности транспорта и готовые наборы для USB AOA, отладочного TCP и tcp6.
 */
class TransportCaps(
    /** Имя транспорта. */
    val kind: String,
    val outerHeader: Boolean,
    val separateSockets: Boolean,
    val nativeDetach: Boolean,
) {
    companion object {
        /**
         * Only tcp6 uses separate sockets without an outer header; only USB AOA has nativeDetach.
         */
        val USB_AOA = TransportCaps("usb-aoa", outerHeader = true, separateSockets = false, nativeDetach = true)
        val TCP_DEBUG = TransportCaps("tcp-debug", outerHeader = true, separateSockets = false, nativeDetach = false)
        val TCP6 = TransportCaps("tcp6", outerHeader = false, separateSockets = true, nativeDetach = false)
    }
}
