/*
 * Covers the microphone path toward the car. The first test drives AaMicUplink step by step, with
 * a send callback that only records timestamps, to show its flow-control window. The second
 * replaces Robolectric's AudioRecord source with one whose first read fails, and checks that
 * PhoneMicCapture records again when it is started again.
 */
package com.torravel.headswap.aa

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AaMicUplinkTest {
    @Test fun windowHoldsChunksUntilAckedAndOverflowDrops() {
        val sent = ArrayList<Long>()
        // maxPending counts 4096-byte chunks. The send callback keeps each sent chunk's timestamp
        // and nothing else.
        val up = AaMicUplink({ _, ts, _ -> sent.add(ts) }, maxPending = 2)
        up.open(7, 1)
        assertEquals(AaMicUplink.Feed.OK, up.feed(ByteArray(8192), 1_000))
        assertTrue(sent.isEmpty())                 // nothing before activate
        up.activate()
        assertEquals(listOf(1_000L), sent)         // window of one
        assertFalse(up.ack(8, 1))                  // another session's ack
        assertTrue(up.ack(7, 1))
        // The 8192-byte feed at 1 000 was split into two chunks. The second chunk's timestamp is 1
        // 000 plus 128 000, because 4096 bytes in 128 ms is 32 000 bytes per second, with
        // timestamps in microseconds.
        assertEquals(listOf(1_000L, 129_000L), sent) // 4096 B = 128 ms later
        assertEquals(AaMicUplink.Feed.OK, up.feed(ByteArray(4096 * 2), 0))
        // The chunk sent after the ack is still unacked, so the window is full. The two new chunks
        // fill maxPending, and a third chunk is refused with OVERFLOW.
        assertEquals(AaMicUplink.Feed.OVERFLOW, up.feed(ByteArray(4096), 0))
    }

    @Test fun phoneMicThatTheSystemTookRecordsAgainOnTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val taken = AtomicBoolean(true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                // The first read fails as when another app takes the microphone.
                return if (taken.getAndSet(false)) -3 else sizeInBytes
            }
        })
        val mic = PhoneMicCapture(app)
        val bytes = AtomicInteger()
        // This first start succeeds, but its capture hits the failing read right away.
        assertTrue(mic.start { })
        val end = System.currentTimeMillis() + 3_000
        // start is called again on every pass. The loop ends only when the callback of a later
        // start has counted bytes, which shows that capture resumes after the failed read.
        while (bytes.get() == 0) {
            check(System.currentTimeMillis() < end) { "the phone's microphone gave nothing after its failed read" }
            mic.start { bytes.addAndGet(it.size) }
            Thread.sleep(50)
        }
        mic.stop()
    }
}
