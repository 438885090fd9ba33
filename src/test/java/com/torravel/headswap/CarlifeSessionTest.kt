package com.torravel.headswap

import com.torravel.headswap.aa.AaBridgeCore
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

    private fun connect(acceptAuth: Boolean): CarlifeSession {
        val l = Tcp6Listener(InetAddress.getLoopbackAddress(), ports = (1..6).associateWith { 0 }, dataPort = null).open()
        hu = HeadUnitStandIn(ports = (1..6).associateWith { l.boundPort(it) }, acceptAuth = acceptAuth).start()
        return CarlifeSession(l.await(5000, "test"), core, SessionConfig(), { DeviceInfo(model = "P") }, sched,
            { _, _ -> }, { closed.put(it) }).apply { start() }
    }

    private fun await(line: String) {
        while (true) if (hu.lines.poll(5, TimeUnit.SECONDS)?.startsWith(line) ?: error("no '$line'")) return
    }

    @After fun stop() { hu.close(); sched.shutdownNow() }

    @Test fun handshakeStartsVideoAndHeartbeatsKeepTheIdleLinkUp() {
        val s = connect(acceptAuth = true)
        await("auth ok")
        await("<- VIDEO_ENCODER_INIT_DONE")
        await("video heartbeat")
        assertTrue(core.isCarlifeStarted)
        assertEquals("ок", CarLifeState.auth)
        assertEquals("StandIn HU-1", CarLifeState.huName)
        s.close("test")
        assertEquals("test", closed.poll(1, TimeUnit.SECONDS))
    }

    @Test fun refusedAuthenticationEndsTheSession() {
        connect(acceptAuth = false)
        assertEquals("ГУ не приняло подлинность", closed.poll(5, TimeUnit.SECONDS))
        assertTrue(!core.isCarlifeStarted)
    }
}
