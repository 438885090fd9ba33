/*
 * Tests the CarLife wire layer with messages built by Wire and Msgs. FrameParser must rebuild
 * whole frames from pieces cut at any point, and must throw ProtocolDesync on a bad outer header.
 * StreamTransport, fed through a pipe, then delivers nothing more and reports no close. readInners
 * must step over stray bytes after a heartbeat, and ProtocolHandshake must refuse bad versions and
 * keep the first one it accepted.
 */
package com.torravel.headswap

import com.torravel.headswap.link.StreamTransport
import com.torravel.headswap.link.TransportCaps
import com.torravel.headswap.link.readInners
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CarlifeProtocolTest {
    /**
     * An HU_PROTOCOL_VERSION 1.0 command inner, used throughout as a known payload.
     */
    private val hello = Wire.cmdInner(Msg.HU_PROTOCOL_VERSION, Msgs.protocolVersion(1, 0))

    @Test fun framesSplitAnywhereComeOutWhole() {
        // One whole frame on channel 1, followed by a 300-byte payload on channel 2 that
        // writeSequence returns as a list of pieces, joined here by reduce.
        val stream = Wire.writeWhole(1, hello)[0] + Wire.writeSequence(2, ByteArray(300) { 7 }).reduce { a, b -> a + b }
        val got = ArrayList<Pair<Int, ByteArray>>()
        val p = FrameParser()
        // The first 11 bytes do not hold a whole frame, so nothing is emitted and the parser keeps
        // them.
        p.feed(stream, 0, 11) { c, b -> got += c to b }
        assertEquals(0, got.size)
        p.feed(stream, 11, stream.size - 11) { c, b -> got += c to b }
        assertEquals(listOf(1, 2), got.map { it.first })
        assertArrayEquals(hello, got[0].second)
        assertEquals(Msg.HU_PROTOCOL_VERSION, Wire.u32(got[0].second, 4))
        // Both frames came out and no bytes are left held.
        assertEquals(0, p.pending())
    }

    @Test fun badOuterHeaderDesyncsAndTheStreamGoesQuiet() {
        val junk = byteArrayOf(-1, 0, 0, 1, 0, 0, 0, 4)
        // These eight bytes are refused outright as an outer header: feed throws ProtocolDesync.
        assertTrue(runCatching { FrameParser().feed(junk, 0, 8) { _, _ -> } }.exceptionOrNull() is ProtocolDesync)

        val pipe = PipedOutputStream()
        val t = StreamTransport(PipedInputStream(pipe, 4096), ByteArrayOutputStream(), TransportCaps.USB_AOA, "test")
        val got = LinkedBlockingQueue<Int>()
        val closed = LinkedBlockingQueue<String>()
        // The first callback gets each frame's channel and the third gets a close reason.
        t.start({ c, _ -> got.put(c) }, { _, _ -> }, { closed.put(it) })
        pipe.write(Wire.writeWhole(1, hello)[0]); pipe.flush()
        assertEquals(1, got.poll(5, TimeUnit.SECONDS))
        pipe.write(junk + Wire.writeWhole(1, hello)[0]); pipe.flush()
        // After the junk, even the valid frame behind it is not delivered, and closed stays empty:
        // the transport goes quiet without reporting a close.
        assertEquals(null, got.poll(300, TimeUnit.MILLISECONDS))
        assertEquals(null, closed.poll())
        t.close()
    }

    @Test fun heartbeatWithStrayTailIsReadAndTheTailSkipped() {
        val hb = ByteArray(8).also { it[4] = 0; it[5] = 2; it[7] = 2 } // len 0, type 0x20002
        val tail = byteArrayOf(9, 9, 9, 9)
        // The heartbeat comes back as one inner, the four stray bytes are skipped, and hello
        // follows as the second inner.
        val inners = readInners(1, java.io.BufferedInputStream(ByteArrayInputStream(hb + tail + hello)))
        assertEquals(2, inners.size)
        assertEquals(Msg.VIDEO_HEARTBEAT, Wire.u32(inners[0], 4))
        assertArrayEquals(hello, inners[1])
    }

    @Test fun handshakeRefusesBadVersionsAndKeepsTheFirstAccepted() {
        val h = ProtocolHandshake(screenOn = false) { DeviceInfo() }
        fun v(major: Int, minor: Int, cut: Boolean = false) =
            CmdMsg(Msg.HU_PROTOCOL_VERSION, 0, 0, Msgs.protocolVersion(major, minor), cut)
        // Version 0.1 is refused; 2.0 is refused when flagged cut, then accepted whole with three
        // commands in that order.
        assertNull(h.accept(v(0, 1)))
        assertNull(h.accept(v(2, 0, cut = true)))
        val r = h.accept(v(2, 0))!!
        assertEquals(listOf(Msg.PROTOCOL_VERSION_MATCH_STATUS, Msg.FOREGROUND, Msg.MD_INFO), r.commands.map { it.type })
        // The same version again gets an answer marked repeated, and a different version after
        // that is refused.
        assertTrue(h.accept(v(2, 0))!!.repeated)
        assertNull(h.accept(v(3, 0)))
    }
}
