/*
 * Runs one CarLife link to the head unit over a CarTransport. start() attaches the session to the
 * core, starts the transport and schedules a one-second heartbeat and thermal check on the shared
 * scheduler. Incoming messages go to onInner, which splits command-style channels from data
 * channels; command replies leave through cmd() and media through data() framing. The core drives
 * video, audio, metadata and placeholders through the CarlifeLink overrides. A placeholder is
 * drawn as one H.264 IDR frame until Android Auto's video takes over. close() runs once: it
 * cancels timers and then notifies the core and the owner.
 */
package com.torravel.headswap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaTranscoder
import com.torravel.headswap.aa.CarlifeMediaInfo
import com.torravel.headswap.aa.CarlifeLink
import com.torravel.headswap.aa.IdrIntra
import com.torravel.headswap.aa.IdrSplice
import com.torravel.headswap.aa.LinkVideoStats
import com.torravel.headswap.aa.NaviTurnInfo
import com.torravel.headswap.aa.SpsCrop
import com.torravel.headswap.aa.ThermalSource
import com.torravel.headswap.aa.ThermalThrottle
import com.torravel.headswap.aa.TranscodeOutput
import com.torravel.headswap.aa.VideoTranscoder
import com.torravel.headswap.link.CarTransport
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * CarLife-сессия с ГУ поверх [transport]: рукопожатие (версия, MD_INFO, подлинность, статистика,
 * фичи), видеоэнкодер по запросу ГУ, сообщения ГУ в [core], видео/аудио/мета от [core] на ГУ,
 * heartbeat видеоканала, пока видео нет.
 */
class CarlifeSession(
    private val transport: CarTransport,
    private val core: AaBridgeCore,
    private val cfg: SessionConfig,
    deviceInfo: () -> DeviceInfo,
    private val scheduler: ScheduledExecutorService,
    private val log: (String, Boolean) -> Unit,
    private val onClosed: (reason: String) -> Unit,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Размер видео, который просит ГУ (VIDEO_ENCODER_INIT). */
    private val onHuVideo: (w: Int, h: Int) -> Unit = { _, _ -> },
    /** Each message written to the head unit (the desktop audio's write lease). */
    private val onWritten: () -> Unit = {},
    /** The phone's heat: it caps the transcoder's fps and bitrate. */
    private val thermal: ThermalSource = ThermalSource.NONE,
) : CarlifeLink {
    // Built from the config's screen flag and the device info supplier; its accept() gives the
    // version, the auth key and the replies to send.
    private val handshake = ProtocolHandshake(cfg.screenOn, deviceInfo)
    // Base for the data headers' timestamps and for the summary's duration.
    private val t0 = clockMs()
    // Set only when the version is accepted; the auth response is built from it, so the auth
    // request relies on the version exchange coming first.
    private var mdInfoKey = ""
    // Stays 1 until a version is accepted; the delayed module status is built for this major.
    private var huMajor = 1
    // Set by the first onStart; any later start is treated as a resume.
    @Volatile private var started = false
    @Volatile private var closed = false
    // Time of the last video or placeholder frame; the heartbeat waits a full HEARTBEAT_MS after
    // it.
    @Volatile private var lastVideoMs = 0L
    // Counts heartbeats arriving on either the command or the data path.
    @Volatile var heartbeatsIn = 0L
        private set
    // Every scheduled future of this session; a copy-on-write list lets timers be added from any
    // thread while close() cancels them.
    private val timers = CopyOnWriteArrayList<ScheduledFuture<*>>()
    // The placeholder text currently wanted, or null. A drawing whose text no longer matches is
    // dropped.
    @Volatile private var placeholder: String? = null
    // The last placeholder bitmap, at the padded macroblock size.
    @Volatile private var snapshot: Bitmap? = null
    // 0 until VIDEO_ENCODER_INIT, and no placeholder is drawn before that.
    private var videoW = 0
    private var videoH = 0
    private var videoFps = 30
    // Incremented for each placeholder frame and masked to 16 bits when passed to the encoder.
    private var idrPicId = 0
    // Makes the placeholder's final send and Android Auto's takeover frame exclusive.
    private val placeholderLock = Any()
    /** Android Auto's (or the encoder's) video is shown; the placeholder puts the head unit back to waiting. */
    @Volatile private var aaVideo = false
    private val throttle = ThermalThrottle()
    // The most recently created encoder; thermalTick retunes it.
    @Volatile private var transcoder: VideoTranscoder? = null
    /** For the session's summary: the head unit's HU_INFO, the size it asked for, the frames sent. */
    private var huInfo = ""
    private var requested = ""
    @Volatile private var frames = 0L

    fun start() {
        CarLifeState.resetSession()
        CarLifeState.protocol = "жду версию ГУ"
        log("сессия: старт", true)
        core.onCarlifeAttached(this)
        // Every finished write calls onWritten, and a transport failure closes the session with
        // the transport's reason.
        transport.start(::onInner, { _, _ -> onWritten() }, { close(it) })
        // The heartbeat and thermal check run together every HEARTBEAT_MS, first one period after
        // start.
        timers += scheduler.scheduleWithFixedDelay({ heartbeat(); thermalTick() }, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS)
    }

    /** Закрыть сессию (по обрыву, отказу ГУ или остановке сервиса). */
    fun close(reason: String) {
        // Only the first call passes; later ones, such as a transport failure after a stop, return
        // here.
        synchronized(this) { if (closed) return; closed = true }
        timers.forEach { it.cancel(false) }
        log("== РЕЗЮМЕ СЕССИИ (${(clockMs() - t0) / 1000} с, причина: $reason)\n  HU_INFO: $huInfo\n" +
            "  видео: ${videoW}x$videoH@$videoFps, кадров=$frames\n  запрошенное разрешение: $requested; ответ: ${videoW}x$videoH@$videoFps", true)
        // The transport closes before the core and the owner hear of it, so nothing is sent after
        // the owner clears its session.
        transport.close()
        core.onCarlifeClosed(this)
        onClosed(reason)
    }

    val isClosed: Boolean get() = closed

    private fun onInner(chan: Int, inner: ByteArray) {
        try {
            if (Ch.isCmdStyle(chan)) {
                // Command layout is u16 length at 0, u32 type at 4 and the body from 8. Example:
                // 20 bytes with a length of 16 give a 12-byte body marked truncated.
                if (inner.size < 8) return
                val len = Wire.u16(inner, 0)
                val body = inner.copyOfRange(8, inner.size)
                val msg = CmdMsg(Wire.u32(inner, 4), 0, len, body, body.size < len)
                if (chan == Ch.TOUCH) onTouch(msg) else onCmd(msg)
            } else {
                // Data layout is length, time and u32 type at 8, with the payload from 12; shorter
                // input is dropped silently.
                if (inner.size < 12) return
                val type = Wire.u32(inner, 8)
                val body = inner.copyOfRange(12, inner.size)
                when (type) {
                    Msg.VIDEO_HEARTBEAT -> heartbeatsIn++
                    Msg.VR_MIC_DATA -> core.onHuMicData(body)
                    else -> log("CarLife ${Ch.name(chan)} ${Msg.name(type)} ${body.size} Б", false)
                }
            }
        } catch (e: Exception) {
            // A parse failure is logged and swallowed, so one bad message does not stop the
            // transport's delivery.
            AppLog.e("CarLife: разбор ${Ch.name(chan)}", e)
        }
    }

    private fun onCmd(m: CmdMsg) {
        if (m.type == Msg.VIDEO_HEARTBEAT) { heartbeatsIn++; return }
        log("CarLife <- ${Msg.name(m.type)} ${PbText.render(m.body, Schemas.byType[m.type])}", false)
        // An unparsable body gives an empty field list, so every field read below returns null.
        val f = PbReader.parse(m.body) ?: emptyList()
        when (m.type) {
            Msg.HU_PROTOCOL_VERSION -> {
                // A version the handshake rejects closes the session; otherwise its replies are
                // sent in order.
                val r = handshake.accept(m) ?: return close("рукопожатие: версия ГУ не принята")
                huMajor = r.major
                mdInfoKey = r.mdInfoKey
                CarLifeState.protocol = "${r.major}.${r.minor}"
                for (c in r.commands) cmd(c.type, c.body)
            }
            Msg.HU_INFO -> {
                // Fields are read by number; a missing maker or model is left out of the name.
                val maker = PbReader.str(f, 13); val model = PbReader.str(f, 14)
                huInfo = PbText.render(m.body, Schemas.byType[m.type])
                CarLifeState.huName = listOfNotNull(maker, model).joinToString(" ")
                CarLifeState.huCarlifeVersion = PbReader.str(f, 24)
                core.onHuInfo(maker, model, PbReader.str(f, 15), PbReader.str(f, 2))
            }
            Msg.HU_AUTHEN_REQUEST -> {
                // A missing random field is treated as empty.
                val random = PbReader.str(f, 1) ?: ""
                CarLifeState.auth = if (Handshake.isAuthV2(random)) "v2: запрос" else "v1: запрос"
                cmd(Msg.MD_AUTHEN_RESPONSE, Msgs.authenResponse(HuAuth.response(random, mdInfoKey)))
            }
            Msg.HU_AUTHEN_RESULT -> {
                // Any result other than 1, a missing field included, closes the session.
                if (PbReader.int(f, 1) != 1) {
                    CarLifeState.auth = "отказ ГУ"
                    return close("ГУ не приняло подлинность")
                }
                CarLifeState.auth = "ок"
            }
            Msg.STATISTIC_INFO -> {
                val channel = PbReader.str(f, 4)
                CarLifeState.huChannel = channel
                log("STATISTIC_INFO channel=$channel", true)
                CarLifeState.huStatVersion = PbReader.str(f, 2)
                core.onHuStatistic(channel)
                // The immediate replies depend on whether the core expects a feature config; the
                // module status follows after MODULE_STATUS_DELAY_MS, and only if the session is
                // still open.
                for (c in Handshake.onStatisticInfo(core.expectFeatureConfig)) cmd(c.type, c.body)
                later(Handshake.MODULE_STATUS_DELAY_MS) {
                    val c = Handshake.moduleStatus(huMajor)
                    cmd(c.type, c.body)
                    core.onModuleListSent()
                }
            }
            Msg.HU_FEATURE_CONFIG_RESPONSE ->
                core.onHuFeatureConfig(FeatureConfig.parse(m.body)?.value("AUDIO_TRANSMISSION_MODE"))
            Msg.VIDEO_ENCODER_INIT -> {
                // A missing width or height reads as 0.
                var w = PbReader.int(f, 1) ?: 0; var h = PbReader.int(f, 2) ?: 0
                requested = "${w}x$h"
                log("== ГУ ПРОСИТ РАЗРЕШЕНИЕ: $requested", true)
                val fps = Handshake.chooseFps(cfg.fpsSetting, PbReader.int(f, 3) ?: 0)
                // The desktop draws natively, in one geometry settled at the first request: the chosen size, or on auto the head unit's.
                cfg.desktopVideo?.let { d ->
                    val g = d.resolve(w, h)
                    // The desktop is configured only before video starts. A later init still
                    // reports the resolved size but does not reconfigure.
                    if (!started) core.configureDesktopVideo(this, g, d.densityFor(g))
                    w = g.outW; h = g.outH
                }
                videoW = w; videoH = h; videoFps = fps
                onHuVideo(w, h)
                CarLifeState.video = "${w}x$h@$fps"
                cmd(Msg.VIDEO_ENCODER_INIT_DONE, Msgs.videoEncoderInfo(w, h, fps))
                // If no VIDEO_ENCODER_START arrives within START_FALLBACK_MS, the session starts
                // video itself.
                later(Handshake.START_FALLBACK_MS) { if (!started) { log("CarLife: START не пришёл, стартую сам", true); onStart() } }
            }
            Msg.VIDEO_ENCODER_START -> onStart()
            Msg.VIDEO_ENCODER_PAUSE -> core.onCarlifePause()
            Msg.VIDEO_ENCODER_FRAME_RATE_CHANGE -> {
                val fps = PbReader.int(f, 1) ?: 0
                // Frame rates the handshake rejects get no reply.
                if (Handshake.frameRateChangeAllowed(fps)) cmd(Msg.VIDEO_ENCODER_FRAME_RATE_CHANGE_DONE, Msgs.frameRate(fps))
            }
            // Only the music module's control is forwarded, with its action field.
            Msg.MODULE_CONTROL -> if (PbReader.int(f, 1) == MODULE_MUSIC) core.onCarlifeMusicControl(PbReader.int(f, 2))
            Msg.CARLIFE_DATA_SUBSCRIBE -> Msgs.subscribeDone(m.body)?.let { cmd(Msg.CARLIFE_DATA_SUBSCRIBE_DONE, it) }
            Msg.CARLIFE_DATA_SUBSCRIBE_START -> core.onCarlifeSubscribe(Msgs.subscribeIds(m.body), true)
            Msg.CARLIFE_DATA_SUBSCRIBE_STOP -> core.onCarlifeSubscribe(Msgs.subscribeIds(m.body), false)
            Msg.CHANGE_MD_THEME -> {
                val mode = PbReader.int(f, 1)
                CarLifeState.huTheme = mode
                core.onCarlifeTheme(mode)
                // The mode is echoed back, with 0 when it is missing.
                cmd(Msg.RESPONSE_MD_THEME_STATE, Msgs.themeState(mode ?: 0))
            }
            Msg.BT_HFP_CONNECTION -> core.onHuBtHfpConnection(PbReader.int(f, 1))
            BT_HFP_INDICATION -> core.onHuBtHfpIndication(PbReader.int(f, 1))
        }
    }

    // A pending placeholder is sent again on each start or resume, since the head unit waits for a
    // frame.
    private fun onStart() {
        val resume = started
        started = true
        CarLifeState.status = "CarLife: видео"
        if (resume) core.onCarlifeResume() else core.onCarlifeStart()
        placeholder?.let { sendPlaceholder(it) }
    }

    private fun onTouch(m: CmdMsg) {
        if (m.type == Msg.TOUCH_CAR_HARD_KEY_CODE) {
            // A hard key without a readable code is dropped.
            PbReader.parse(m.body)?.let { PbReader.int(it, 1) }?.let { core.onHardKey(it) }
            return
        }
        // Unparsable touches are dropped; parsed ones update the UI state and go to the core with
        // their raw and projected coordinates.
        val t = CarlifeTouch.parse(m.type, m.body) ?: return
        CarLifeState.touch = "${t.masked} ${t.x},${t.y}"
        core.onCarlifeTouch(t.action, t.x, t.y, t.px, t.py)
    }

    private fun heartbeat() {
        // Once Android Auto's video flows, only head units that want it get a heartbeat while the video idles.
        if (closed || clockMs() - lastVideoMs < HEARTBEAT_MS || aaVideo && !core.huIdleVideoHeartbeat) return
        transport.send(Ch.VIDEO, data(Msg.VIDEO_HEARTBEAT, EMPTY))
    }

    /** A new thermal level of the phone goes to the running transcoder. */
    private fun thermalTick() {
        // When update() reports no new level, the encoder keeps its settings.
        val level = throttle.update(clockMs(), thermal.status(), thermal.headroom()) ?: return
        transcoder?.let { it.targetFps = encoderFps(); it.setBitrate(encoderBitrate()) }
        log("CarLife: нагрев телефона $level, энкодер ${encoderFps()} fps ${encoderBitrate() / 1000} кбит/с", true)
    }

    // On that Pioneer unit the requested fps is first capped at its maximum; then the thermal
    // throttle caps the result.
    private fun encoderFps(): Int = throttle.capFps(if (core.huPioneerRm56) minOf(videoFps, AaBridgeCore.PIONEER_RM56_MAX_FPS) else videoFps)

    /** The video mode's bitrate under the head unit's ceiling and the phone's heat. */
    private fun encoderBitrate(): Int {
        // The first matching head unit sets the ceiling; Int.MAX_VALUE means the video mode's
        // bitrate is capped only by heat.
        val ceiling = when {
            core.huPioneerRm56 -> AaBridgeCore.PIONEER_RM56_CEILING_BPS
            core.huBonAuto20362105 -> AaBridgeCore.BONAUTO_20362105_CEILING_BPS
            core.huMazda20622111 -> AaBridgeCore.MAZDA_20622111_CEILING_BPS
            core.huHonda20772122 -> AaBridgeCore.HONDA_20772122_CEILING_BPS
            else -> Int.MAX_VALUE
        }
        return throttle.capBitrate(minOf(core.videoMode.bitrate, ceiling))
    }

    /** VIDEO_DATA, in pieces for head units that take no larger packets. */
    private fun sendVideoData(payload: ByteArray) {
        val max = if (core.huMazda20622111) AaBridgeCore.MAZDA_20622111_MAX_VIDEO_PACKET else payload.size
        // Example: a 2500-byte frame with a 1000-byte limit goes out as 1000, 1000 and 500 bytes,
        // each with its own data header.
        for (off in payload.indices step max) transport.send(Ch.VIDEO, data(Msg.VIDEO_DATA, payload.copyOfRange(off, minOf(off + max, payload.size))))
    }

    private fun later(ms: Long, f: () -> Unit) {
        // A task that fires after close() does nothing.
        timers += scheduler.schedule({ if (!closed) f() }, ms, TimeUnit.MILLISECONDS)
    }

    private fun cmd(type: Int, body: ByteArray?): Boolean {
        // Returns false once closed, which the meta and mic senders pass back to the core.
        if (closed) return false
        log("CarLife -> ${Msg.name(type)} ${PbText.render(body ?: EMPTY, Schemas.byType[type])}", false)
        transport.send(Ch.CMD, Wire.cmdInner(type, body))
        return true
    }

    /** Inner-сообщение канала данных: `u32 len | u32 time | u32 type | payload`. */
    private fun data(type: Int, payload: ByteArray): ByteArray {
        // Big-endian words. Example: a 3-byte payload 2 s after start has the header 00 00 00 03,
        // 00 00 07 D0, then the type.
        val out = ByteArray(12 + payload.size)
        intArrayOf(payload.size, (clockMs() - t0).toInt(), type).forEachIndexed { i, v ->
            for (k in 0 until 4) out[i * 4 + k] = (v ushr (24 - 8 * k)).toByte()
        }
        payload.copyInto(out, 12)
        return out
    }

    // CarlifeLink

    override fun sendVideo(payload: ByteArray): Boolean {
        // Video is refused before start; a sent frame marks Android Auto's video as shown, which
        // mutes the idle heartbeat.
        if (closed || !started) return false
        lastVideoMs = clockMs()
        aaVideo = true
        sendVideoData(payload)
        frames++
        return true
    }

    /** Android Auto's first frame takes over: a placeholder still being drawn is not sent after it. */
    override fun sendVideoTakeover(payload: ByteArray): Boolean =
        synchronized(placeholderLock) { sendVideo(payload).also { if (it) placeholder = null } }

    override fun sendAudio(channel: Int, type: Int, payload: ByteArray): Boolean {
        if (closed) return false
        // The caller chooses the channel; the message is framed like video data.
        transport.send(channel, data(type, payload))
        return true
    }

    override fun sendModuleStatus(module: Int, status: Int): Boolean =
        cmd(Msg.MODULE_STATUS, Msgs.moduleStatusSingle(module, status))

    override fun goToDesktop() { cmd(Msg.GO_TO_DESKTOP, null) }

    override fun showPlaceholder(text: String) {
        // The same text again is ignored. Before start only the text is stored, and onStart sends
        // it.
        if (placeholder == text) return
        placeholder = text
        aaVideo = false
        CarLifeState.status = text
        log("CarLife заглушка: $text", false)
        if (started) scheduler.execute { sendPlaceholder(text) }
    }

    // Clears the text, so a placeholder being drawn is dropped at its recheck; nothing is sent to
    // the head unit.
    override fun hidePlaceholder() { placeholder = null }

    override fun placeholderSnapshot(): Bitmap? = snapshot

    /** Заглушка на ГУ: текст на тёмном фоне одним IDR-кадром (SPS, PPS, слайс) размера видео ГУ. */
    @Synchronized
    private fun sendPlaceholder(text: String) {
        // Skipped after close, before the video size is known, or when the text has changed.
        if (closed || videoW <= 0 || videoH <= 0 || placeholder != text) return
        // Sizes are rounded up to whole 16-pixel macroblocks. Example: 1920x1080 gives 120x68
        // macroblocks and a 1920x1088 picture.
        val wMbs = (videoW + 15) / 16; val hMbs = (videoH + 15) / 16
        val w = wMbs * 16; val h = hMbs * 16
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.rgb(16, 24, 32))
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = videoH / 16f; textAlign = Paint.Align.CENTER }
            drawText(text, videoW / 2f, videoH / 2f, p)
        }
        snapshot = bmp
        val argb = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        // The chroma planes hold a quarter of the pixels; w and h are multiples of 16, so the
        // division is exact.
        val y = ByteArray(w * h); val u = ByteArray(w * h / 4); val v = ByteArray(w * h / 4)
        for (i in argb.indices) {
            val c = argb[i]; val r = (c shr 16) and 255; val g = (c shr 8) and 255; val b = c and 255
            // Example: the background rgb(16, 24, 32) gives (1056 + 3096 + 800 + 128) >> 8 = 19,
            // plus 16 = 35.
            y[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
            val row = i / w; val col = i % w
            // Each 2x2 block takes its chroma from its top-left pixel.
            if (row % 2 == 0 && col % 2 == 0) {
                val k = row / 2 * (w / 2) + col / 2
                u[k] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                v[k] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
            }
        }
        val spsNal = IdrSplice.BitOut(32).run {
            u(8, 0x67); u(8, 66); u(8, 0xC0); u(8, 40)
            // Sizes are written as macroblocks minus one. Cropping is signalled only when padding
            // was added: for 1080 rows the bottom offset is (1088 - 1080) / 2 = 4, in the two-row
            // units of 4:2:0 video.
            ue(0); ue(0); ue(0); ue(0); ue(1); u(1, 0); ue(wMbs - 1); ue(hMbs - 1); u(1, 1); u(1, 1)
            val crop = w != videoW || h != videoH
            u(1, if (crop) 1 else 0)
            if (crop) { ue(0); ue((w - videoW) / 2); ue(0); ue((h - videoH) / 2) }
            u(1, 0); u(1, 1); alignZero()
            // Emulation-prevention bytes keep the payload from containing start-code patterns.
            SpsCrop.addEmulationPrevention(toByteArray())
        }
        val ppsNal = IdrSplice.BitOut(16).run {
            u(8, 0x68); ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(3, 0); se(0); se(0); se(0)
            u(1, 1); u(1, 0); u(1, 0); u(1, 1); alignZero()
            SpsCrop.addEmulationPrevention(toByteArray())
        }
        // The picture is intra-coded with the SPS and PPS just built, at fixed QP PLACEHOLDER_QP.
        val coded = IdrIntra.encode(IdrSplice.Picture(w, h, y, u, v), IdrSplice.parseSps(spsNal),
            IdrSplice.parsePps(ppsNal), idrPicId++ and 0xFFFF, PLACEHOLDER_QP, 1, null)
        val start = byteArrayOf(0, 0, 0, 1)
        // The SPS, the PPS and each slice follow a four-byte start code, forming one frame.
        val frame = (listOf(spsNal, ppsNal) + coded.slices).fold(ByteArray(0)) { a, n -> a + start + n }
        synchronized(placeholderLock) {
            // Android Auto's video may have taken over while the picture was drawn.
            if (closed || placeholder != text) return
            lastVideoMs = clockMs()
            sendVideoData(frame)
        }
    }

    override fun requestMicRecord(start: Boolean): Boolean {
        // The voice module's status (VR) beside the recording, when the developer setting asks for it.
        if (cfg.micVrStatus) sendModuleStatus(MODULE_VR, if (start) 1 else 0)
        return cmd(if (start) Msg.MIC_RECORD_RECOG_START else Msg.MIC_RECORD_END, null)
    }

    override fun sendMediaProgress(progressBar: Int): Boolean = cmd(Msg.MEDIA_PROGRESS_BAR, Msgs.mediaProgress(progressBar))

    override fun sendNaviTurn(info: NaviTurnInfo): Boolean =
        cfg.metaNavi && cmd(Msg.NAVI_NEXT_TURN_INFO, Msgs.naviNextTurn(info, cfg.naviField6,
            if (cfg.naviField6.icon) MetaImages.turnIcon(info.nextTurn) else EMPTY))

    override fun sendMediaInfo(info: CarlifeMediaInfo): Boolean {
        // The cover is recompressed to the 16K or the normal byte limit; without one an empty
        // image is sent.
        if (!cfg.metaMusic) return false
        val body = Msgs.mediaInfo(info, info.coverJpg?.let {
            MetaImages.albumJpeg(it, if (cfg.metaArt16k) MetaImages.MAX_BYTES_16K else MetaImages.MAX_BYTES)
        } ?: EMPTY)
        if (!cmd(Msg.MEDIA_INFO, body)) return false
        // The cluster of this head unit shows the cover only from a repeated MEDIA_INFO.
        if (core.huSemidriveX9) later(SEMIDRIVE_X9_REPEAT_MS) { cmd(Msg.MEDIA_INFO, body) }
        return true
    }

    // Crops the Android Auto source to the output mode and starts the encoder; a failure is logged
    // and gives null.
    override fun createTranscoder(out: TranscodeOutput): VideoTranscoder? = try {
        core.videoMode.let {
            AaTranscoder(it.outW, it.outH, encoderFps(), encoderBitrate(), out, srcWidth = it.aaW, srcHeight = it.aaH,
                crop = it.cropFor(core.marginsAtBottom), baidu = core.huMobisNx4c, limitedRange = core.videoLimitedRange)
        }.also { it.start(); transcoder = it }
    } catch (e: Exception) {
        AppLog.e("CarLife: транскодер", e)
        null
    }

    // Unlike createTranscoder, a failure here propagates to the caller.
    override fun createSurfaceEncoder(out: TranscodeOutput): VideoTranscoder =
        core.videoMode.let { AaTranscoder(it.outW, it.outH, encoderFps(), encoderBitrate(), out, directSurface = true) }.also { it.start(); transcoder = it }

    // The always-true filter drops every queued media message and returns how many were dropped.
    override fun dropQueuedMedia(): Int = transport.dropQueued(Ch.MEDIA) { true }

    override fun videoStats(): LinkVideoStats {
        val rate = transport.drainBytesPerSec
        // Example: 50 000 queued bytes draining at 500 000 B/s is a backlog of 100 ms; with no
        // measured rate it reports 0.
        val backlog = if (rate > 0) (transport.queuedVideoBytes * 1000 / rate).toLong() else 0L
        return LinkVideoStats(backlog, transport.queuedVideoFrames)
    }

    companion object {
        const val HEARTBEAT_MS = 1000L
        private const val PLACEHOLDER_QP = 32
        private const val SEMIDRIVE_X9_REPEAT_MS = 700L
        private const val MODULE_MUSIC = 3
        private const val MODULE_VR = 4
        private const val BT_HFP_INDICATION = 0x18041
        private val EMPTY = ByteArray(0)
    }
}
