package com.torravel.headswap.aa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AaMicUplinkTest {
    @Test fun windowHoldsChunksUntilAckedAndOverflowDrops() {
        val sent = ArrayList<Long>()
        val up = AaMicUplink({ _, ts, _ -> sent.add(ts) }, maxPending = 2)
        up.open(7, 1)
        assertEquals(AaMicUplink.Feed.OK, up.feed(ByteArray(8192), 1_000))
        assertTrue(sent.isEmpty())                 // nothing before activate
        up.activate()
        assertEquals(listOf(1_000L), sent)         // window of one
        assertFalse(up.ack(8, 1))                  // another session's ack
        assertTrue(up.ack(7, 1))
        assertEquals(listOf(1_000L, 129_000L), sent) // 4096 B = 128 ms later
        assertEquals(AaMicUplink.Feed.OK, up.feed(ByteArray(4096 * 2), 0))
        assertEquals(AaMicUplink.Feed.OVERFLOW, up.feed(ByteArray(4096), 0))
    }
}
