package com.torravel.headswap.aa

import android.graphics.Bitmap

/**
 * Транспорт к ГУ для [CarlifeSession]: видео, аудио, статусы модулей, заглушка.
 */
interface CarlifeLink {
    /**
     * sendVideoTakeover falls back to this, so a link without a takeover path sends both kinds the
     * same way.
     */
    fun sendVideo(payload: ByteArray): Boolean

    /**
     * Видео в режиме перехвата. По умолчанию — обычный [sendVideo].
     */
    fun sendVideoTakeover(payload: ByteArray): Boolean = sendVideo(payload)

    /**
     * Транскодер видео, если транспорт его поддерживает. По умолчанию — нет.
     */
    fun createTranscoder(out: TranscodeOutput): VideoTranscoder? = null
    /**
     * This is required, unlike the mic, progress, navi and media info calls, which default to
     * false.
     */
    fun sendAudio(channel: Int, type: Int, payload: ByteArray): Boolean
    /** Отправить статус модуля. */
    fun sendModuleStatus(module: Int, status: Int): Boolean
    /** Открыть рабочий стол ГУ. По умолчанию ничего не делает. */
    fun goToDesktop() {}

    /**
     * This is required along with hidePlaceholder; only the snapshot has a default.
     */
    fun showPlaceholder(text: String)

    /** Снимок заглушки. По умолчанию — нет. */
    fun placeholderSnapshot(): Bitmap? = null

    fun hidePlaceholder()

    /**
     * Запросить у ГУ старт/стоп записи микрофона. true — транспорт это умеет.
     */
    fun requestMicRecord(start: Boolean): Boolean = false

    /** Отправить прогресс воспроизведения на ГУ. По умолчанию не поддерживается. */
    fun sendMediaProgress(progressBar: Int): Boolean = false
    fun sendNaviTurn(info: NaviTurnInfo): Boolean = false
    fun sendMediaInfo(info: CarlifeMediaInfo): Boolean = false

    /** Drops MEDIA_DATA still queued for the head unit; returns how many went. */
    fun dropQueuedMedia(): Int = 0

    /** Encoder fed through its input Surface (desktop video), if the transport has one. */
    fun createSurfaceEncoder(out: TranscodeOutput): VideoTranscoder? = null

    /** Счётчики видео транспорта. По умолчанию — нет. */
    fun videoStats(): LinkVideoStats? = null
}
