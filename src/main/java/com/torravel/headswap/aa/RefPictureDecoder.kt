package com.torravel.headswap.aa

/**
 * Декодер H.264 — источник опорных картинок для сшивки собственного IDR.
 * Готовые кадры уходят в [RefPictureSink].
 */
interface RefPictureDecoder {
    /** CODEC_CONFIG из потока AA. */
    fun feedConfig(annexB: ByteArray)

    /**
     * seq comes back to the sink in wantsRefPicture and onRefPicture.
     */
    fun feed(annexB: ByteArray, seq: Long)
    fun stop()
}
