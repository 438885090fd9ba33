package com.torravel.headswap.aa

/** Формат микрофонного аудио для AA: 16 кГц, 16 бит, моно. */
object AaMicFormat {
    const val SAMPLE_RATE = 16000
    const val BITS = 16
    const val CHANNELS = 1
    /**
     * 16000 samples/s × 2 bytes × 1 channel gives 32000 bytes of PCM per second.
     */
    const val BYTES_PER_SEC = SAMPLE_RATE * BITS / 8 * CHANNELS   // 32000
    const val CHUNK_FRAMES = 2048               // сэмплов на чанк: 128 мс на чанк
    /**
     * 2048 frames × 2 bytes gives 4096 bytes, which usForBytes turns into 128000 µs.
     */
    const val CHUNK_BYTES = CHUNK_FRAMES * BITS / 8 * CHANNELS    // 4096

    /** Длина PCM в микросекундах: n байт ÷ 32000 байт/с. */
    fun usForBytes(n: Int): Long = n.toLong() * 1_000_000L / BYTES_PER_SEC

    /** Полезная нагрузка пакета данных: [8 байт timestamp BE][PCM]. */
    fun dataPayload(tsUs: Long, pcm: ByteArray): ByteArray =
        ByteArray(8 + pcm.size).also { out ->
            for (i in 0 until 8) out[i] = (tsUs ushr (56 - i * 8)).toByte()
            // The timestamp comes first, most significant byte first, and the PCM follows
            // unchanged from offset 8.
            System.arraycopy(pcm, 0, out, 8, pcm.size)
        }
}
