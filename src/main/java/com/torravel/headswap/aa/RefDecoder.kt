/*
 * Decodes H.264 access units on its own thread and hands copies of decoded pictures to the sink as
 * reference pictures. Callers put config, frames and a stop marker into a bounded queue. The loop
 * polls that queue, feeds the codec and drains codec output after every poll. The codec is created
 * only on an IDR and recreated when SPS plus PPS change. After a lost frame, a missing input
 * buffer or an oversize frame, non-IDR frames are dropped until the next IDR. A thread exception
 * or an output that does not cover the coded size stops decoding and reports onRefUnavailable.
 */
package com.torravel.headswap.aa

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import com.torravel.headswap.AnnexB
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Отдельный декодер H.264 для «свой IDR»: декодирует кадры AA на своём потоке и
 * отдаёт копии декодированных картинок в [sink] как опорные.
 */
class RefDecoder(
    private val sink: RefPictureSink,
    private val log: (String) -> Unit
) : RefPictureDecoder {

    /**
     * Bounded to QUEUE (120) items. offer never blocks the caller, so an overflow goes to lose
     * instead.
     */
    private val queue = LinkedBlockingQueue<Item>(QUEUE)

    @Volatile
    private var running = true

    // Всё ниже — только с потока декодера.
    private var codec: MediaCodec? = null
    private var codecCfg: ByteArray? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var codedW = 0
    private var codedH = 0
    private var pic: IdrSplice.Picture? = null
    /**
     * Starts true so that frames before the first IDR are discarded. Every loss sets it again.
     */
    private var needIdr = true
    /**
     * Once set, drain no longer asks the sink for pictures.
     */
    private var failed = false
    private var formatLogged = false

    init {
        // The thread starts from the constructor; the fields declared above are already
        // initialized by then.
        Thread({ loop() }, "aa-ref-dec").start()
    }

    override fun feedConfig(annexB: ByteArray) {
        // Unlike feed, config is queued even after stop.
        if (!queue.offer(Item.Config(annexB))) {
            lose("очередь полна на CODEC_CONFIG")
        }
    }

    override fun feed(annexB: ByteArray, seq: Long) {
        if (running && !queue.offer(Item.Frame(annexB, seq))) {
            lose("очередь полна (декодер не успевает)")
        }
    }

    override fun stop() {
        running = false
        // Clearing first makes room, so the Stop marker is not rejected by a full queue.
        queue.clear()
        queue.offer(Item.Stop)
    }

    /**
     * Кадр потерян: очередь сбрасывается, а метка [LOST] велит декодеру ждать следующий IDR.
     */
    private fun lose(why: String) {
        // All pending frames are dropped, because they may depend on the lost one; the clear also
        // makes room for the marker.
        queue.clear()
        queue.offer(Item.Frame(LOST, -1))
        log("свой IDR: декодер опорных картинок потерял кадр ($why), жду IDR от AA")
    }

    private fun loop() {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // The 5 ms timeout lets drain run even without input, so decoded output is
                // delivered between frames.
                when (val item = queue.poll(5, TimeUnit.MILLISECONDS)) {
                    is Item.Config -> onConfig(item.data)
                    is Item.Frame -> onFrame(item, info)
                    // Returning still runs finally, which releases the codec.
                    Item.Stop -> return
                    null -> Unit
                }
                drain(info)
            }
        } catch (e: Exception) {
            log("свой IDR: !!!!!! нить декодера: ${e.javaClass.simpleName}: ${e.message}")
            failed = true
            running = false
            sink.onRefUnavailable("нить декодера: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            release()
        }
    }

    private fun onConfig(data: ByteArray) {
        // SPS and PPS are only stored here; the codec is created later, when an IDR frame arrives.
        val spsPps = H264Stream.spsPps(uncropped(data))
        spsPps.first?.let { sps = it }
        spsPps.second?.let { pps = it }
    }

    private fun onFrame(f: Item.Frame, info: MediaCodec.BufferInfo) {
        // Compared by reference, so a real empty frame is not mistaken for the LOST marker.
        if (f.data === LOST) {
            needIdr = true
            return
        }
        // NAL type 5 is an IDR slice in H.264.
        val hasIdr = 5 in AnnexB.nalTypes(f.data)
        if (needIdr && !hasIdr) return
        // Only IDR access units have their SPS rewritten; other frames pass unchanged.
        val data = if (hasIdr) uncropped(f.data) else f.data
        if (hasIdr) {
            val spsPps = H264Stream.spsPps(data)
            spsPps.first?.let { sps = it }
            spsPps.second?.let { pps = it }
            // Without both SPS and PPS, from config or from this AU, the IDR is skipped and
            // needIdr stays true.
            val s = sps ?: return
            val p = pps ?: return
            val cfg = s + p
            // Декодер пересоздаётся только при смене SPS/PPS.
            if (codec == null || !cfg.contentEquals(codecCfg)) {
                // If creation fails, needIdr stays true, so the next IDR retries.
                if (!create(s, p)) return
                codecCfg = cfg
            }
            needIdr = false
        }
        val c = codec ?: return
        val waitStartNs = System.nanoTime()
        // Пока ждём входной буфер, разгружаем выход декодера.
        var index = c.dequeueInputBuffer(INPUT_WAIT_US)
        // Retries in 50 ms steps for up to 2 s (about 40 tries) and drains output between tries,
        // because undrained output can keep input buffers busy.
        while (index < 0 && running && System.nanoTime() - waitStartNs < INPUT_GIVEUP_NS) {
            drain(info)
            index = c.dequeueInputBuffer(INPUT_WAIT_US)
        }
        val waitedMs = (System.nanoTime() - waitStartNs) / 1_000_000
        if (index < 0) {
            // The frame is skipped, and later frames wait for an IDR because they could reference
            // it.
            needIdr = true
            log("свой IDR: нет входного буфера декодера ${waitedMs} мс, жду IDR от AA")
            return
        }
        if (waitedMs >= INPUT_SLOW_LOG_MS) {
            log("свой IDR: входной буфер декодера ждали $waitedMs мс")
        }
        val buf = c.getInputBuffer(index)!!
        if (data.size > buf.capacity()) {
            // Буфер возвращается декодеру пустым, кадр пропущен — ждём IDR.
            c.queueInputBuffer(index, 0, 0, 0, 0)
            needIdr = true
            log("свой IDR: кадр ${data.size} Б больше входного буфера ${buf.capacity()} Б, жду IDR от AA")
            return
        }
        buf.clear()
        buf.put(data)
        // seq travels as the presentation timestamp, and drain reads it back from
        // info.presentationTimeUs.
        c.queueInputBuffer(index, 0, data.size, f.seq, 0)
    }

    /**
     * Normalizes to Annex B and replaces each SPS with its uncropped form. On SpsException the
     * original SPS is kept.
     */
    private fun uncropped(au: ByteArray): ByteArray =
        SpsCrop.mapSps(AnnexB.normalize(au)) { sps ->
            try {
                SpsCrop.uncrop(sps)
            } catch (e: SpsCrop.SpsException) {
                log("свой IDR: кроп из SPS не снят (${e.message})")
                sps
            }
        }

    private fun create(s: ByteArray, p: ByteArray): Boolean {
        release()
        // The first NAL of the stored SPS gives the coded width and height. If it is missing or
        // unparsable, the method returns false.
        val spsAu = IdrSplicer.nals(s).firstOrNull()
        val geo = spsAu?.let {
            try {
                IdrSplice.parseSps(it)
            } catch (e: RuntimeException) {
                log("свой IDR: SPS не разобран (${e.message})")
                null
            }
        } ?: return false
        codedW = geo.codedW
        codedH = geo.codedH
        try {
            val format = MediaFormat.createVideoFormat(MIME, codedW, codedH)
                .apply {
                    setByteBuffer("csd-0", ByteBuffer.wrap(s))
                    setByteBuffer("csd-1", ByteBuffer.wrap(p))
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                    )
                    // 1 MiB input limit; larger frames are caught by the capacity check in
                    // onFrame.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20)
                    if (Build.VERSION.SDK_INT >= 30) {
                        setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    }
                    // The vendor keys are set on every codec. On API 31+ the log below shows which
                    // of them the component lists as supported.
                    for (key in QTI_LOW_LATENCY) setInteger(key, 1)
                }
            val codec = MediaCodec.createDecoderByType(MIME)
            // The codec is released if configure or start throws; the outer catch then returns
            // false.
            try {
                codec.configure(format, null, null, 0)
                codec.start()
            } catch (e: Exception) {
                codec.release()
                throw e
            }
            this.codec = codec
            // Resets so the output format is logged once per codec.
            formatLogged = false
            val qti = if (Build.VERSION.SDK_INT >= 31) {
                try {
                    // Какие из ключей Qualcomm компонент действительно поддерживает.
                    val supported = codec.supportedVendorParameters
                    QTI_LOW_LATENCY.filter { it in supported }.ifEmpty { listOf("нет") }
                        .joinToString(", ")
                } catch (e: Exception) {
                    "?"
                }
            } else "?"
            log(
                "свой IDR: декодер опорных картинок ${codec.name} ${codedW}x$codedH, " +
                    "низкая задержка Qualcomm: $qti"
            )
            return true
        } catch (e: Exception) {
            log("свой IDR: !!!!!! декодер не создан: ${e.javaClass.simpleName}: ${e.message}")
            return false
        }
    }

    private fun drain(info: MediaCodec.BufferInfo) {
        val c = codec ?: return
        while (true) {
            // A zero timeout never blocks: the loop runs until the codec returns a negative index
            // other than a format change.
            val index = c.dequeueOutputBuffer(info, 0)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (!formatLogged) {
                        log("свой IDR: формат вывода декодера ${c.outputFormat}")
                        formatLogged = true
                    }
                }
                index < 0 -> return
                else -> {
                    // This is the seq given to queueInputBuffer for this frame.
                    val seq = info.presentationTimeUs
                    // Картинка копируется, только если приёмник её ждёт.
                    val want = info.size > 0 && !needIdr && !failed &&
                        sink.wantsRefPicture(seq)
                    // A picture that is not wanted is released without mapping or copying.
                    val img = if (want) c.getOutputImage(index) else null
                    val picture = if (img != null) copy(img) else null
                    img?.close()
                    c.releaseOutputBuffer(index, false)
                    if (picture != null) {
                        // The same Picture object is passed for every frame while the coded size
                        // stays the same, and the next copy refills it.
                        sink.onRefPicture(seq, picture)
                    }
                }
            }
        }
    }

    /**
     * Копирует планы Y, U, V кадра в переиспользуемую картинку размера [codedW]x[codedH].
     * Если вывод декодера её не покрывает, декодер выключается и [sink] об этом узнаёт.
     */
    private fun copy(img: Image): IdrSplice.Picture? {
        // Reused until the coded size changes. Example: at 1280x720, Y takes 921600 bytes, and U
        // and V take 230400 bytes each.
        val dst = pic?.takeIf { it.width == codedW && it.height == codedH }
            ?: IdrSplice.Picture(
                codedW, codedH,
                ByteArray(codedW * codedH),
                ByteArray(codedW * codedH / 4),
                ByteArray(codedW * codedH / 4)
            ).also { pic = it }
        val planes = img.planes
        // Expects three planes in 4:2:0 layout, with chroma at half width and half height.
        if (planes.size == 3 &&
            copyPlane(planes[0], codedW, codedH, dst.y) &&
            copyPlane(planes[1], codedW / 2, codedH / 2, dst.u) &&
            copyPlane(planes[2], codedW / 2, codedH / 2, dst.v)
        ) {
            return dst
        }
        // Setting running to false ends the loop after this drain, and finally releases the codec.
        failed = true
        running = false
        sink.onRefUnavailable(
            "вывод декодера ${img.width}x${img.height} (format ${img.format}) не покрывает кодированный кадр ${codedW}x$codedH"
        )
        return null
    }

    private fun copyPlane(plane: Image.Plane, w: Int, h: Int, dst: ByteArray): Boolean {
        val buf = plane.buffer
        val stride = plane.rowStride
        val pixStride = plane.pixelStride
        val origin = buf.position()
        // Checks the offset of the last byte needed. Example: a chroma plane with w=640, h=360,
        // rowStride=1280 and pixelStride=2 needs 359*1280+639*2+1 = 460799 bytes.
        if (buf.limit() - origin < (h - 1) * stride + (w - 1) * pixStride + 1) return false
        if (pixStride == 1) {
            // Пиксели строки идут подряд — копируем строку целиком.
            for (y in 0 until h) {
                buf.position(origin + y * stride)
                buf.get(dst, y * w, w)
            }
        } else {
            // With interleaved samples, bytes are read one by one with absolute get, which does
            // not move the position.
            for (y in 0 until h) {
                val rowAt = origin + y * stride
                for (x in 0 until w) {
                    dst[y * w + x] = buf.get(rowAt + x * pixStride)
                }
            }
        }
        // Restores the position so the buffer is left as the codec handed it over.
        buf.position(origin)
        return true
    }

    private fun release() {
        codec?.let {
            // The field is cleared first so that a later call, such as from finally, does not
            // release the same codec twice; errors from stop and release are ignored.
            codec = null
            try {
                it.stop()
            } catch (_: Exception) {
            }
            try {
                it.release()
            } catch (_: Exception) {
            }
        }
    }

    private sealed class Item {
        class Frame(val data: ByteArray, val seq: Long) : Item()
        class Config(val data: ByteArray) : Item()
        object Stop : Item()
    }

    companion object {
        private const val QUEUE = 120
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * Each input wait lasts 50 ms and the total wait stops at 2 s; waits of 200 ms or more are
         * logged.
         */
        private const val INPUT_WAIT_US = 50_000L
        private const val INPUT_GIVEUP_NS = 2_000_000_000L
        private const val INPUT_SLOW_LOG_MS = 200L

        // Ключи низкой задержки декодеров Qualcomm.
        private val QTI_LOW_LATENCY = listOf(
            "vendor.qti-ext-dec-low-latency.enable",
            "vendor.qti-ext-dec-picture-order.enable"
        )

        // Метка потери кадра в очереди: пустой AU, сравнивается по ссылке.
        private val LOST = byteArrayOf()
    }
}
