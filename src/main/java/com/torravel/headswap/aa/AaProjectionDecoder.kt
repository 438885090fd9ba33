package com.torravel.headswap.aa

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.torravel.headswap.AppLog

/**
 * Тонкий аппаратный декодер H.264 от AA VIDEO → Surface.
 *
 * Вызовы config/frame и setSurface синхронизированы (@Synchronized), так что
 * снятие и появление Surface не мешает приёму видео.
 *
 * AA шлёт NAL-юниты с начальными кодами — Annex-B, который MediaCodec
 * принимает без контейнера.
 */
class AaProjectionDecoder(private val w: Int, private val h: Int) {
    private var surface: Surface? = null
    private var codec: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    private var needKey = true // не декодируем до ключевого кадра
    private var frames = 0L
    private var csd: ByteArray? = null // последние SPS/PPS (CSD) декодера

    /** setSurface(null) — поверхность снята. */
    @Synchronized
    fun setSurface(s: Surface?) {
        // The codec is bound to the surface at configure, so any different surface, including
        // null, means a restart and a new wait for a key frame.
        if (s === surface) return
        stopCodec()
        surface = s
        needKey = true
        log(if (s == null) "поверхность снята" else "поверхность есть, жду ключевой кадр")
    }

    /** Служебные данные кодека (SPS/PPS). Тот же конфиг повторно игнорируется. */
    @Synchronized
    fun config(annexB: ByteArray) {
        val old = csd
        // An identical repeated SPS/PPS must not reset the decoder, or each repeat would drop
        // frames until the next IDR.
        if (old != null && old.contentEquals(annexB)) return
        csd = annexB
        stopCodec() // новый конфиг = пересоздаём декодер при следующем кадре
        needKey = true
    }

    /** Кадр H.264 (IDR, I или P) с presentation time в микросекундах. */
    @Synchronized
    fun frame(annexB: ByteArray, ptsUs: Long) {
        // Without a surface, frames are dropped and no codec runs.
        val s = surface ?: return
        if (needKey) {
            if (!isKeyFrame(annexB)) return // P-кадры до IDR не нужны
            // This fails while no CSD has arrived. needKey stays true, so the next key frame
            // retries.
            if (!startCodec(s)) return
            needKey = false
        }
        val c = codec ?: return
        try {
            // If no input buffer frees within 10 ms, output is drained and this frame is dropped.
            val inIdx = c.dequeueInputBuffer(10_000) // 10 мс
            if (inIdx < 0) {
                drain(c)
                return
            }
            val buf = c.getInputBuffer(inIdx) ?: return
            buf.clear()
            buf.put(annexB)
            c.queueInputBuffer(inIdx, 0, annexB.size, ptsUs, 0)
            drain(c)
            frames++
            if (frames == 1L || frames % 900L == 0L) { // ~раз в 30 с на 30 fps
                log("кадров на экран $frames")
            }
        } catch (t: Throwable) {
            // After any codec exception, it is rebuilt from the next key frame.
            log("декодер упал: ${t.javaClass.simpleName}: ${t.message}")
            stopCodec()
            needKey = true
        }
    }

    private fun drain(c: MediaCodec) {
        while (true) {
            // The timeout is 0, so this never blocks. render=true sends each ready buffer to the
            // surface.
            val out = c.dequeueOutputBuffer(info, 0)
            when {
                out >= 0 -> c.releaseOutputBuffer(out, true)
                out == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                // смена формата и прочие INFO_* — читаем дальше
                else -> {}
            }
        }
    }

    private fun startCodec(s: Surface): Boolean {
        val c0 = csd ?: return false
        try {
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
            fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024)
            fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec = c
            c.configure(fmt, s, null, 0)
            c.start()
            // CSD — первый входной буфер с флагом конфига
            val inIdx = c.dequeueInputBuffer(100_000)
            if (inIdx >= 0) {
                val buf = c.getInputBuffer(inIdx)!!
                buf.clear()
                buf.put(c0)
                c.queueInputBuffer(inIdx, 0, c0.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            }
            frames = 0
            log("декодер ${c.name} ${w}x$h запущен")
            return true
        } catch (t: Throwable) {
            log("декодер не запустился: ${t.javaClass.simpleName}: ${t.message}")
            stopCodec()
            return false
        }
    }

    private fun stopCodec() {
        // The field is cleared first, and stop and release are wrapped separately, so release runs
        // even if stop throws.
        val c = codec ?: return
        codec = null
        runCatching { c.stop() }
        runCatching { c.release() }
    }

    private fun log(s: String) {
        AppLog.i("$TAG проекция: $s", false)
    }

    private companion object {
        const val TAG = "SHADOWNAV"
    }
}

/** Есть ли в Annex-B потоке IDR (5) или SPS (7) — точка старта декодера. */
fun isKeyFrame(b: ByteArray): Boolean {
    var i = 0
    // The 3-byte start code also matches the tail of 00 00 00 01. For example, 00 00 00 01 65
    // gives 0x65 & 0x1F = 5, an IDR.
    while (i + 3 < b.size) {
        if (b[i] == 0.toByte() && b[i + 1] == 0.toByte() && b[i + 2] == 1.toByte()) {
            val nal = b[i + 3].toInt() and 0x1F
            if (nal == 5 || nal == 7) return true
            i += 3
        } else i++
    }
    return false
}
