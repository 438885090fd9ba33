package com.torravel.headswap.stubs

import com.torravel.headswap.AnnexB
import com.torravel.headswap.Ch
import com.torravel.headswap.HuAuth
import com.torravel.headswap.Msg
import com.torravel.headswap.Msgs
import com.torravel.headswap.PbReader
import com.torravel.headswap.PbText
import com.torravel.headswap.PbWriter
import com.torravel.headswap.Schemas
import com.torravel.headswap.Wire
import com.torravel.headswap.link.InnerCodec
import com.torravel.headswap.link.Tcp6Ports
import com.torravel.headswap.link.bt.BtFrameParser
import com.torravel.headswap.link.bt.BtMsg
import com.torravel.headswap.link.wifi.BeaconCodec
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Stand-in for a CarLife head unit (a device): it plays the head unit's side over loopback through
 * the phone's Wi-Fi (tcp6) ports, one socket a channel, or over one [usb] stream of outer frames
 * (`u32 chan | u32 len | inner`) as the USB accessory carries them. It asks for the protocol version, sends its
 * info, checks the phone's authentication answer, subscribes to navigation, asks for video and starts it, sends the touch and
 * key frames it is told to, its microphone while recording is asked for (until its end) and when told to, answers the feature-config request with its audio
 * route, and prints what it receives: video frames with their NAL types, audio channel starts and the
 * first data after each, metadata, commands. For Wi-Fi Direct it also has a Bluetooth side ([bluetooth]).
 */
class HeadUnitStandIn(
    private val host: String = "127.0.0.1",
    private val ports: Map<Int, Int> = Tcp6Ports.DEFAULT,
    private val width: Int = 1280,
    private val height: Int = 720,
    /** false: the head unit refuses the phone's authentication. */
    private val acceptAuth: Boolean = true,
    private val usb: Socket? = null,
    /** The channel id in its STATISTIC_INFO (the head unit's kind). */
    private val channel: String = "20000000",
    /** true: it plays sound over Bluetooth (AUDIO_TRANSMISSION_MODE=1). */
    private val btAudio: Boolean = false,
    /** How long it takes to answer the feature-config request, in ms (a slow head unit). */
    private val configDelayMs: Long = 0,
    /** Its maker, model and board in HU_INFO (null: its own, "StandIn", "HU-1" and none). */
    private val maker: String? = null, private val model: String? = null, private val board: String? = null,
) : Closeable {
    /** Every line it printed, for whoever drives it. */
    val lines = LinkedBlockingQueue<String>()
    private val socks = HashMap<Int, Socket>()
    private var mdInfo = ByteArray(0)
    private var random = ""
    private val audioStarted = HashSet<Int>()
    @Volatile private var recording = false

    fun start(): HeadUnitStandIn {
        if (usb != null) Thread({ readUsb(usb) }, "hu-usb").apply { isDaemon = true }.start()
        else for ((chan, port) in ports) socks[chan] = Socket(host, port).apply { tcpNoDelay = true }
        for ((chan, s) in socks) Thread({ read(chan, s) }, "hu-${Ch.name(chan)}").apply { isDaemon = true }.start()
        cmd(Msg.HU_PROTOCOL_VERSION, Msgs.protocolVersion(2, 0))
        return this
    }

    /** A tap at ([x], [y]): down, then up. */
    fun tap(x: Int, y: Int) {
        touch(Msg.TOUCH_ACTION_DOWN, x, y)
        touch(Msg.TOUCH_ACTION_UP, x, y)
    }

    /** A swipe from ([x1], [y1]) to ([x2], [y2]): down, ten moves a frame apart, then up. */
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int) {
        touch(Msg.TOUCH_ACTION_DOWN, x1, y1)
        for (i in 1..10) { Thread.sleep(16); touch(Msg.TOUCH_ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10) }
        touch(Msg.TOUCH_ACTION_UP, x2, y2)
    }

    fun touch(type: Int, x: Int, y: Int) = send(Ch.TOUCH, Wire.cmdInner(type, PbWriter().int32(1, x).int32(2, y).toByteArray()))

    fun key(code: Int) = send(Ch.TOUCH, Wire.cmdInner(Msg.TOUCH_CAR_HARD_KEY_CODE, PbWriter().int32(1, code).toByteArray()))

    /** Half a second of its microphone: 16 kHz mono PCM on the VR channel. */
    fun mic() = send(Ch.VR, ByteArray(12 + 16000).also { b ->
        intArrayOf(16000, 0, Msg.VR_MIC_DATA).forEachIndexed { i, v -> for (k in 0 until 4) b[i * 4 + k] = (v ushr (24 - 8 * k)).toByte() }
        for (i in 12 until b.size step 2) b[i] = (i * 7).toByte()
    })
    /** The head unit's music control: its own source takes the sound (0) or gives it back (1). */
    fun music(status: Int) = cmd(Msg.MODULE_CONTROL, PbWriter().int32(1, 3).int32(2, status).toByteArray())

    /** Waits (10 s at most) until it printed a line matching each of [parts], in any order. */
    fun await(vararg parts: String) {
        val left = parts.map { Regex(it) }.toMutableList()
        val end = System.currentTimeMillis() + 10_000
        while (left.isNotEmpty()) {
            val l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("head unit saw no $left")
            left.removeAll { it.containsMatchIn(l) }
        }
    }

    override fun close() { (socks.values + listOfNotNull(usb)).forEach { runCatching { it.close() } } }

    private fun print(s: String) { println("HU $s"); lines.put(s) }

    private fun cmd(type: Int, body: ByteArray?) = send(Ch.CMD, Wire.cmdInner(type, body))

    @Synchronized private fun send(chan: Int, inner: ByteArray) {
        val o = (usb ?: socks.getValue(chan)).getOutputStream(); o.write(if (usb != null) Wire.writeWhole(chan, inner)[0] else inner); o.flush()
    }

    private fun read(chan: Int, s: Socket) {
        val din = DataInputStream(BufferedInputStream(s.getInputStream()))
        try {
            while (true) onInner(chan, InnerCodec.read(chan, din) ?: break)
            print("${Ch.name(chan)} closed")
        } catch (e: Exception) {
            print("${Ch.name(chan)} closed: ${e.message}")
        }
    }

    private fun readUsb(s: Socket) {
        val din = DataInputStream(BufferedInputStream(s.getInputStream()))
        try {
            while (true) { val chan = din.readInt(); onInner(chan, ByteArray(din.readInt()).also { din.readFully(it) }) }
        } catch (e: Exception) {
            print("USB closed: ${e.message}")
        }
    }

    private fun onInner(chan: Int, inner: ByteArray) {
        val hl = InnerCodec.hdrLen(chan)
        val type = Wire.u32(inner, hl - 4)
        val body = inner.copyOfRange(hl, inner.size)
        if (Ch.isCmdStyle(chan)) onCmd(type, body) else onData(chan, type, body)
    }

    private fun onData(chan: Int, type: Int, body: ByteArray) {
        when (type) {
            Msg.VIDEO_DATA -> print("video ${body.size} B nal=${AnnexB.nalTypes(body)}")
            Msg.VIDEO_HEARTBEAT -> print("video heartbeat")
            Msg.MEDIA_INIT, Msg.TTS_INIT, Msg.VR_INIT -> {
                audioStarted += chan
                print("audio start ${Ch.name(chan)} ${PbText.render(body, Schemas.musicInit)}")
            }
            // Of a channel's data, the first after its start.
            else -> if (Msg.name(type) !in AUDIO_DATA || audioStarted.remove(chan)) print("${Ch.name(chan)} ${Msg.name(type)} ${body.size} B")
        }
    }

    private fun onCmd(type: Int, body: ByteArray) {
        print("<- ${Msg.name(type)} ${PbText.render(body, Schemas.byType[type])}")
        when (type) {
            Msg.PROTOCOL_VERSION_MATCH_STATUS -> {
                cmd(Msg.HU_INFO, PbWriter().string(13, maker ?: "StandIn").string(14, model ?: "HU-1").string(24, "1.0")
                    .apply { board?.let { string(2, it) } }.toByteArray())
                random = "2.0;" + System.nanoTime()
                cmd(Msg.HU_AUTHEN_REQUEST, Msgs.authenRequest(random))
            }
            Msg.MD_INFO -> mdInfo = body
            Msg.MD_AUTHEN_RESPONSE -> {
                val key = MessageDigest.getInstance("SHA-256").digest(mdInfo).joinToString("") { "%02x".format(it) }
                val ok = acceptAuth && PbReader.parse(body)?.let { PbReader.str(it, 1) } == HuAuth.response(random, key)
                print("auth ${if (ok) "ok" else "refused"}")
                cmd(Msg.HU_AUTHEN_RESULT, Msgs.authenResult(ok))
                if (ok) cmd(Msg.STATISTIC_INFO, PbWriter().string(2, "1.0").string(4, channel).toByteArray())
                // It shows the phone's navigation: it subscribes to it (id 0).
                if (ok) cmd(Msg.CARLIFE_DATA_SUBSCRIBE_START, PbWriter().int32(1, 1).bytes(2, PbWriter().int32(1, 0).toByteArray()).toByteArray())
            }
            Msg.MD_AUTHEN_RESULT -> cmd(Msg.VIDEO_ENCODER_INIT, Msgs.videoEncoderInfo(width, height, 30))
            Msg.MD_FEATURE_CONFIG_REQUEST -> Thread({ runCatching {
                Thread.sleep(configDelayMs)
                cmd(Msg.HU_FEATURE_CONFIG_RESPONSE, PbWriter().int32(1, 0).bytes(2,
                    PbWriter().string(1, "AUDIO_TRANSMISSION_MODE").int32(2, if (btAudio) 1 else 0).toByteArray()).toByteArray())
            } }, "hu-config").apply { isDaemon = true }.start()
            Msg.VIDEO_ENCODER_INIT_DONE -> cmd(Msg.VIDEO_ENCODER_START, null)
            Msg.MIC_RECORD_RECOG_START -> if (!recording) {
                recording = true
                Thread({ runCatching { while (recording) { mic(); Thread.sleep(500) } } }, "hu-mic").apply { isDaemon = true }.start()
            }
            Msg.MIC_RECORD_END -> recording = false
        }
    }

    companion object {
        private val AUDIO_DATA = setOf("MEDIA_DATA", "TTS_DATA", "VR_DATA")

        /** The Wi-Fi Direct group that the head unit owns: its name and passphrase. */
        const val GROUP = "DIRECT-hu-HeadUnit"
        const val GROUP_PASS = "carlife88"

        /**
         * The head unit's Bluetooth side for Wi-Fi Direct, on its RFCOMM connection to the phone's "carlife" service
         * ([input] what the phone sends, [output] to it), in the frames of the phone's [BtFrameParser]: its wireless info
         * on the phone's hello, its group ([GROUP]) on the target request, then it asks for the phone's address in the
         * group and, once given, connects there over Wi-Fi ([onPhone] gets that head unit).
         */
        fun bluetooth(input: InputStream, output: OutputStream, onPhone: (HeadUnitStandIn) -> Unit = {}) = Thread({
            val parser = BtFrameParser()
            val buf = ByteArray(1024)
            fun send(type: Int, body: ByteArray? = null) { output.write(BtMsg.frame(type, body)); output.flush() }
            try {
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    for (f in parser.feed(buf, n)) {
                        println("HU bt <- ${BtMsg.name(f.type)}")
                        when (f.type) {
                            BtMsg.MD_WIRELESS_INFO_REQUEST -> send(BtMsg.HU_WIRELESS_INFO, PbWriter().int32(1, 2).int32(2, 2437).toByteArray())
                            BtMsg.MD_TARGET_INFO_REQUEST -> {
                                send(BtMsg.HU_TARGET_INFO, PbWriter().string(1, "HeadUnit").string(4, "$GROUP,$GROUP_PASS,2437").toByteArray())
                                send(BtMsg.HU_IP_REQUEST)
                            }
                            BtMsg.MD_WIFI_IP -> onPhone(HeadUnitStandIn(PbReader.parse(f.body)?.let { PbReader.str(it, 1) }!!).start())
                        }
                    }
                }
                println("HU bt closed")
            } catch (e: Exception) {
                println("HU bt closed: ${e.message}")
            }
        }, "hu-bt").apply { isDaemon = true }.start()

        /** On the phone's hotspot it looks for the phone first: a probe to the phone's UDP port, true once the phone answers. */
        fun findPhone(host: String = "127.0.0.1"): Boolean = DatagramSocket().use { s ->
            val probe = "carlifehost".toByteArray()
            s.soTimeout = 300
            s.send(DatagramPacket(probe, probe.size, InetAddress.getByName(host), BeaconCodec.PROBE_PORT))
            try { s.receive(DatagramPacket(ByteArray(256), 256)); true } catch (_: SocketTimeoutException) { false }
        }

        /** `HeadUnitStandIn [host]`, then lines `tap x y`, `key code`, `mic` or `music 0|1` on stdin. */
        @JvmStatic fun main(args: Array<String>) {
            val hu = HeadUnitStandIn(args.getOrElse(0) { "127.0.0.1" }).start()
            generateSequence(::readLine).forEach { l ->
                val p = l.trim().split(Regex("\\s+"))
                when (p[0]) {
                    "tap" -> hu.tap(p[1].toInt(), p[2].toInt())
                    "key" -> hu.key(p[1].toInt())
                    "mic" -> hu.mic()
                    "music" -> hu.music(p[1].toInt())
                }
            }
        }
    }
}
