package com.torravel.headswap.link.car

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Bluetooth ACL of the stored car: starts and stops the wireless bridge by [WlPolicy.aclCmd].
 * Enabled only while a car is stored ([CarProfile.enableTrigger]).
 */
class CarAclReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val connected = when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> true
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> false
            else -> return
        }
        val dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        if (!CarMac.same(dev?.address, CarProfile(ctx).btMac)) return
        val prefs = WlModePrefs(ctx)
        val cmd = WlPolicy.aclCmd(prefs.mode, connected) ?: return
        if (cmd == AclCmd.BOX_AUTO &&
            !WlPolicy.boxAutoStart(prefs.boxMuted, prefs.boxSeenMs, System.currentTimeMillis())) return
        CarAutoStart.send(ctx, cmd, if (connected) "acl-up" else "acl-down")
    }
}
