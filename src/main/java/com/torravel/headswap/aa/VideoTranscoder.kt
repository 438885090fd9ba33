package com.torravel.headswap.aa

import android.graphics.Bitmap

/**
 * Бэкенд декода/транскода видео AA. Интерфейс позволяет менять движок, не трогая вызывающий код.
 *
 *  - [feedConfig] - конфигурация потока (Annex B)
 *  - [feedFrame]  - очередной кадр (Annex B) с его ptsUs
 *  - [requestSyncFrame] - запрос ключевого кадра
 *  - [resetDecoder] - сброс декодера
 *  - [targetFps] - целевая частота кадров
 */
interface VideoTranscoder {
    fun feedConfig(annexB: ByteArray)
    fun feedFrame(annexB: ByteArray, ptsUs: Long)
    fun requestSyncFrame()
    fun resetDecoder()
    fun stop()
    /** Runtime-смена частоты кадров. По умолчанию 0 и игнорируется. */
    var targetFps: Int
        get() = 0
        set(fps) {}
    /** Смена битрейта encoder. По умолчанию игнорируется. */
    fun setBitrate(bps: Int) {}
    /** Текущий битрейт; по умолчанию 0. */
    val currentBitrate: Int get() = 0
    /** Surface-вход декодера; по умолчанию null. */
    val surfaceInput: com.torravel.headswap.aa.SurfaceVideoInput? get() = null
    /** Баннер поверх видео. По умолчанию ничего не делает. */
    fun startIntro(banner: Bitmap) {}
    /** Одна строка диагностики для лога. */
    fun statsLine(): String
}
