package com.torravel.headswap.aa

import com.torravel.headswap.PbWriter
import kotlin.math.sqrt

/**
 * Аудио CarLife: каналы медиа/TTS, типы сообщений, init-тело и статистика PCM.
 */
object CarlifeAudio {
    /** Аудио-каналы CarLife. */
    const val CH_MEDIA = 3
    const val CH_TTS = 4

    /** Режим аудио: Bluetooth. */
    const val AUDIO_MODE_BT = 1

    /** Модули для статуса модуля: 2 = NAVI, 3 = MUSIC. */
    const val MODULE_NAVI = 2
    const val MODULE_MUSIC = 3

    /** Максимальный размер аудио-чанка, байт. */
    const val MAX_CHUNK = 10 * 1024

    // Типы аудио-сообщений: канал в старших 16 битах.
    const val MEDIA_INIT = (CH_MEDIA shl 16) or 1
    const val MEDIA_STOP = (CH_MEDIA shl 16) or 2
    const val MEDIA_PAUSE = (CH_MEDIA shl 16) or 3
    const val MEDIA_RESUME = (CH_MEDIA shl 16) or 4
    const val MEDIA_DATA = (CH_MEDIA shl 16) or 6
    const val TTS_INIT = (CH_TTS shl 16) or 1
    const val TTS_STOP = (CH_TTS shl 16) or 2
    const val TTS_DATA = (CH_TTS shl 16) or 3

    /**
     * Init-тело: частота дискретизации, число каналов, разрядность.
     */
    fun initBody(sampleRate: Int, channels: Int, bits: Int): ByteArray = PbWriter()
        .int32(1, sampleRate) // sample-rate-hz
        .int32(2, channels) // channel
        .int32(3, bits) // bit
        .toByteArray()

    /**
     * Any channel other than CH_MEDIA maps to the TTS types.
     */
    fun dataType(carlifeChan: Int): Int = if (carlifeChan == CH_MEDIA) MEDIA_DATA else TTS_DATA
    fun initType(carlifeChan: Int): Int = if (carlifeChan == CH_MEDIA) MEDIA_INIT else TTS_INIT
    fun stopType(carlifeChan: Int): Int = if (carlifeChan == CH_MEDIA) MEDIA_STOP else TTS_STOP

    /**
     * Пик и среднеквадратичное (RMS) по PCM 16 бит little-endian.
     */
    fun pcm16Stats(pcm: ByteArray): Pair<Int, Double> {
        // An odd trailing byte is ignored. Fewer than 2 bytes returns (0, 0.0) and avoids dividing
        // by zero.
        val n = pcm.size / 2
        if (n == 0) return 0 to 0.0
        var peak = 0
        var sumSq = 0.0
        for (i in 0 until n) {
            val lo = pcm[i * 2].toInt() and 0xFF
            // For example, bytes 0x00, 0x80 give 0x8000, which is −32768.
            val s = ((pcm[i * 2 + 1].toInt() shl 8) or lo).toShort().toInt()
            val a = if (s < 0) -s else s
            if (a > peak) peak = a // -32768 → 32768, влезает без overflow
            // A Double sum avoids Int overflow, since one square can reach 2^30.
            sumSq += s.toDouble() * s
        }
        // For example, samples 3 and −4 give a peak of 4 and an RMS of √12.5 ≈ 3.54.
        return peak to sqrt(sumSq / n)
    }
}
