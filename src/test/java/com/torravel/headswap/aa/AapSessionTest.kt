package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB
import com.torravel.headswap.stubs.AaServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AapSessionTest {
    private val standIn = AaServerStandIn()

    @After fun close() = standIn.close()

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    @Test fun sessionCarriesVideoMetaInputAndMicBothWays() {
        val nal = CopyOnWriteArrayList<Int>()
        val nav = CopyOnWriteArrayList<Int>()
        val sink = object : AaVideoSink, AaMetaSink {
            // annexB[4] is the NAL header after a four-byte start code, and masking with 0x1F
            // keeps the NAL type; for example 0x67 gives 7.
            override fun onCodecConfig(annexB: ByteArray) { nal.add(annexB[4].toInt() and 0x1F) }
            override fun onFrame(annexB: ByteArray, ptsUs: Long) { nal.add(annexB[4].toInt() and 0x1F) }
            override fun onNavStatus(status: Int) { nav.add(status) }
        }
        val closed = CountDownLatch(1)
        // onClosed writes clean, and the test reads it only after closed.await. The latch makes
        // that write visible to the test thread.
        var clean = false
        val s = AapSession(AaCreds.load(RuntimeEnvironment.getApplication(), "jvc").creds, sink, AapOptions(),
            onClosed = { _, c -> clean = c; closed.countDown() })
        s.start()
        until("frames") { nal.size >= 5 }
        assertEquals(listOf(7, 5, 1, 1, 1), nal.take(5))   // SPS(+PPS) config, IDR, P, P, P
        until("nav") { nav.isNotEmpty() }
        assertEquals(1, nav.first())
        s.sendTouch(0, 100, 200)
        until("touch") { standIn.events.any { it.startsWith("input touch action 0 [100,200]") } }
        s.sendKey(84)   // the voice key: Android Auto opens the microphone
        until("mic open") { standIn.events.any { it.startsWith("mic response") } }
        s.sendMicPcm(ByteArray(4096 * 3), 0)
        until("mic") { standIn.micBytes.get() == 4096 * 3 }
        s.requestKeyFrame()
        // A second IDR, type 5, shows that the key-frame request reached the server.
        until("second IDR") { nal.count { it == 5 } == 2 }
        s.requestStop("test")
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        assertTrue(clean)
    }

    @Test fun standInVideoReachesTheHeadUnitThroughTheBridge() {
        val b = Bridge().start()
        // The bridge core is the session's sink, and the session is set as the core's peer, so
        // video flows from the session into the bridge and on to FakeLink.
        val s = AapSession(AaCreds.load(RuntimeEnvironment.getApplication(), "jvc").creds, b.core)
        b.core.peer = s
        s.start()
        until("bridge video") { b.link.video.size >= 4 }
        assertEquals(listOf(7, 8, 5), AnnexB.nalTypes(b.link.video.first()))  // config glued on the IDR
        s.requestStop("test")
    }
}
