/*
 * An accessibility service that only publishes itself into AutoServer.service on connect and
 * clears that reference on unbind or destroy. It ignores events and interrupts.
 */
package com.torravel.headswap.autosrv

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.torravel.headswap.AppLocale
import com.torravel.headswap.AppLog

/**
 * Служба спецвозможностей. Логика живёт в [AutoServer]; здесь только жизненный цикл.
 */
class AutoServerService : AccessibilityService() {

    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(AppLocale.wrap(base))

    override fun onServiceConnected() {
        super.onServiceConnected()
        AppLog.init(this)
        // This makes isConnected true and lets start and awaitService proceed.
        AutoServer.service = this
        AutoServer.log("служба спецвозможностей подключена")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    /**
     * The identity check keeps a newer instance's reference from being cleared.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        // Сбрасываем ссылку, только если она указывает на этот экземпляр.
        if (AutoServer.service === this) AutoServer.service = null
        AutoServer.log("служба спецвозможностей отключена")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // The reference is also cleared here, in case the instance is destroyed without going
        // through onUnbind.
        if (AutoServer.service === this) AutoServer.service = null
        super.onDestroy()
    }
}
