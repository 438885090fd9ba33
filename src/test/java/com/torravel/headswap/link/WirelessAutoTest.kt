/*
 * Exercises the bridge's wireless start paths under Robolectric. ACL broadcasts from the stored
 * car start and stop BridgeService, and the waiting service answers UDP probes on loopback. Car
 * Wi-Fi mode joins a saved network through a ConnectivityManager callback, box mode runs its
 * Bluetooth handshake over a shadow RFCOMM socket, and the Bluetooth probe follows a head unit's
 * Wi-Fi Direct invitation. The tests share process-wide state such as CarLifeState, the mode
 * preference and WLog.sink, so most set the mode and sink they need first. Waits poll every 20 ms
 * for up to 10 s.
 */
package com.torravel.headswap.link

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import com.torravel.headswap.link.bt.CarlifeBtProbe
import com.torravel.headswap.link.car.AclCmd
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.CarWifi
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.link.car.WlStage
import com.torravel.headswap.link.diag.WLog
import com.torravel.headswap.link.wifi.BeaconCodec
import com.torravel.headswap.stubs.BoxStandIn
import com.torravel.headswap.stubs.HeadUnitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

/** Job W2 and the bridge's wireless wait: the car's Bluetooth ACL starts it, the beacon answers meanwhile. */
@RunWith(RobolectricTestRunner::class)
class WirelessAutoTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an ACL intent for the device with the given MAC, carrying it as EXTRA_DEVICE as the
     * system broadcast does, and delivers it to every receiver the package manager resolves for
     * that action in this package.
     */
    private fun acl(action: String, mac: String) {
        val dev = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(mac)
        val intent = Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
        // Robolectric leaves out manifest receivers that start disabled, so the one the package
        // manager resolves is run by hand.
        val found = app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
        // Each receiver is created fresh through its no-argument constructor and gets the intent
        // directly.
        for (r in found) (Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(app, intent)
    }

    @Test fun aclOfTheStoredCarStartsTheBridgeOnWifi() {
        WLog.sink = {}
        // The mode, the stored car and the enabled trigger are all in place before any ACL
        // arrives.
        WlModePrefs(app).set(WlMode.CAR_WIFI)
        // The profile is saved with a lower-case MAC while the broadcasts below use upper case, so
        // the match must not depend on letter case.
        CarProfile(app).save("aa:bb:cc:dd:ee:01", "Car", 7)
        CarProfile.enableTrigger(app, true)
        assertTrue(CarProfile.triggerEnabled(app))

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:02")
        // A connect from a device other than the stored car starts no service.
        assertNull(shadowOf(app).nextStartedService)

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:01")
        // The stored car's connect must start BridgeService with the wireless auto action.
        val started = shadowOf(app).nextStartedService
        assertEquals(BridgeService::class.java.name, started.component?.className)
        assertEquals(BridgeService.ACTION_WIFI_B_AUTO, started.action)

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:01")
        // That car's disconnect then starts the service again with the auto-off action.
        assertEquals(BridgeService.ACTION_WIFI_B_AUTO_OFF, shadowOf(app).nextStartedService.action)
    }

    @Test fun waitingForTheCarAnswersProbesUntilAutoOff() {
        // Starting with ACTION_WIFI_B_AUTO puts the stage in WAIT before startCommand returns.
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
            .create().startCommand(0, 1)
        assertEquals(WlStage.WAIT, CarLifeState.wlStage)
        // Auto-off before the tcp6 listener is up would leave it waiting for the next test's head unit.
        val end = System.currentTimeMillis() + 10_000
        // check throws once 10 s pass without the car network text reaching the waiting value
        // asserted here.
        while (CarLifeState.carNet != "жду ГУ") { check(System.currentTimeMillis() < end); Thread.sleep(20) }
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { s ->
            s.soTimeout = 200
            // A probe is sent from an ephemeral loopback socket to the beacon's probe port.
            val probe = "carlifehost".toByteArray()
            val reply = DatagramPacket(ByteArray(256), 256)
            var answered = false
            // Up to 25 sends with a 200 ms receive timeout each give the listener about 5 s; a
            // timeout counts as no answer and the probe is sent again.
            for (i in 0 until 25) {
                s.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), BeaconCodec.PROBE_PORT))
                answered = try { s.receive(reply); true } catch (_: SocketTimeoutException) { false }
                if (answered) break
            }
            assertTrue(answered)
            // The reply must be exactly BeaconCodec.READY.
            assertEquals(String(BeaconCodec.READY), String(reply.data, 0, reply.length))
        }
        // A second start command with the auto-off action moves the stage to OFF by the time it
        // returns.
        svc.withIntent(Intent(BridgeService.ACTION_WIFI_B_AUTO_OFF)).startCommand(0, 2)
        assertEquals(WlStage.OFF, CarLifeState.wlStage)
        svc.destroy()
    }

    @Test fun carWifiModeJoinsTheSavedNetworkWhileWaiting() {
        WLog.sink = {}
        WlModePrefs(app).set(WlMode.CAR_WIFI)
        // A car network is saved before the service starts in CAR_WIFI mode.
        CarWifi(app).save("HeadUnit", "carlife88")
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO)).create().startCommand(0, 1)
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Android's answer to the join: the network, with its interface and address.
        val cb = cm.networkCallbacks.single()
        val net = ShadowNetwork.newInstance(7)
        cb.onAvailable(net)
        cb.onLinkPropertiesChanged(net, LinkProperties().apply { interfaceName = "wlan0"; addLinkAddress(LinkAddress("192.168.43.2/24")) })
        // Idling the main looper lets anything the callbacks queued there run before CarWifi is
        // read.
        ShadowLooper.idleMainLooper()
        assertTrue(CarWifi(app).proven)
        assertEquals("192.168.43.2", CarWifi(app).lanAddr)
        val end = System.currentTimeMillis() + 10_000
        while (CarLifeState.carNet != "жду ГУ") { check(System.currentTimeMillis() < end); Thread.sleep(20) }
        svc.withIntent(Intent(BridgeService.ACTION_WIFI_B_AUTO_OFF)).startCommand(0, 2)
        // Auto-off must leave no registered network callbacks.
        assertTrue(cm.networkCallbacks.isEmpty())
        svc.destroy()
    }

    /** The box bonded and picked; Robolectric hands out one RFCOMM socket, the box stand-in on its other end when on. */
    private fun box(on: Boolean): BoxStandIn? {
        // Silences the log, grants BLUETOOTH_CONNECT and sets BOX mode, then bonds one device and
        // saves it as the car profile under its own MAC.
        WLog.sink = {}
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        WlModePrefs(app).set(WlMode.BOX)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val dev = adapter.getRemoteDevice("02:00:00:B0:C5:01")
        shadowOf(adapter).setBondedDevices(setOf(dev))
        CarProfile(app).save(dev.address, "Box", 1)
        // The UUID is random; the socket is the one Robolectric returns for this device.
        val sock = dev.createRfcommSocketToServiceRecord(UUID.randomUUID())
        if (!on) { sock.close(); return null }
        // BoxStandIn reads what the phone writes through outputStreamSink and answers through
        // inputStreamFeeder.
        return BoxStandIn().also { it.bluetooth(shadowOf(sock).outputStreamSink, shadowOf(sock).inputStreamFeeder) }
    }

    /**
     * Polls the condition every 20 ms; check throws IllegalStateException once 10 s pass without
     * it turning true.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Test fun boxModeHandshakesWithTheBondedBoxAndRunsTheSessionOverItsWifi() {
        val box = box(on = true)!!
        // BOX_AUTO.action is the intent action, the command WlPolicy gives for a box on connect.
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(AclCmd.BOX_AUTO.action)).create().startCommand(0, 1)
        // Waits until box.hu is set, then until it has seen auth ok, then until the stage is UP.
        until { box.hu != null }
        box.hu!!.await("auth ok")
        until { CarLifeState.wlStage == WlStage.UP }
        svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
        box.close()
    }

    @Test fun aBoxThatIsOffFailsAtBluetoothNotAtItsWifi() {
        box(on = false)
        Robolectric.buildService(BridgeService::class.java, Intent(AclCmd.BOX_AUTO.action)).create().startCommand(0, 1)
        // The failure shows as a status beginning with the box_failed text, and the stage must
        // fall back to OFF.
        until { CarLifeState.status.startsWith(app.getString(R.string.box_failed)) }
        assertEquals(WlStage.OFF, CarLifeState.wlStage)
    }

    @Test fun wifiDirectProbeJoinsTheGroupThatTheHeadUnitSendsOverBluetooth() {
        val lines = ArrayList<String>()
        // The sink may be called from the probe's own threads, so every add and read of the list
        // holds its lock.
        WLog.sink = { synchronized(lines) { lines += it } }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // The adapter is enabled and both permissions granted before the probe starts listening.
        val probe = CarlifeBtProbe(app).apply { start() }
        // The head unit connects to the probe's CarLife service (the last UUID it listens on) and speaks its Bluetooth side.
        val server = ReflectionHelpers.getField<List<BluetoothServerSocket>>(probe, "servers").last()
        // deviceConnected has the server accept a connection from this MAC and returns that
        // socket, over whose streams HeadUnitStandIn speaks.
        val phone = shadowOf(server).deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"))
        HeadUnitStandIn.bluetooth(shadowOf(phone).outputStreamSink, shadowOf(phone).inputStreamFeeder)
        // Each poll idles the main looper first, then looks for the log line of a Wi-Fi Direct
        // connect by SSID with the invited result.
        until { ShadowLooper.idleMainLooper(); synchronized(lines) { lines.any { it.startsWith("WL p2p connect mode=ssid res=invited") } } }
        // The probe's state text must then equal the waiting message asserted here.
        assertEquals("ГУ просит IP телефона, жду вход в группу", CarLifeState.btProbe)
        // Stops the probe so its sockets do not outlive the test.
        probe.stop("test")
    }
}
