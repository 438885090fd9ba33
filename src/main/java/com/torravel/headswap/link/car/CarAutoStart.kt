/*
 * Decides, when the app is opened, whether to start a wireless bridge, and sends any such start to
 * BridgeService as a foreground service with an action intent. The car path is tested before the
 * box path, so at most one of them fires per open. The car path sends nothing until the Bluetooth
 * check reports the stored car as connected.
 */
package com.torravel.headswap.link.car

import android.content.Context
import android.content.Intent
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.link.bt.CarBtState
import com.torravel.headswap.link.diag.WLog

/** Wireless auto-start when the app is opened ([WlPolicy.carOpenCheck], [WlPolicy.boxOpenStart]). */
object CarAutoStart {
    /**
     * Works on the application context, so the Bluetooth callback captures that context and not
     * the caller's.
     */
    fun onOpen(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = WlModePrefs(app)
        val profile = CarProfile(app)
        val working = CarLifeState.running
        when {
            // The car must be connected over Bluetooth before its Wi-Fi is looked for.
            WlPolicy.carOpenCheck(prefs.mode, profile.isSet(), working, prefs.carMuted) ->
                CarBtState.check(app, profile.btMac) { up -> if (up) send(app, AclCmd.CAR_AUTO, "open") }
            WlPolicy.boxOpenStart(prefs.mode, profile.isSet(), working, prefs.boxMuted) ->
                send(app, AclCmd.BOX_AUTO, "open")
        }
    }

    /**
     * The ACL receiver, the open check and the wireless screen's buttons all use this. It logs the
     * command with its reason, then starts BridgeService with cmd.action as the intent action.
     */
    fun send(ctx: Context, cmd: AclCmd, why: String) {
        WLog.ev(WLog.TRIGGER, "auto", "cmd" to cmd.name, "why" to why)
        ctx.startForegroundService(Intent(ctx, BridgeService::class.java).setAction(cmd.action))
    }
}
