/*
 * Runs the probe and the shadow navigation listener against AaServerStandIn. The probe reports
 * only through the log, so a helper polls Robolectric's captured log for its verdict. The
 * navigation test passes a sink through the shared DesktopNavHints.target and clears it again when
 * done.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.stubs.AaServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AaProbeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls ShadowLog every 50 ms for up to 10 s and returns the first message that starts with
     * prefix. Returns null on timeout, so the caller's !! fails the test.
     */
    private fun line(prefix: String): String? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLog.getLogs().firstOrNull { it.msg.startsWith(prefix) }?.let { return it.msg }
            Thread.sleep(50)
        }
        return null
    }

    @Test fun probeCountsTheStandInsFramesAndLogsItsVerdict() {
        AaServerStandIn(byeAfterMs = 300).use {
            AaProbe.run(app)
            val verdict = line("AAPROBE ИТОГ")!!
            assertTrue(verdict, verdict.startsWith("AAPROBE ИТОГ: OK, видео идёт"))
            assertTrue(verdict, verdict.contains("кадров=4"))
        }
    }

    @Test fun shadowNavigationHandsNavStatusToTheDesktopTarget() {
        val got = LinkedBlockingQueue<Int>()
        DesktopNavHints.target = object : AaMetaSink { override fun onNavStatus(status: Int) { got.add(status) } }
        AaServerStandIn().use {
            AaShadowNav.start(app)
            try {
                assertEquals(1, got.poll(10, TimeUnit.SECONDS))
            } finally {
                // The listener is stopped and awaited before target is cleared, so a late status
                // cannot reach a sink that no longer belongs to this test.
                AaShadowNav.stop()
                AaShadowNav.awaitStopped()
                DesktopNavHints.target = null
            }
        }
    }
}
