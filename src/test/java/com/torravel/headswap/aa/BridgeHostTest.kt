/*
 * Checks that BridgeHost keeps the connector running through a short USB loss and stops it once
 * the grace period ends. Connector counts lifecycle calls and completes stop at once. A real
 * single-thread scheduler fires the 100 ms grace timer, so the test waits on awaitTornDown instead
 * of faking time.
 */
package com.torravel.headswap.aa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors

class BridgeHostTest {
    private class Connector : AaLifecycle {
        var starts = 0
        var stops = 0
        override fun start() { starts++ }
        override fun stop(onDone: () -> Unit) { stops++; onDone() }
    }

    @Test fun androidAutoStaysWarmThroughAShortUsbLossAndEndsAfterTheGrace() {
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val aa = Connector()
        val host = BridgeHost(AaBridgeCore({ _, _ -> }), aa, scheduler, { _, _ -> }, graceMs = 100)
        assertTrue(host.onUsbSessionStarted())
        host.onUsbSessionClosed(immediate = false)
        assertTrue(host.isInGrace)
        // A reconnect inside the grace period reuses the running connector, so starts stays at 1.
        assertTrue(host.onUsbSessionStarted())
        host.onUsbSessionClosed(immediate = false)
        assertTrue(host.awaitTornDown(2_000))
        assertEquals(1 to 1, aa.starts to aa.stops)
        // Once the host has been torn down, onUsbSessionStarted returns false.
        assertFalse(host.onUsbSessionStarted())
        scheduler.shutdown()
    }
}
