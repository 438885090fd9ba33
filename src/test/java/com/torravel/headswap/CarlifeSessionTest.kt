package com.torravel.headswap

import android.graphics.Bitmap
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaMediaMetadata
import com.torravel.headswap.aa.AaMediaStatus
import com.torravel.headswap.aa.AaMeta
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
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CarlifeSessionTest {
    private val sched = Executors.newSingleThreadScheduledExecutor()
    private val closed = LinkedBlockingQueue<String>()
    private val core = AaBridgeCore({ _, _ -> })
    private lateinit var hu: HeadUnitStandIn

    private fun connect(acceptAuth: Boolean, cfg: SessionConfig = SessionConfig()): CarlifeSession {
        val l = Tcp6Listener(InetAddress.getLoopbackAddress(), ports = (1..6).associateWith { 0 }, dataPort = null).open()
        hu = HeadUnitStandIn(ports = (1..6).associateWith { l.boundPort(it) }, acceptAuth = acceptAuth).start()
        return CarlifeSession(l.await(5000, "test"), core, cfg, { DeviceInfo(model = "P") }, sched,
            { _, _ -> }, { closed.put(it) }).apply { start() }
    }

    /** Waits (10 s at most) until the head unit printed a line containing each of [parts], in any order; the lines it read. */
    private fun await(vararg parts: String): List<String> {
        val left = parts.toMutableSet()
        val seen = ArrayList<String>()
        val end = System.currentTimeMillis() + 10_000
        while (left.isNotEmpty()) {
            val l = hu.lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no $left")
            seen += l
            left.removeAll { l.contains(it) }
        }
        return seen
    }

    @After fun stop() { hu.close(); sched.shutdownNow() }

    @Test fun handshakeThenPlaceholderHeartbeatsAudioAndMetadataReachTheHeadUnit() {
        val s = connect(acceptAuth = true)
        await("auth ok", "<- VIDEO_ENCODER_INIT_DONE", "video heartbeat", "nal=[7, 8, 5]")
        assertTrue(s.placeholderSnapshot() != null)
        assertTrue(core.isCarlifeStarted)
        assertEquals("ок", CarLifeState.auth)
        assertEquals("StandIn HU-1", CarLifeState.huName)
        core.onMediaStatus(AaMediaStatus(AaMeta.STATE_PLAYING, "aa", 1, null, null, null))
        core.onMediaMetadata(AaMediaMetadata("Song", "Artist", "Album", null, null, 200, null))
        core.setUsbAudioEnabled(true)
        core.onAudioStart(6)
        core.onAudioData(6, ByteArray(4096), 0)
        await("<- MEDIA_INFO {source=\"\" song=\"Song\"", "audio start MEDIA")
        s.close("test")
        assertEquals("test", closed.poll(1, TimeUnit.SECONDS))
    }

    @Test fun turnIconSmallCoverAndVoiceStatusFollowTheSessionsSettings() {
        connect(acceptAuth = true, SessionConfig(micVrStatus = true, metaArt16k = true))
        await("auth ok", "<- MODULE_STATUS {cnt=7")
        core.onNavStatus(1)
        core.onNavTurn(AaNavTurn(AaMeta.T_RIGHT, "Main street", "left", null, null))
        core.onNavDistance(AaNavDistance(300, 20))
        val noise = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
            val r = java.util.Random(1); for (y in 0 until 300) for (x in 0 until 300) setPixel(x, y, r.nextInt())
        }
        val png = java.io.ByteArrayOutputStream().also { noise.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        core.onMediaStatus(AaMediaStatus(AaMeta.STATE_PLAYING, "aa", 1, null, null, null))
        core.onMediaMetadata(AaMediaMetadata("Song", "Artist", "Album", png, null, 200, null))
        core.onMicOpen()
        val got = await("turnIconData=<", "albumArt=<", "<- MODULE_STATUS {cnt=1 moduleStatus={moduleID=4 statusID=1}}")
        assertTrue(Regex("albumArt=<(\\d+) Б JPEG>").find(got.joinToString())!!.groupValues[1].toInt() < MetaImages.MAX_BYTES_16K)
    }

    @Test fun refusedAuthenticationEndsTheSession() {
        connect(acceptAuth = false)
        assertEquals("ГУ не приняло подлинность", closed.poll(5, TimeUnit.SECONDS))
        assertTrue(!core.isCarlifeStarted)
    }
}
