/*
 * Persists the paired device's MAC, name, association id and connection mode in the car_profile
 * preferences, and turns the CarAclReceiver component on or off. A stored MAC defines isSet, which
 * gates connMode reads and writes and whether enableTrigger can enable anything. Every property
 * reads the preferences on each access, so separate instances see the same values.
 */
package com.torravel.headswap.link.car

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

class CarProfile(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("car_profile", Context.MODE_PRIVATE)

    val btMac: String? get() = sp.getString("btMac", null)
    val btName: String? get() = sp.getString("btName", null)
    /**
     * -1 means no companion association id is known.
     */
    val cdmAssociationId: Int get() = sp.getInt("cdmAssociationId", -1)
    fun isSet(): Boolean = btMac != null

    /**
     * UNKNOWN when no device is set or the stored name matches no entry; the setter is ignored
     * while no device is set.
     */
    var connMode: CarConnMode
        get() = if (!isSet()) CarConnMode.UNKNOWN
                else CarConnMode.entries
                    .find { it.name == sp.getString("connMode", null) }
                    ?: CarConnMode.UNKNOWN
        set(v) {
            if (isSet()) sp.edit().putString("connMode", v.name).apply()
        }

    fun save(mac: String, name: String?, associationId: Int) {
        val e = sp.edit()
        // Switching to a different device drops connMode, so a mode learned for another device
        // does not carry over.
        if (!CarMac.same(btMac, mac)) e.remove("connMode")
        e.putString("btMac", mac)
            .putString("btName", name)
            .putInt("cdmAssociationId", associationId)
            .apply()
    }

    fun clear() { sp.edit().clear().apply() }

    companion object {
        fun enableTrigger(ctx: Context, on: Boolean) {
            // Enabling needs a saved device; when no device is saved, passing on = true still
            // disables. DONT_KILL_APP keeps the app process running.
            val state = if (on && CarProfile(ctx).isSet())
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            ctx.packageManager.setComponentEnabledSetting(
                component(ctx), state, PackageManager.DONT_KILL_APP,
            )
        }

        fun triggerEnabled(ctx: Context): Boolean =
            ctx.packageManager.getComponentEnabledSetting(component(ctx)) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED

        private fun component(ctx: Context) =
            ComponentName(ctx, CarAclReceiver::class.java)
    }
}
