package com.torravel.headswap

import android.graphics.Bitmap
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaMediaMetadata
import com.torravel.headswap.aa.AaMediaStatus
import com.torravel.headswap.aa.AaMeta
import com.torravel.headswap.aa.AaPeer
import com.torravel.headswap.aa.AaTranscoder
import com.torravel.headswap.aa.H264
import com.torravel.headswap.aa.ThermalSource
import com.torravel.headswap.aa.ThermalThrottle
import com.torravel.headswap.aa.TouchPoint
import com.torravel.headswap.aa.AaNavDistance
import com.torravel.headswap.aa.AaNavTurn
import com.torravel.headswap.link.Tcp6Listener
import com.torravel.headswap.stubs.HeadUnitStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarlifeSessionTest.NoCodec::class])
class CarlifeSessionTest {
    /** The phone's hardware codecs, which Robolectric lacks: the transcoder starts and codes nothing. */
    @Implements(AaTranscoder::class)
    class NoCodec {
        @RealObject lateinit var real: AaTranscoder
        /**
         * Only records the transcoder, so a test can read the bitrate and frame rate it was set
         * to.
         */
        @Implementation fun start() { started = real }
        companion object { @Volatile var started: AaTranscoder? = null }
    }

    /**
     * One thread for the session's timed work, shut down after each test.
     */
    private val sched = Executors.newSingleThreadScheduledExecutor()
    /**
     * Receives the reason passed to the session's close callback.
     */
    private val closed = LinkedBlockingQueue<String>()
    private val logs = LinkedBlockingQueue<String>()
    /**
     * The core and the session both log into logs, so await(from = logs) sees both.
     */
    private val core = AaBridgeCore({ l, _ -> logs.put(l) })
    private lateinit var hu: HeadUnitStandIn

    private fun connect(acceptAuth: Boolean, channel: String = "20000000", thermal: ThermalSource = ThermalSource.NONE,
                        cfg: SessionConfig = SessionConfig()): CarlifeSession {
        val l = Tcp6Listener(InetAddress.getLoopbackAddress(), ports = (1..6).associateWith { 0 }, dataPort = null).open()
        hu = HeadUnitStandIn(ports = (1..6).associateWith { l.boundPort(it) }, acceptAuth = acceptAuth, channel = channel).start()
        return CarlifeSession(l.await(5000, "test"), core, cfg, { DeviceInfo(model = "P") }, sched,
            { l, _ -> logs.put(l) }, { closed.put(it) }, thermal = thermal).apply { start() }
    }

    /** Android Auto's side: each key frame request is answered, from its own thread, with an IDR. */
    private val androidAuto = object : AaPeer {
        // The IDR is delivered on a new thread, after requestKeyFrame has returned.
        override fun requestKeyFrame() { Thread { core.onFrame(H264.idr(), 0) }.start() }
        override fun sendTouch(action: Int, actionIndex: Int, points: List<TouchPoint>) {}
    }

    /** Waits (10 s at most) until the head unit (or with [from] the logs) printed a line containing each of [parts], in any order; the lines it read. */
    private fun await(vararg parts: String, from: LinkedBlockingQueue<String> = hu.lines): List<String> {
        // Holds the parts not yet seen; one line can satisfy several parts at once.
        val left = parts.toMutableSet()
        val seen = ArrayList<String>()
        val end = System.currentTimeMillis() + 10_000
        while (left.isNotEmpty()) {
            // Polls with whatever time is left; once the deadline has passed, poll returns null at
            // once and the error names the parts still missing.
            val l = from.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no $left")
            seen += l
            left.removeAll { l.contains(it) }
        }
        return seen
    }

    @After fun stop() { hu.close(); sched.shutdownNow() }

    @Test fun handshakeThenPlaceholderHeartbeatsAudioAndMetadataReachTheHeadUnit() {
        val s = connect(acceptAuth = true)
        await("auth ok", "<- VIDEO_ENCODER_INIT_DONE", "video heartbeat", "nal=[7, 8, 5]")
        // A non-null snapshot shows that a placeholder picture was made before any Android Auto
        // video.
        assertTrue(s.placeholderSnapshot() != null)
        assertTrue(core.isCarlifeStarted)
        assertEquals("ок", CarLifeState.auth)
        assertEquals("StandIn HU-1", CarLifeState.huName)
        // Playing status and metadata have to reach the head unit as MEDIA_INFO carrying the song
        // title.
        core.onMediaStatus(AaMediaStatus(AaMeta.STATE_PLAYING, "aa", 1, null, null, null))
        core.onMediaMetadata(AaMediaMetadata("Song", "Artist", "Album", null, null, 200, null))
        core.setUsbAudioEnabled(true)
        core.onAudioStart(6)
        core.onAudioData(6, ByteArray(4096), 0)
        await("<- MEDIA_INFO {source=\"\" song=\"Song\"", "audio start MEDIA")
        // The reason given to close comes back through the close callback.
        s.close("test")
        assertEquals("test", closed.poll(1, TimeUnit.SECONDS))
    }

    @Test fun turnIconSmallCoverAndVoiceStatusFollowTheSessionsSettings() {
        connect(acceptAuth = true, cfg = SessionConfig(micVrStatus = true, metaArt16k = true))
        await("auth ok", "<- MODULE_STATUS {cnt=7")
        core.onNavStatus(1)
        core.onNavTurn(AaNavTurn(AaMeta.T_RIGHT, "Main street", "left", null, null))
        core.onNavDistance(AaNavDistance(300, 20))
        // 300 by 300 random pixels compress poorly, so the 100-quality PNG is large and the cover
        // has to be shrunk to a JPEG under MetaImages.MAX_BYTES_16K.
        val noise = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
            val r = java.util.Random(1); for (y in 0 until 300) for (x in 0 until 300) setPixel(x, y, r.nextInt())
        }
        val png = java.io.ByteArrayOutputStream().also { noise.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        core.onMediaStatus(AaMediaStatus(AaMeta.STATE_PLAYING, "aa", 1, null, null, null))
        core.onMediaMetadata(AaMediaMetadata("Song", "Artist", "Album", png, null, 200, null))
        core.onMicOpen()
        val got = await("turnIconData=<", "albumArt=<", "<- MODULE_STATUS {cnt=1 moduleStatus={moduleID=4 statusID=1}}")
        // Reads the JPEG's byte count out of the albumArt line and checks it against the 16K
        // ceiling.
        assertTrue(Regex("albumArt=<(\\d+) Б JPEG>").find(got.joinToString())!!.groupValues[1].toInt() < MetaImages.MAX_BYTES_16K)
    }

    @Test fun refusedAuthenticationEndsTheSession() {
        connect(acceptAuth = false)
        assertEquals("ГУ не приняло подлинность", closed.poll(5, TimeUnit.SECONDS))
        assertTrue(!core.isCarlifeStarted)
    }

    @Test fun placeholderNeverFollowsAndroidAutosFirstIdr() {
        // The peer and the codec config are in place before connect, so Android Auto's IDR is at
        // hand when the session starts.
        core.peer = androidAuto
        core.onCodecConfig(H264.CONFIG)
        connect(acceptAuth = true)
        hu.await("video \\d{2} B nal=\\[7, 8, 5]")   // Android Auto's IDR, its config glued
        // For 2 s after that, no line may show a video packet of three or more digits of bytes,
        // such as a placeholder IDR.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            val l = hu.lines.poll(100, TimeUnit.MILLISECONDS) ?: continue
            // Nor, once Android Auto's video flows, a heartbeat: this head unit wants none while it idles.
            assertTrue(l, !Regex("video \\d{3,} B|video heartbeat").containsMatchIn(l))
        }
    }

    @Test fun headUnitsCeilingAndPhonesHeatCapTheTranscoderAndMazdaGetsShortVideoPackets() {
        // Transcoding is turned on before connect, so the session starts the transcoder and
        // NoCodec records it.
        core.transcodeEnabled = true
        // Reports a severe thermal status and no headroom figure.
        val hot = object : ThermalSource { override fun status() = ThermalThrottle.STATUS_SEVERE; override fun headroom() = Float.NaN }
        val s = connect(acceptAuth = true, channel = "20622111", thermal = hot)
        hu.await("<- VIDEO_ENCODER_INIT_DONE")
        await("BRIDGE видео: режим перекодирование", from = logs)
        val t = NoCodec.started!!
        // The transcoder's bitrate is capped at 1,500,000 for this head unit.
        assertEquals(1_500_000, t.currentBitrate)
        await("нагрев телефона HOT", from = logs)
        assertEquals(15, t.targetFps)
        // 40,000 bytes reach this head unit as packets of 15,000, 15,000 and 10,000 bytes,
        // together 40,000.
        s.sendVideo(ByteArray(40_000) { 0x5A })
        hu.await("video 15000 B", "video 15000 B", "video 10000 B")
    }

    @Test fun semidriveX9GetsMediaInfoTwice() {
        connect(acceptAuth = true, channel = "21580005")
        hu.await("auth ok", "<- VIDEO_ENCODER_INIT_DONE")
        await("BRIDGE CarLife START", from = logs)
        core.onMediaStatus(AaMediaStatus(AaMeta.STATE_PLAYING, "aa", 1, null, null, null))
        core.onMediaMetadata(AaMediaMetadata("Song", "Artist", "Album", null, null, 200, null))
        // A single metadata update reaches this head unit as two MEDIA_INFO messages.
        hu.await("<- MEDIA_INFO")
        hu.await("<- MEDIA_INFO")
    }
}
