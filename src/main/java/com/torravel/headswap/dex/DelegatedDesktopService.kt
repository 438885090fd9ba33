/*
 * Binds one DexUserService per bind action inside the app's ":delegated" process, passing it the
 * input gateway binder taken from the intent extras. onBind checks process, permissions, action
 * prefix and gateway, then stores the new engine by action. Any failure is logged and returns
 * null, so the client gets no binder. onUnbind and onDestroy shut the stored engines down.
 */
package com.torravel.headswap.dex

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class DelegatedDesktopService : Service() {
    private val engines = linkedMapOf<String, DexUserService>()

    override fun onBind(intent: Intent?): IBinder? = try {
        if (Application.getProcessName() != "$packageName:delegated") error("Incorrect desktop helper process")
        if (!DelegatedDesktopAccess.hasPermissions(this)) error("Computer activation is not available")
        val action = checkNotNull(intent?.action).also { check(it.startsWith(BIND_ACTION_PREFIX)) }
        val gateway = checkNotNull(
            IDelegatedInputGateway.Stub.asInterface(
                intent?.extras?.getBinder("headswap_delegated_input_gateway")
            )
        )
        // A second bind with the same action fails here instead of replacing and leaking the
        // running engine.
        check(action !in engines) { "Desktop binding already exists" }
        VdmDesktop.loadOptIn(this)
        DexUserService.forDelegated(applicationContext, gateway).also { engines[action] = it }
    } catch (failure: Exception) {
        Log.e("HeadSwapDelegated", "Cannot bind desktop producer", failure)
        null
    }

    override fun onUnbind(intent: Intent?): Boolean {
        engines.remove(intent?.action)?.shutdownDelegated()
        // Returning false tells Android not to call onRebind for this intent later.
        return false
    }

    override fun onDestroy() {
        try {
            // Iterates over a copy of the values. The finally block still clears the map and calls
            // super if a shutdown throws.
            engines.values.toList().forEach { it.shutdownDelegated() }
        } finally {
            engines.clear()
            super.onDestroy()
        }
    }

    companion object {
        const val BIND_ACTION_PREFIX = "headswap.delegated.session."
    }
}
