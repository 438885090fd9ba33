/*
 * Stores the car's Wi-Fi credentials in the car_wifi preferences, with facts tied to that network:
 * whether it was proven, the security label last used, and a LAN address, prefix and gateway. save
 * compares the new values against the stored ones before applying. A new SSID drops the proven
 * flag and LAN facts, and a change to SSID or password drops the security label.
 */
package com.torravel.headswap.link.car

import android.content.Context

class CarWifi(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("car_wifi", Context.MODE_PRIVATE)

    val ssid: String? get() = sp.getString("ssid", null)
    /**
     * An empty string when no password is stored.
     */
    val pass: String get() = sp.getString("pass", null) ?: ""

    fun isSet(): Boolean = !ssid.isNullOrEmpty()

    val proven: Boolean get() = sp.getBoolean("proven", false)
    fun markProven() = sp.edit().putBoolean("proven", true).apply()

    // Remembered Wi-Fi security label
    val sec: String? get() = sp.getString("sec", null)
    fun rememberSec(label: String) {
        if (label != sec) sp.edit().putString("sec", label).apply()
    }

    fun save(ssid: String, pass: String) {
        val e = sp.edit()
            .putString("ssid", ssid)
            .putString("pass", pass)
        if (ssid != this.ssid) {
            e.remove("proven")
            e.remove("lanAddr")
                .remove("lanPrefix")
                .remove("lanGw")
        }
        if (ssid != this.ssid || pass != this.pass)
            e.remove("sec")
        e.apply()
    }

    val lanAddr: String? get() = sp.getString("lanAddr", null)
    val lanPrefix: Int get() = sp.getInt("lanPrefix", -1)
    val lanGw: String? get() = sp.getString("lanGw", null)

    /**
     * Ignores an empty address or a prefix outside 16..30; for example, 24 is stored and 31 is
     * not. An empty or null gw leaves any stored gateway as it is.
     */
    fun rememberLan(addr: String, prefix: Int, gw: String?) {
        if (prefix !in 16..30 || addr.isEmpty())
            return
        sp.edit()
            .putString("lanAddr", addr)
            .putInt("lanPrefix", prefix)
            .apply {
                if (!gw.isNullOrEmpty())
                    putString("lanGw", gw)
            }
            .apply()
    }

    fun clear() { sp.edit().clear().apply() }
}
