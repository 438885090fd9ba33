package com.torravel.headswap.aa

/**
 * Приёмник данных AA-сессии:
 *  - [onCodecConfig] — конфигурация кодека в Annex B;
 *  - [onFrame] — кадры в Annex B;
 *  - [onAaNativeFocusRequest] — телефон запросил нативный аудиофокус AA.
 */
interface AaVideoSink {
    fun onCodecConfig(annexB: ByteArray)
    fun onFrame(annexB: ByteArray, ptsUs: Long)
    /**
     * This is an empty default, so sinks that ignore audio focus need not override it.
     */
    fun onAaNativeFocusRequest() {}
}
