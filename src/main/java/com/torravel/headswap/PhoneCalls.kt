/*
 * Bridges the platform's call-state notifications to a CallStateSource callback, using
 * TelephonyCallback on Android 12 (S) and later and the deprecated PhoneStateListener before that.
 * start checks the phone-state permission, logs the flag and permission, and registers a listener
 * whose events run on a private single-thread executor. The registered object is kept in callback
 * so that stop can unregister that same instance. stop clears callback before unregistering, so a
 * second stop returns at once, and it then shuts the executor down.
 */
package com.torravel.headswap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import com.torravel.headswap.aa.CallStateSource
import java.util.concurrent.Executors

class PhoneCalls(private val ctx: Context, private val enabled: Boolean) : CallStateSource {

    private val tm = ctx.getSystemService(TelephonyManager::class.java)
    /**
     * Every state change is delivered on this one daemon thread, one at a time and in order.
     */
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "phone-calls").apply { isDaemon = true } }
    /**
     * Holds either a TelephonyCallback or a PhoneStateListener, depending on the SDK level; null
     * means nothing is registered.
     */
    private var callback: Any? = null

    override fun start(onState: (Int) -> Unit): Boolean {
        // Below S the permission counts as granted here, and the value is used only for the log
        // line and shouldListen.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        AppLog.i("звонки: флажок ${if (enabled) "вкл" else "выкл"}, разрешение ${if (granted) "есть" else "нет"}")
        // Nothing is registered and false is returned when there is no TelephonyManager or
        // shouldListen rejects.
        if (tm == null || !CallStateSource.shouldListen(enabled, Build.VERSION.SDK_INT, granted)) {
            return false
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = onState(state)
                }
                tm.registerTelephonyCallback(exec, cb)
                callback = cb
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener(exec) {
                    @Suppress("DEPRECATION")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = onState(state)
                }
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                callback = listener
            }
            return true
        } catch (e: Exception) {
            AppLog.e("звонки: подписка", e)
            return false
        }
    }

    override fun stop() {
        val cb = callback ?: return
        callback = null
        try {
            // The type check picks the matching unregister call, and anything else is treated as a
            // PhoneStateListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && cb is TelephonyCallback) {
                tm?.unregisterTelephonyCallback(cb)
            } else {
                @Suppress("DEPRECATION")
                tm?.listen(cb as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (e: Exception) {
            AppLog.e("звонки: отписка", e)
        }
        exec.shutdown()
    }
}
