package com.torravel.headswap.link

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Intent
import com.torravel.headswap.BridgeService
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.link.diag.WLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job W2: the stored car's Bluetooth ACL starts the wireless bridge through the enabled receiver. */
@RunWith(RobolectricTestRunner::class)
class CarAutoStartTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun acl(action: String, mac: String) {
        val dev = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(mac)
        val intent = Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
        // Robolectric leaves out manifest receivers that start disabled, so the one the package
        // manager resolves is run by hand.
        val found = app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
        for (r in found) (Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(app, intent)
    }

    @Test fun aclOfTheStoredCarStartsTheBridgeOnWifi() {
        WLog.sink = {}
        WlModePrefs(app).set(WlMode.CAR_WIFI)
        CarProfile(app).save("aa:bb:cc:dd:ee:01", "Car", 7)
        CarProfile.enableTrigger(app, true)
        assertTrue(CarProfile.triggerEnabled(app))

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:02")
        assertNull(shadowOf(app).nextStartedService)

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:01")
        val started = shadowOf(app).nextStartedService
        assertEquals(BridgeService::class.java.name, started.component?.className)
        assertEquals(BridgeService.ACTION_WIFI_B_AUTO, started.action)

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:01")
        assertEquals(BridgeService.ACTION_WIFI_B_AUTO_OFF, shadowOf(app).nextStartedService.action)
    }
}
