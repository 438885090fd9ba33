package com.torravel.headswap.aa

import com.torravel.headswap.PbField
import com.torravel.headswap.PbReader
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Сессия head unit к серверу ГУ Android Auto ([AapOptions.host]:[AapOptions.port]): обмен
 * версиями, TLS через [AapTls] (мы — клиент), AUTH_COMPLETE, service discovery, открытие
 * каналов и фокусы, приём видео в [sink], аудио в [AaAudioSink] и меты в [AaMetaSink]
 * (если [sink] их реализует), ввод и микрофон обратно ([AaPeer]), ByeBye.
 *
 * Кадр на проводе: канал (1 Б), флаги (1 Б), длина (2 Б BE), у первого фрагмента из нескольких —
 * ещё полная длина (4 Б BE); в полезной нагрузке сначала тип сообщения (2 Б BE).
 */
class AapSession(
    private val creds: AapCredentials,
    private val sink: AaVideoSink,
    private val opts: AapOptions = AapOptions(),
    private val onLine: (String, Boolean) -> Unit = { _, _ -> },
    private val onEstablished: () -> Unit = {},
    private val onVideoStarted: () -> Unit = {},
    private val onClosed: (reason: String, clean: Boolean) -> Unit = { _, _ -> },
) : AaPeer {
    /** Счётчики кадров AAP на проводе. */
    class Stats {
        @Volatile var rxFrames = 0L
        @Volatile var txFrames = 0L
        @Volatile var videoConfigs = 0L
        @Volatile var videoData = 0L
    }

    val stats = Stats()
    @Volatile var connected = false
        private set
    @Volatile var established = false
        private set
    @Volatile var videoStarted = false
        private set

    private val sendLock = Any()
    @Volatile private var socket: Socket? = null
    private var out: OutputStream? = null
    private var tls: AapTls? = null
    @Volatile private var stopReason: String? = null
    @Volatile private var stopAt = 0L
    @Volatile private var closed = false

    /** session_id из MEDIA_START по каналу — для MEDIA_ACK. */
    private val mediaSessions = HashMap<Int, Int>()
    /** Сборка фрагментов по каналу. */
    private val partial = HashMap<Int, ByteArray>()
    private var micSessions = 0
    private val mic = AaMicUplink({ _, tsUs, pcm -> send(AapMessages.micData(tsUs, pcm)) })

    fun start() {
        Thread({ run() }, "aa-session").apply { isDaemon = true }.start()
    }

    /** Штатное завершение: ByeBye, затем ждём ответ не дольше [BYE_WAIT_MS]. */
    fun requestStop(reason: String) {
        if (closed || stopReason != null) return
        stopReason = reason
        stopAt = System.currentTimeMillis()
        line("AA стоп: $reason")
        if (established) send(AapMessages.byebyeRequest()) else socket?.let { runCatching { it.close() } }
    }

    private fun line(s: String, important: Boolean = false) = onLine(s, important)

    private fun run() {
        val s = Socket()
        socket = s
        try {
            try {
                s.connect(InetSocketAddress(opts.host, opts.port), CONNECT_TIMEOUT_MS)
            } catch (e: ConnectException) {
                AaState.serverFailures.onRefused()
                line("AA сервер ${opts.host}:${opts.port} недоступен (connect FAIL): ${e.message}", true)
                finish("сервер недоступен", false)
                return
            }
            connected = true
            AaState.serverFailures.onTcpAccepted()
            line("AA TCP подключено ${opts.host}:${opts.port}", true)
            s.tcpNoDelay = true
            out = s.getOutputStream()
            val input = DataInputStream(s.getInputStream().buffered())
            handshake(s, input)
            loop(s, input)
        } catch (e: Throwable) {
            val reason = stopReason
            when {
                closed -> {}
                reason != null -> finish(reason, false)
                e is EOFException -> { line("AA телефон закрыл соединение", true); finish("телефон закрыл соединение", false) }
                e is IOException -> { line("AA ошибка сокета: ${e.javaClass.simpleName}: ${e.message}", true); finish("ошибка сокета: ${e.message}", false) }
                else -> { line("AA сбой: ${e.javaClass.simpleName}: ${e.message}", true); finish("сбой: ${e.message}", false) }
            }
        }
    }

    private fun handshake(s: Socket, input: DataInputStream) {
        send(AapOut(AapMessages.CH_CONTROL, AapMessages.VERSION_REQUEST, AapMessages.versionRequestBody()), plain = true)
        s.soTimeout = VERSION_TIMEOUT_MS
        val version = try {
            readMessage(input)
        } catch (e: SocketTimeoutException) {
            AaState.serverFailures.onNoVersionResponse()
            line("AA сервер молчит на VERSION_REQUEST ${VERSION_TIMEOUT_MS / 1000} с", true)
            throw e
        }
        val v = AapMessages.parseVersionResponse(version.body)
        check(version.type == AapMessages.VERSION_RESPONSE && v != null) { "нет VERSION_RESPONSE (${version.type})" }
        line("AA RX CONTROL(0) VERSION_RESPONSE ${v.major}.${v.minor} status=${v.status}")
        check(v.status == 0) { "версия отклонена, status=${v.status}" }

        val t = try {
            AapTls(creds, serverMode = false, tls12Only = opts.tls12Only)
        } catch (e: Exception) {
            line("AA TLS ошибка: ${e.javaClass.simpleName}: ${e.message}", true); throw e
        }
        tls = t
        try {
            var toServer = t.handshakeStep()
            while (true) {
                if (toServer.isNotEmpty()) send(AapOut(AapMessages.CH_CONTROL, AapMessages.ENCAPSULATED_SSL, toServer), plain = true)
                if (t.handshakeDone) break
                val m = readMessage(input)
                check(m.type == AapMessages.ENCAPSULATED_SSL) { "во время TLS пришёл тип ${m.type}" }
                toServer = t.handshakeStep(m.body)
            }
        } catch (e: SocketTimeoutException) {
            line("AA TLS ошибка: нет ответа", true); throw e
        } catch (e: Exception) {
            line("AA TLS ошибка: ${e.javaClass.simpleName}: ${e.message}", true); throw e
        }
        send(AapOut(AapMessages.CH_CONTROL, AapMessages.AUTH_COMPLETE, AapMessages.AUTH_COMPLETE_DATA), plain = true)
        established = true
        AaState.serverFailures.onEstablished()
        line("AA сессия установлена: TLS ${t.describe()}, AUTH_COMPLETE отправлен", true)
        onEstablished()
        // A pending stop while the handshake ran is sent now that ByeBye can be encrypted.
        stopReason?.let { send(AapMessages.byebyeRequest()) }
    }

    private fun loop(s: Socket, input: DataInputStream) {
        // Reads block with no timeout, so a frame is never cut by one; the watchdog ends the
        // session by closing the socket.
        s.soTimeout = 0
        val videoDeadline = System.currentTimeMillis() + opts.preVideoTimeoutMs
        Thread({
            while (!closed) {
                Thread.sleep(TICK_MS)
                val now = System.currentTimeMillis()
                val reason = stopReason
                if (reason != null && now - stopAt > BYE_WAIT_MS) finish(reason, false)
                else if (opts.videoFocus && !videoStarted && now > videoDeadline)
                    finish("видео не началось за ${opts.preVideoTimeoutMs / 1000} с", false)
            }
        }, "aa-session-watchdog").apply { isDaemon = true }.start()
        while (!closed) handle(readMessage(input))
    }

    private class Msg(val chan: Int, val flags: Int, val type: Int, val body: ByteArray)

    private fun readMessage(input: DataInputStream): Msg {
        while (true) {
            val chan = input.readUnsignedByte()
            val flags = input.readUnsignedByte()
            val len = input.readUnsignedShort()
            if (flags and FRAME_BOTH == FRAME_FIRST) input.readInt()
            val data = ByteArray(len).also { input.readFully(it) }
            stats.rxFrames++
            val plain = if (flags and FLAG_ENCRYPTED != 0) {
                val t = tls ?: error("шифрованный кадр до TLS")
                t.decrypt(data).plaintext
            } else data
            val whole = if (flags and FRAME_FIRST != 0) plain else (partial.remove(chan) ?: ByteArray(0)) + plain
            if (flags and FRAME_LAST == 0) { partial[chan] = whole; continue }
            check(whole.size >= 2) { "короткое сообщение на канале $chan" }
            val type = ((whole[0].toInt() and 0xFF) shl 8) or (whole[1].toInt() and 0xFF)
            return Msg(chan, flags, type, whole.copyOfRange(2, whole.size))
        }
    }

    private fun handle(m: Msg) {
        val chan = m.chan
        val isControl = chan == AapMessages.CH_CONTROL || m.flags and FLAG_CONTROL != 0
        val media = chan == AapMessages.CH_VIDEO || chan in AapMessages.AUDIO_CHANNELS
        val stream = media && (m.type == AapMessages.MEDIA_DATA || m.type == AapMessages.MEDIA_CODEC_CONFIG) ||
            chan == AapMessages.CH_MIC && m.type == AapMessages.MEDIA_ACK || isControl && m.type == AapMessages.PING_REQUEST
        if (!stream && !AapMessages.isPeriodicMeta(chan, m.type)) {
            line("AA RX ${AapMessages.channelName(chan)}($chan) ${AapMessages.messageName(chan, m.type)} " +
                AapMessages.describe(chan, m.type, m.body, 200))
        }
        val f = PbReader.parse(m.body) ?: emptyList()
        if (isControl) when (m.type) {
            // Post-handshake TLS records (a TLS 1.3 session ticket) keep the engine's record order.
            AapMessages.ENCAPSULATED_SSL -> tls?.decrypt(m.body)
            AapMessages.AUDIO_FOCUS_REQUEST -> {
                sink.onAaNativeFocusRequest()
                AapMessages.audioFocusResponse(PbReader.int(f, 1) ?: 0)?.let { send(it) }
            }
            AapMessages.SERVICE_DISCOVERY_REQUEST ->
                send(AapMessages.serviceDiscoveryResponse(opts.sdProvider?.invoke() ?: opts.sd))
            AapMessages.CHANNEL_OPEN_REQUEST -> send(AapMessages.channelOpenResponse(chan))
            AapMessages.PING_REQUEST -> send(AapMessages.pingResponse(f.firstOrNull { it.number == 1 }?.num ?: 0L))
            AapMessages.NAV_FOCUS_REQUEST -> send(AapMessages.navFocusNotification())
            AapMessages.BYEBYE_REQUEST -> {
                send(AapMessages.byebyeResponse())
                finish("телефон завершил сессию (ByeBye ${PbReader.int(f, 1)})", true)
            }
            AapMessages.BYEBYE_RESPONSE -> finish(stopReason ?: "ByeBye", true)
            AapMessages.CHANNEL_CLOSE_NOTIFICATION -> mediaSessions.remove(chan)
            AapMessages.VOICE_SESSION_NOTIFICATION -> (sink as? AaAudioSink)?.onVoiceSession(PbReader.int(f, 1) ?: 0)
        } else when {
            chan == AapMessages.CH_SENSOR && m.type == AapMessages.SENSOR_START_REQUEST -> {
                send(AapMessages.sensorStartResponse())
                when (PbReader.int(f, 1)) {
                    10 -> send(AapMessages.nightModeEvent(false))
                    13 -> send(AapMessages.drivingStatusEvent(0))
                }
            }
            chan == AapMessages.CH_INPUT && m.type == AapMessages.INPUT_BINDING_REQUEST ->
                send(AapMessages.bindingResponse())
            chan == AapMessages.CH_MIC -> handleMic(m.type, f)
            chan == AapMessages.CH_MEDIA_PLAYBACK || chan == AapMessages.CH_NAVIGATION ->
                AaMeta.dispatch(chan, m.type, m.body, sink as? AaMetaSink)?.let { line(it) }
            media -> handleMedia(chan, m.type, m.body, f)
        }
    }

    private fun handleMedia(chan: Int, type: Int, body: ByteArray, f: List<PbField>) {
        val video = chan == AapMessages.CH_VIDEO
        val audio = sink as? AaAudioSink
        when (type) {
            AapMessages.MEDIA_SETUP -> {
                send(AapMessages.mediaConfig(chan, if (video) opts.maxUnackedVideo else opts.maxUnackedAudio))
                if (video && opts.videoFocus) send(AapMessages.videoFocusNotification())
            }
            AapMessages.MEDIA_START -> {
                mediaSessions[chan] = PbReader.int(f, 1) ?: 0
                if (video) {
                    if (!videoStarted) { videoStarted = true; onVideoStarted() }
                } else audio?.onAudioStart(chan)
            }
            AapMessages.MEDIA_STOP -> if (!video) audio?.onAudioStop(chan)
            AapMessages.MEDIA_VIDEO_FOCUS_REQUEST -> send(AapMessages.videoFocusNotification(unsolicited = false))
            AapMessages.MEDIA_CODEC_CONFIG -> {
                if (video) { sink.onCodecConfig(body); stats.videoConfigs++ }
                ack(chan)
            }
            AapMessages.MEDIA_DATA -> {
                if (body.size < 8) return
                var ts = 0L
                for (i in 0 until 8) ts = (ts shl 8) or (body[i].toLong() and 0xFF)
                val data = body.copyOfRange(8, body.size)
                if (video) { sink.onFrame(data, ts); stats.videoData++ } else audio?.onAudioData(chan, data, ts)
                ack(chan)
            }
        }
    }

    private fun ack(chan: Int) = send(AapMessages.mediaAck(chan, mediaSessions[chan] ?: 0))

    private fun handleMic(type: Int, f: List<PbField>) {
        when (type) {
            AapMessages.MEDIA_MIC_REQUEST -> if (PbReader.int(f, 1) == 1) {
                mic.close()
                val sid = ++micSessions
                // Without a mic sink (probe, shadow session) the channel is accepted and stays silent.
                val ok = (sink as? AaMicSink)?.onMicOpen() ?: true
                if (ok) mic.open(sid, (PbReader.int(f, 4) ?: 0).takeIf { it in 1..4096 } ?: DEFAULT_MIC_WINDOW)
                send(AapMessages.micResponse(ok, sid))
                mic.activate()
                line("AA микрофон ${if (ok) "открыт" else "отклонён"}, сессия $sid")
            } else {
                (sink as? AaMicSink)?.onMicClose()
                mic.close()?.let { line("AA микрофон закрыт: $it") }
            }
            AapMessages.MEDIA_ACK -> mic.ack(PbReader.int(f, 1) ?: 0, 1)
        }
    }

    // ===== AaPeer =====

    override fun requestKeyFrame() = send(AapMessages.videoFocusNotification())

    override fun sendVideoFocusNative() = send(AapMessages.videoFocusNotification())

    override fun sendTouch(action: Int, actionIndex: Int, points: List<TouchPoint>) =
        send(AapMessages.touchEvent(action, actionIndex, points, System.nanoTime()))

    override fun sendKey(keycode: Int) {
        send(AapMessages.keyEvent(System.nanoTime(), keycode, true))
        send(AapMessages.keyEvent(System.nanoTime(), keycode, false))
    }

    override fun sendRotary(delta: Int) = send(AapMessages.rotaryEvent(System.nanoTime(), delta))

    override fun sendMicPcm(pcm: ByteArray, capturedAtUs: Long) {
        if (mic.feed(pcm, capturedAtUs) == AaMicUplink.Feed.OVERFLOW) {
            mic.close()?.let { line("AA микрофон: очередь переполнена, закрываю: $it", true) }
        }
    }

    override fun sendNightMode(night: Boolean) = send(AapMessages.nightModeEvent(night))

    // ===== отправка =====

    /** Шлёт сообщение; до установки сессии и после закрытия — молча ничего. */
    private fun send(o: AapOut, plain: Boolean = false) {
        synchronized(sendLock) {
            if (closed || (!plain && !established)) return
            val chan = o.chan
            val msg = byteArrayOf((o.type shr 8).toByte(), o.type.toByte()) + o.payload
            val control = chan != AapMessages.CH_CONTROL && o.type < 0x8000 &&
                !(o.type == AapMessages.MEDIA_DATA || o.type == AapMessages.MEDIA_CODEC_CONFIG)
            var off = 0
            try {
                do {
                    val n = minOf(MAX_FRAGMENT, msg.size - off)
                    var flags = (if (off == 0) FRAME_FIRST else 0) or (if (off + n == msg.size) FRAME_LAST else 0)
                    if (control) flags = flags or FLAG_CONTROL
                    val part = msg.copyOfRange(off, off + n)
                    val wire = if (plain) part else tls!!.encrypt(part).also { flags = flags or FLAG_ENCRYPTED }
                    writeFrame(chan, flags, wire, if (off == 0 && n < msg.size) msg.size else -1)
                    off += n
                } while (off < msg.size)
            } catch (e: Exception) {
                line("AA ошибка сокета: отправка ${e.javaClass.simpleName}: ${e.message}", true)
                socket?.let { runCatching { it.close() } }
            }
        }
    }

    private fun writeFrame(chan: Int, flags: Int, data: ByteArray, total: Int = -1) {
        synchronized(sendLock) {
            val o = out ?: return
            val head = ByteArray(if (total >= 0) 8 else 4)
            head[0] = chan.toByte(); head[1] = flags.toByte()
            head[2] = (data.size shr 8).toByte(); head[3] = data.size.toByte()
            if (total >= 0) for (i in 0 until 4) head[4 + i] = (total shr (24 - 8 * i)).toByte()
            o.write(head + data)
            o.flush()
            stats.txFrames++
        }
    }

    private fun finish(reason: String, clean: Boolean) {
        synchronized(sendLock) {
            if (closed) return
            closed = true
        }
        mic.close()
        runCatching { socket?.close() }
        if (established) AaState.serverFailures.onSessionEnded()
        line("AA итог: кадров rx=${stats.rxFrames} tx=${stats.txFrames}; видео config=${stats.videoConfigs} data=${stats.videoData}; " +
            "сессия закрыта: $reason", true)
        onClosed(reason, clean)
    }

    private companion object {
        const val FRAME_FIRST = 1
        const val FRAME_LAST = 2
        const val FRAME_BOTH = 3
        const val FLAG_CONTROL = 4
        const val FLAG_ENCRYPTED = 8
        /** Открытый текст на один кадр: TLS-запись с ним остаётся меньше 64 КиБ длины кадра. */
        const val MAX_FRAGMENT = 16_000
        const val CONNECT_TIMEOUT_MS = 3_000
        const val VERSION_TIMEOUT_MS = 5_000
        const val TICK_MS = 500L
        const val BYE_WAIT_MS = 3_000L
        const val DEFAULT_MIC_WINDOW = 1
    }
}
