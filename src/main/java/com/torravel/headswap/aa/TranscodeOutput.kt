package com.torravel.headswap.aa

import java.io.IOException

/** Приёмник кодированных кадров. */
interface TranscodeOutput {
    /** [ptsUs] — PTS кадра; по умолчанию не используется. */
    @Throws(IOException::class, InterruptedException::class)
    fun onEncoderFrame(data: ByteArray, key: Boolean, ptsUs: Long) {
        // The default drops ptsUs and forwards to the two-argument overload, so implementers need
        // only provide that one.
        onEncoderFrame(data, key)
    }
    @Throws(IOException::class, InterruptedException::class)
    fun onEncoderFrame(data: ByteArray, key: Boolean)
    fun onEncoderConfig(csd: ByteArray)
    fun onTranscodeError(msg: String)
    /** Запрос свежего ключевого кадра. */
    fun onNeedAaKeyFrame()
}
