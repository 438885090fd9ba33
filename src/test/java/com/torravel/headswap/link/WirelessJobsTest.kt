/*
 * Checks the wireless jobs that need no Android runtime, on loopback sockets, piped streams and
 * pure functions. Covered are the setup screen logic, the hotspot beacon and its probe answer, and
 * Bluetooth frame parsing with the Wi-Fi Direct target. Also covered are the box handshake,
 * NetProbe's listener and the auto-start, rejoin and subnet rules. Before each test WLog gets a
 * clock fixed at 0 and a sink that drops lines; the NetProbe test swaps in a collecting sink. The
 * ask helper is the probe client for both probe tests.
 */
package com.torravel.headswap.link

import com.torravel.headswap.PbWriter
import com.torravel.headswap.link.box.BoxHandshake
import com.torravel.headswap.link.bt.BtFrameParser
import com.torravel.headswap.link.bt.BtMsg
import com.torravel.headswap.link.bt.P2pPolicy
import com.torravel.headswap.link.bt.P2pTarget
import com.torravel.headswap.link.car.WlKind
import com.torravel.headswap.link.car.WlMain
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlPolicy
import com.torravel.headswap.link.car.WlScreenLogic
import com.torravel.headswap.link.car.WlStage
import com.torravel.headswap.link.car.WlStep
import com.torravel.headswap.link.car.WlStepState
import com.torravel.headswap.link.car.WlTitle
import com.torravel.headswap.link.diag.NetProbe
import com.torravel.headswap.link.diag.WLog
import com.torravel.headswap.link.wifi.BeaconCodec
import com.torravel.headswap.link.wifi.HotspotBeacon
import com.torravel.headswap.link.wifi.HotspotDetect
import com.torravel.headswap.link.wifi.LanIface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.DataInputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/** Jobs W1, W3 to W6 on loopback and piped streams; W2 (car auto-start) runs in WirelessAutoTest. */
class WirelessJobsTest {
    private val loop: InetAddress = InetAddress.getByName("127.0.0.1")

    /**
     * Runs before each test so log lines go nowhere and carry a fixed time.
     */
    @Before fun quietLog() {
        WLog.clock = { 0L }
        WLog.sink = {}
    }

    @Test fun wizardFollowsModeDeviceAndStage() {
        // With mode NONE the screen is the CHOOSE kind whatever the flags.
        assertEquals(WlKind.CHOOSE, WlScreenLogic.screen(WlMode.NONE, false, WlStage.OFF, true, true, true, true).kind)
        // P2P with every flag false asks the user to pick the car.
        assertEquals(WlMain.PICK_CAR, WlScreenLogic.screen(WlMode.P2P, false, WlStage.OFF, false, false, false, false).main)
        // P2P while waiting shows the Bluetooth step done, Wi-Fi Direct active and the car step
        // waiting, and offers stop.
        val joining = WlScreenLogic.screen(WlMode.P2P, false, WlStage.WAIT, true, false, true, false)
        assertEquals(listOf(WlStep.BT_CAR to WlStepState.DONE, WlStep.WIFI_DIRECT to WlStepState.ACTIVE,
            WlStep.CAR_LIVE to WlStepState.WAIT), joining.steps)
        assertTrue(joining.stop)
        // CAR_WIFI with only the first flag set asks to save a network.
        assertEquals(WlMain.SAVE_NET, WlScreenLogic.screen(WlMode.CAR_WIFI, false, WlStage.OFF, true, false, false, false).main)
        // HOTSPOT waiting with no flags set titles the screen as hotspot off.
        assertEquals(WlTitle.HOTSPOT_OFF, WlScreenLogic.screen(WlMode.HOTSPOT, false, WlStage.WAIT, false, false, false, false).title)
        assertEquals(WlMain.FLASH_BOX, WlScreenLogic.screen(WlMode.BOX, false, WlStage.OFF, false, false, false, false).main)
        // For BOX with all flags false, flashed = true moves the main action from FLASH_BOX to
        // PICK_BOX, and the first flag alone moves it to CONNECT_BOX.
        assertEquals(WlMain.PICK_BOX, WlScreenLogic.screen(WlMode.BOX, false, WlStage.OFF, false, false, false, false, flashed = true).main)
        assertEquals(WlMain.CONNECT_BOX, WlScreenLogic.screen(WlMode.BOX, false, WlStage.OFF, true, false, false, false).main)
        // BOX with the second argument true and stage UP goes back to the CHOOSE kind.
        assertEquals(WlKind.CHOOSE, WlScreenLogic.screen(WlMode.BOX, true, WlStage.UP, true, false, false, false).kind)
    }

    @Test fun hotspotBeaconAnswersAProbeAndBeaconsTheSubnet() {
        // beaconRx stands for a device on the hotspot; its 5 s timeout bounds the wait for a
        // beacon.
        val beaconRx = DatagramSocket(0, loop).apply { soTimeout = 5_000 }
        // A /30 around 127.0.0.2: its only other host is 127.0.0.1, where the sweep reaches beaconRx.
        val lan = LanIface("ap0", InetAddress.getByName("127.0.0.2") as Inet4Address, 30,
            InetAddress.getByName("127.0.0.3") as Inet4Address)
        // probePort 0 lets the system choose the port; probePortBound stays negative until that
        // socket is bound, so the test polls it before asking.
        val beacon = HotspotBeacon(ifaces = { listOf(lan) }, beaconPort = beaconRx.localPort, probePort = 0, clock = { 0L })
        beacon.start()
        try {
            val pkt = DatagramPacket(ByteArray(64), 64)
            beaconRx.receive(pkt)
            // The beacon payload must be exactly this text.
            assertEquals("CarlifeHost", String(pkt.data, 0, pkt.length))
            while (beacon.probePortBound < 0) Thread.sleep(10)
            assertEquals(String(BeaconCodec.READY), ask(beacon.probePortBound))
        } finally {
            // Runs even when an assertion fails, so the beacon is stopped and the receiver closed.
            beacon.stop("test")
            beaconRx.close()
        }
    }

    @Test fun btParserFindsTargetInfoAcrossChunksAfterNoise() {
        // Field 1 holds one name and field 4 three comma-separated values: a name, a passphrase
        // and a frequency.
        val body = PbWriter().string(1, "DIRECT-car").string(4, "DIRECT-ab-car,secret99,2437").toByteArray()
        // Three noise bytes, then a target-info frame and an IP-request frame with no body.
        val stream = byteArrayOf(1, 2, 3) + BtMsg.frame(BtMsg.HU_TARGET_INFO, body) + BtMsg.frame(BtMsg.HU_IP_REQUEST)
        val parser = BtFrameParser()
        // The first 10 bytes hold the noise and only part of the first frame, so nothing is
        // returned yet; the next feed completes both frames, which shows the partial bytes are
        // kept.
        assertTrue(parser.feed(stream.copyOf(10)).isEmpty())
        val frames = parser.feed(stream.copyOfRange(10, stream.size))
        assertEquals(listOf(BtMsg.HU_TARGET_INFO, BtMsg.HU_IP_REQUEST), frames.map { it.type })
        // skipped counts exactly the three noise bytes.
        assertEquals(3L, parser.skipped)
        val target = P2pTarget.parse(frames[0].body)!!
        // The SSID and 2437 MHz come from the field 4 value, not from field 1.
        assertEquals("DIRECT-ab-car", target.ssid)
        assertEquals(2437, target.freqMhz)
        assertTrue(target.canJoinBySsid)
    }

    @Test fun boxHandshakeGetsAddressAndCredentials() {
        // Two pipes: the phone writes phoneOut and the box thread reads toBox; the box writes
        // boxOut and the phone reads toPhone.
        val toBox = PipedInputStream(); val phoneOut = PipedOutputStream(toBox)
        val toPhone = PipedInputStream(); val boxOut = PipedOutputStream(toPhone)
        val seen = ArrayList<Int>()
        // The box thread records each frame type, answers the start and info requests, and stops
        // at end of stream or on STATUS6.
        val box = thread {
            val din = DataInputStream(toBox)
            while (true) {
                val (t, _) = BoxHandshake.readFrame(din) ?: break
                seen += t
                when (t) {
                    // Start response: address in field 1 and port 5288 in field 2.
                    BoxHandshake.T_START_REQUEST -> boxOut.write(BoxHandshake.frame(BoxHandshake.T_START_RESPONSE,
                        PbWriter().string(1, "127.0.0.1").int32(2, 5288).toByteArray()))
                    // Info response: a name, a passphrase and 3 in field 4, with field 3 left out.
                    BoxHandshake.T_INFO_REQUEST -> boxOut.write(BoxHandshake.frame(BoxHandshake.T_INFO_RESPONSE,
                        PbWriter().string(1, "BoxNet").string(2, "pass1234").int32(4, 3).toByteArray()))
                    BoxHandshake.T_STATUS6 -> break
                }
                // Flushes after every frame, including frames it does not answer.
                boxOut.flush()
            }
        }
        // run blocks on the piped streams until the handshake is over, then returns the box's
        // address and credentials.
        val out = BoxHandshake.run(toPhone, phoneOut, "id42")
        // The join is bounded at 5 s so a stuck box thread cannot hang the test.
        box.join(5_000)
        assertEquals(BoxHandshake.Wifi("127.0.0.1", 5288), out.wifi)
        // Field 3, never sent, comes back as an empty string in Creds.
        assertEquals(BoxHandshake.Creds("BoxNet", "pass1234", "", 3), out.creds)
        // The phone must send start request, info request, STATUS7 and STATUS6, in that order and
        // nothing else.
        assertEquals(listOf(BoxHandshake.T_START_REQUEST, BoxHandshake.T_INFO_REQUEST, BoxHandshake.T_STATUS7,
            BoxHandshake.T_STATUS6), seen)
    }

    @Test fun netProbeRepliesReadyToAUnicastProbe() {
        // Only the listener runs: the beacon half of NetProbe.run sends to every interface's broadcast.
        val listen = NetProbe::class.java.getDeclaredMethod("listen", Int::class.javaPrimitiveType).apply { isAccessible = true }
        val lines = ArrayList<String>()
        WLog.sink = { synchronized(lines) { lines += it } }
        // The listener runs on its own thread while this thread sends probes to it.
        val listener = thread { listen.invoke(NetProbe, 2) }
        var reply: String? = null
        // Up to 15 probes with a 100 ms timeout each; a null reply tries again and the first text
        // ends the loop.
        for (i in 0 until 15) { reply = ask(NetProbe.REPLY_PORT, 100) ?: continue; break }
        // The listener must end on its own: it is joined for at most 5 s, must have logged its
        // listen-done line and must no longer be alive.
        listener.join(5_000)
        assertEquals(String(BeaconCodec.READY), reply)
        assertTrue(synchronized(lines) { lines.any { it.startsWith("WL udp listen-done rx=") } })
        assertFalse(listener.isAlive)
    }

    @Test fun autoStartRejoinAndSubnetRules() {
        // With the car set and the app neither working nor muted, P2P runs the car check and BOX
        // does not.
        assertTrue(WlPolicy.carOpenCheck(WlMode.P2P, carSet = true, working = false, muted = false))
        assertFalse(WlPolicy.carOpenCheck(WlMode.BOX, carSet = true, working = false, muted = false))
        assertTrue(WlPolicy.boxOpenStart(WlMode.BOX, boxSet = true, working = false, muted = false))
        // A box start is refused while a session is working.
        assertFalse(WlPolicy.boxOpenStart(WlMode.BOX, boxSet = true, working = true, muted = false))
        // Switching from BOX to P2P forgets the stored device; P2P to HOTSPOT does not.
        assertTrue(WlPolicy.forgetOnSwitch(WlMode.BOX, WlMode.P2P))
        assertFalse(WlPolicy.forgetOnSwitch(WlMode.P2P, WlMode.HOTSPOT))
        assertTrue(WlPolicy.useCarWifi(WlMode.NONE))
        assertFalse(WlPolicy.useCarWifi(WlMode.HOTSPOT))
        // P2P needs Bluetooth while waiting but not when off.
        assertTrue(WlScreenLogic.needsBt(WlMode.P2P, true, WlStage.WAIT))
        assertFalse(WlScreenLogic.needsBt(WlMode.P2P, true, WlStage.OFF))
        // Delays for attempts 0, 1 and 59 are 2 s, 5 s and 10 s; at 60 there is no further rejoin.
        assertEquals(listOf(2_000L, 5_000L, 10_000L, null), listOf(0, 1, 59, 60).map { P2pPolicy.rejoinDelayMs(it) })
        assertFalse(P2pPolicy.rejoinDropBt(3))
        // Bluetooth is dropped from the rejoin at 4 but not at 3.
        assertTrue(P2pPolicy.rejoinDropBt(4))
        val lan = LanIface("swlan0", InetAddress.getByName("192.168.43.1") as Inet4Address, 24,
            InetAddress.getByName("192.168.43.255") as Inet4Address)
        assertTrue(lan.contains(InetAddress.getByName("192.168.43.77")))
        assertFalse(lan.contains(InetAddress.getByName("192.168.44.77")))
        // 253 hosts: one fewer than the 254 host addresses a /24 holds.
        assertEquals(253, lan.hosts().size)
        // swlan0 passes the name filter and rmnet_data0 does not.
        assertTrue(LanIface.eligibleName("swlan0"))
        assertFalse(LanIface.eligibleName("rmnet_data0"))
        // An interface counts as the AP only when it is not in the given set.
        assertTrue(HotspotDetect.apIface("wlan1", setOf("wlan0")))
        assertFalse(HotspotDetect.apIface("wlan0", setOf("wlan0")))
    }

    /** Sends a probe to 127.0.0.1:[port]; the reply's text, or null on a timeout. */
    private fun ask(port: Int, timeoutMs: Int = 3_000): String? = DatagramSocket(0, loop).use { s ->
        s.soTimeout = timeoutMs
        // The probe text both probe tests send.
        val probe = "hello carlifehost".toByteArray()
        s.send(DatagramPacket(probe, probe.size, loop, port))
        val pkt = DatagramPacket(ByteArray(256), 256)
        // A timeout makes ask return null; use closes the socket either way.
        try { s.receive(pkt) } catch (_: SocketTimeoutException) { return null }
        String(pkt.data, 0, pkt.length)
    }
}
