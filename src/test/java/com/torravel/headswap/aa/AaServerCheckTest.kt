package com.torravel.headswap.aa

import com.torravel.headswap.stubs.AaServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AaServerCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * start must return null. The callback's result is passed through a one-slot queue and awaited
     * for up to 10 s.
     */
    private fun check(): ProbeResult {
        val q = ArrayBlockingQueue<ProbeResult>(1)
        assertNull(AaServerCheck.start(app) { r, _ -> q.add(r) })
        return q.poll(10, TimeUnit.SECONDS)!!
    }

    @Test fun serverIsUpWhileTheStandInRunsAndDownAfter() {
        AaServerStandIn().use { assertEquals(ProbeResult.ALIVE, check()) }
        assertEquals(ProbeResult.REFUSED, check())
    }

    @Test fun silentServerIsHungAndCountsAsAVersionHang() {
        // A loopback socket with backlog 1 is never accepted or answered. The probe connects, gets
        // no reply, and times out after 300 ms.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val hangs = AaState.serverFailures.versionHangs
            val r = AapServerProbe(AapOptions(port = silent.localPort), timeoutMs = 300).probeOnce()
            assertEquals(ProbeResult.HUNG, r)
            assertEquals(hangs + 1, AaState.serverFailures.versionHangs)
        }
    }

    @Test fun homeScreenAutoCheckRunsOnceAndRemembersTheServerIsUp() {
        AaServerStandIn().use {
            // forgetAuto clears the remembered outcome and wantAuto arms one run. autoTick starts
            // that run, and autoBusy is polled until it finishes.
            AaServerCheck.forgetAuto()
            AaServerCheck.wantAuto()
            AaServerCheck.autoTick(app)
            val end = System.currentTimeMillis() + 10_000
            while (AaServerCheck.autoBusy && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(true, AaServerCheck.autoServerRunning)
            AaServerCheck.autoTick(app)                  // not wanted again: no second run
            assertEquals(false, AaServerCheck.autoBusy)
        }
    }
}
