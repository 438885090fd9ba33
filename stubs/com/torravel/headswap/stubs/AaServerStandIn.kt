// Stand-in for the phone's Android Auto app with its head unit server started: a host program
// that cannot run here. It listens on loopback and plays the phone's side of the session.
package com.torravel.headswap.stubs

import com.torravel.headswap.aa.AapCredentials
import com.torravel.headswap.aa.AapPb
import com.torravel.headswap.aa.AapTls
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Android Auto's head unit server on 127.0.0.1:[port]: version, TLS as server with a self-signed
 * key made at start, service discovery, channel opens, a video channel that sends SPS+PPS, an IDR
 * and P frames (one more IDR on each video focus notification), a navigation status, an input
 * binding and a microphone opened on the head unit's voice key. On the audio channels the head unit offers it plays music (media, a
 * tone from the session's start on) and, with the navigation turn it answers each tap with, a spoken
 * prompt (speech). [events] lists what the head unit sent; with [byeAfterMs] > 0
 * the phone ends each session with ByeBye that long after video started.
 *
 * Start: `java -cp <classes and deps> com.torravel.headswap.stubs.AaServerStandIn [port]`.
 */
class AaServerStandIn(val port: Int = 5277, private val byeAfterMs: Long = 0) : Closeable {
    val events = CopyOnWriteArrayList<String>()
    val micBytes = AtomicInteger()
    /** The port is fixed, so a run beside another one waits up to 15 s for it to come free. */
    private val server = ServerSocket().apply {
        val end = System.currentTimeMillis() + 15_000
        while (true) try {
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 4); break
        } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(100)
        }
    }
    private val creds = selfSigned("CN=Android Auto stand-in")
    @Volatile private var open = true

    private val acceptor = Thread({
        while (open) {
            val s = runCatching { server.accept() }.getOrNull() ?: break
            Thread({ runCatching { Phone(s).run() }.onFailure { ev("session ended: $it") }; s.close() },
                "aa-standin-session").apply { isDaemon = true }.start()
        }
    }, "aa-standin").apply { isDaemon = true; start() }

    /** Closed once the accepting thread is out: until then the listening socket still takes connections. */
    override fun close() {
        open = false
        server.close()
        acceptor.join(5_000)
    }

    private fun ev(s: String) {
        events.add(s)
        println("AA stand-in: $s")
    }

    private inner class Phone(private val sock: Socket) {
        private val input = DataInputStream(sock.getInputStream().buffered())
        private val out: OutputStream = sock.getOutputStream()
        private val tls = AapTls(creds, serverMode = true)
        private var encrypted = false
        private var frameNum = 0
        private var videoAt = 0L
        private var micSession = 0
        private val audio = HashSet<Int>()
        private var audioSession = 0

        fun run() {
            var m = read()
            check(m.type == 1) { "expected VERSION_REQUEST, got ${m.type}" }
            send(0, 2, byteArrayOf(0, 1, 0, 2, 0, 0), plain = true)
            while (true) {
                m = read()
                if (m.type == 4) break // AUTH_COMPLETE
                check(m.type == 3) { "expected TLS, got ${m.type}" }
                val reply = tls.handshakeStep(m.body)
                if (reply.isNotEmpty()) send(0, 3, reply, plain = true)
            }
            ev("auth complete, ${tls.describe()}")
            encrypted = true
            send(0, 5, AapPb().str(4, "Stand-in phone").str(5, "Stand-in").toByteArray())
            while (handle(read())) Unit
        }

        /** false ends the session. */
        private fun handle(m: Msg): Boolean {
            val f = fields(m.body) ?: emptyList()
            when {
                m.chan == 0 && m.type == 6 -> {
                    val chans = f.filter { it.first == 1 }.mapNotNull { fields(it.third)?.firstOrNull { x -> x.first == 1 }?.second }
                    // The video channel's config: resolution, fps, margins (fields 3, 4) and density (5).
                    val video = f.filter { it.first == 1 }.mapNotNull { fields(it.third) }.firstOrNull { it.value(1) == 2L }
                        ?.let { fields(it.firstOrNull { x -> x.first == 3 }?.third) }?.let { fields(it.firstOrNull { x -> x.first == 4 }?.third) }
                    ev("service discovery response, channels $chans" + (video?.let { ", video margins ${it.value(3)}x${it.value(4)} dpi ${it.value(5)}" } ?: ""))
                    for (c in chans) send(c.toInt(), 7, AapPb().v(1, 0).v(2, c.toInt()).toByteArray())
                }
                m.type == 8 -> {
                    ev("channel ${m.chan} open")
                    when (m.chan) {
                        2 -> send(2, 0x8000, AapPb().v(1, 3).toByteArray())
                        3 -> send(3, 0x8002, AapPb().v(1, 3).toByteArray())
                        10 -> send(10, 0x8003, AapPb().v(1, 1).toByteArray())
                        4, 6 -> send(m.chan, 0x8000, AapPb().v(1, 1).toByteArray())
                    }
                }
                m.chan == 2 && m.type == 0x8003 -> ev("video config, max unacked ${f.value(2)}")
                m.chan == 2 && m.type == 0x8008 -> {
                    ev("video focus ${f.value(1)}")
                    if (f.value(1) == 1L) video()
                }
                m.chan == 2 && m.type == 0x8004 -> ev("video ack")
                (m.chan == 4 || m.chan == 6) && m.type == 0x8003 -> {
                    ev("audio channel ${m.chan} config")
                    audio += m.chan
                    if (m.chan == 6) Thread({ runCatching { music() } }, "aa-standin-music").apply { isDaemon = true }.start()
                }
                (m.chan == 4 || m.chan == 6) && m.type == 0x8004 -> Unit
                m.chan == 3 && m.type == 0x8001 -> describeInput(f).let {
                    ev("input $it")
                    if (it.startsWith("touch action 1 ")) turn()
                    // The voice key (KEYCODE_SEARCH): the assistant listens, so the microphone opens.
                    if (it == "key 84 down 1") send(7, 0x8005, AapPb().bool(1, true).v(4, 2).toByteArray())
                }
                m.chan == 7 && m.type == 0x8006 -> {
                    micSession = f.value(2)?.toInt() ?: 0
                    ev("mic response status ${f.value(1)}")
                }
                m.chan == 7 && m.type == 0 -> {
                    if (micBytes.getAndAdd(m.body.size - 8) == 0) ev("mic data")
                    send(7, 0x8004, AapPb().v(1, micSession).v(2, 1).toByteArray())
                }
                // The head unit closes the connection once it has the response.
                m.chan == 0 && m.type == 15 -> {
                    ev("byebye request")
                    send(0, 16, ByteArray(0))
                }
                m.chan == 0 && m.type == 16 -> { ev("byebye response"); return false }
                else -> ev("ch${m.chan} type 0x${Integer.toHexString(m.type)}")
            }
            return true
        }

        private fun describeInput(f: List<Triple<Int, Long, ByteArray?>>): String {
            f.firstOrNull { it.first == 3 }?.let { t ->
                val tf = fields(t.third) ?: emptyList()
                val pts = tf.filter { it.first == 1 }.map { p -> fields(p.third)!!.let { "${it.value(1)},${it.value(2)}" } }
                return "touch action ${tf.value(3)} $pts"
            }
            f.firstOrNull { it.first == 4 }?.let { k ->
                val key = fields(fields(k.third)!!.first { it.first == 1 }.third)!!
                return "key ${key.value(1)} down ${key.value(2)}"
            }
            return "other"
        }

        /** MEDIA_START, then codec config, an IDR and three P frames. */
        private fun video() {
            if (videoAt == 0L) {
                send(2, 0x8001, AapPb().v(1, 1).v(2, 0).toByteArray())
                send(2, 1, H264.sps(1280, 720) + H264.pps())
                videoAt = System.currentTimeMillis()
                if (byeAfterMs > 0) Thread({
                    Thread.sleep(byeAfterMs)
                    runCatching { send(0, 15, AapPb().v(1, 1).toByteArray()) }
                }, "aa-standin-bye").apply { isDaemon = true }.start()
            }
            frameNum = 0
            frame(H264.slice(idr = true, frameNum = 0, w = 1280, h = 720))
            repeat(3) { frame(H264.slice(idr = false, frameNum = ++frameNum, w = 1280, h = 720)) }
        }

        private fun frame(nal: ByteArray, chan: Int = 2) {
            val ts = System.nanoTime() / 1000
            send(chan, 0, ByteArray(8) { (ts ushr (56 - 8 * it)).toByte() } + nal)
        }

        /** Music on the media channel: MEDIA_START, then 100 ms of a 48 kHz stereo tone every 100 ms until the session ends. */
        private fun music() {
            send(6, 0x8001, AapPb().v(1, ++audioSession).v(2, 0).toByteArray())
            ev("media audio start")
            val pcm = tone(48000, 2, 100)
            while (!sock.isClosed) { frame(pcm, 6); Thread.sleep(100) }
        }

        /** The answer to a tap: a navigation turn with its distance and, on the speech channel, half a second of prompt. */
        private fun turn() {
            send(10, 0x8004, AapPb().str(1, "Main St").v(2, 2).v(3, 2).toByteArray())
            send(10, 0x8005, AapPb().v(1, 800).v(2, 60).toByteArray())
            ev("navigation turn sent")
            if (4 !in audio) return
            send(4, 0x8001, AapPb().v(1, ++audioSession).v(2, 0).toByteArray())
            frame(tone(16000, 1, 500), 4)
            send(4, 0x8002, ByteArray(0))
            ev("speech audio sent")
        }

        /** [ms] of a 440 Hz tone, 16-bit little-endian PCM. */
        private fun tone(rate: Int, channels: Int, ms: Int) = ByteArray(rate * ms / 1000 * channels * 2).also { b ->
            for (i in 0 until b.size / 2) {
                val v = (Math.sin(2 * Math.PI * 440 * (i / channels) / rate) * 8000).toInt()
                b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte()
            }
        }

        private fun send(chan: Int, type: Int, body: ByteArray, plain: Boolean = false) {
            val msg = byteArrayOf((type shr 8).toByte(), type.toByte()) + body
            val control = chan != 0 && type < 0x8000 && type > 1
            synchronized(out) {
                val data = if (plain || !encrypted) msg else tls.encrypt(msg)
                val flags = 3 or (if (control) 4 else 0) or (if (data !== msg) 8 else 0)
                out.write(byteArrayOf(chan.toByte(), flags.toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data)
                out.flush()
            }
        }

        private fun read(): Msg {
            val buf = ByteArrayOutputStream()
            while (true) {
                val chan = input.readUnsignedByte()
                val flags = input.readUnsignedByte()
                val len = input.readUnsignedShort()
                if (flags and 3 == 1) input.readInt()
                val data = ByteArray(len).also { input.readFully(it) }
                buf.write(if (flags and 8 != 0) tls.decrypt(data).plaintext else data)
                if (flags and 2 == 0) continue
                val all = buf.toByteArray()
                return Msg(chan, ((all[0].toInt() and 0xFF) shl 8) or (all[1].toInt() and 0xFF), all.copyOfRange(2, all.size))
            }
        }
    }

    private class Msg(val chan: Int, val type: Int, val body: ByteArray)

    /** H.264 baseline NAL units in Annex B, built bit by bit (slices carry filler, not pictures). */
    internal object H264 {
        private class Bits {
            val out = ByteArrayOutputStream()
            private var cur = 0
            private var n = 0
            fun u(bits: Int, v: Int) = apply {
                for (i in bits - 1 downTo 0) {
                    cur = (cur shl 1) or ((v ushr i) and 1)
                    if (++n == 8) { out.write(cur); cur = 0; n = 0 }
                }
            }
            fun ue(v: Int) = apply { val m = 31 - Integer.numberOfLeadingZeros(v + 1); u(m, 0); u(m + 1, v + 1) }
            fun nal(header: Int): ByteArray {
                u(1, 1)
                while (n != 0) u(1, 0)
                return byteArrayOf(0, 0, 0, 1, header.toByte()) + out.toByteArray()
            }
        }

        fun sps(w: Int, h: Int) = Bits().u(8, 66).u(8, 0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0)
            .ue(w / 16 - 1).ue(h / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67)

        fun pps() = Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
            .ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).nal(0x68)

        /** A slice of a [w]×[h] picture: an IDR as large as a phone's encoder makes one of a screen (w·h/20 B, 46 kB at 1280×720). */
        fun slice(idr: Boolean, frameNum: Int, w: Int, h: Int): ByteArray {
            val b = Bits().ue(0).ue(if (idr) 7 else 5).ue(0).u(4, frameNum and 15)
            if (idr) b.ue(0).u(1, 0).u(1, 0) else b.u(1, 0).u(1, 0).u(1, 0)
            b.ue(0).ue(1)
            repeat(if (idr) w * h / 20 else 16) { b.u(8, 0x5A) }
            return b.nal(if (idr) 0x65 else 0x41)
        }
    }

    companion object {
        /** A self-signed RSA certificate and its key, made now. */
        fun selfSigned(dn: String): AapCredentials {
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(X500Name(dn), BigInteger.valueOf(now), Date(now - 86_400_000L),
                Date(now + 365 * 86_400_000L), X500Name(dn), kp.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private))
            return AapCredentials(arrayOf(JcaX509CertificateConverter().getCertificate(holder)), kp.private)
        }

        private fun List<Triple<Int, Long, ByteArray?>>.value(n: Int) = firstOrNull { it.first == n }?.second

        /** Protobuf fields (number, varint value, bytes); null if [b] is not protobuf. */
        private fun fields(b: ByteArray?): List<Triple<Int, Long, ByteArray?>>? {
            if (b == null) return null
            val r = ArrayList<Triple<Int, Long, ByteArray?>>()
            var p = 0
            fun varint(): Long { var v = 0L; var s = 0; while (true) { val x = b[p++].toLong(); v = v or ((x and 0x7F) shl s); if (x and 0x80 == 0L) return v; s += 7 } }
            return try {
                while (p < b.size) {
                    val key = varint()
                    when ((key and 7).toInt()) {
                        0 -> r.add(Triple((key ushr 3).toInt(), varint(), null))
                        2 -> { val n = varint().toInt(); r.add(Triple((key ushr 3).toInt(), 0L, b.copyOfRange(p, p + n))); p += n }
                        else -> return null
                    }
                }
                r
            } catch (e: IndexOutOfBoundsException) { null }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            AaServerStandIn(args.getOrNull(0)?.toInt() ?: 5277)
            println("AA stand-in listening on 127.0.0.1:${args.getOrNull(0) ?: 5277}")
            Thread.currentThread().join()
        }
    }
}
