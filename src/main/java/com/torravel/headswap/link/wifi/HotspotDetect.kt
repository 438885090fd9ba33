package com.torravel.headswap.link.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

// Looks at mobile's Wi-Fi AP (hotspot) to know if hotspot is actually on
object HotspotDetect {

    // AOSP WifiManager.WIFI_AP_STATE_ENABLED
    private const val WIFI_AP_STATE_ENABLED = 13
    // AP iface names: swlan*, ap*, or a second wlan (wlan1, wlan2, ...).
    // rndis*/usb* are not matched.
    private val SECOND_WLAN = Regex("wlan[1-9]\\d*")

    fun apName(name: String) = name.startsWith("swlan") || name.startsWith("ap")
    // Second Wi-Fi iface also counts if it is not one of the known Wi-Fi STA ifaces.
    fun apIface(name: String, sta: Set<String>?) =
        apName(name) ||
            (sta != null && name !in sta && SECOND_WLAN.matches(name))

    /**
     * The API answer wins even when it is false; interfaces are read only when reflection gives
     * null.
     */
    fun isUp(ctx: Context): Boolean = apEnabledByApi(ctx) ?: ifacesSayUp(staIfaces(ctx))

    // Hidden API read via reflection. If it's unavailable or fails
    // → null → fall through to reading network interfaces.
    private fun apEnabledByApi(ctx: Context): Boolean? {
        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
            ?: return null
        return try {
            // A non-Boolean result yields null without throwing, so getWifiApState is not tried
            // then.
            wm.javaClass.getMethod("isWifiApEnabled").invoke(wm) as? Boolean
        } catch (_: Throwable) {
            try {
                (wm.javaClass.getMethod("getWifiApState").invoke(wm) as? Int)
                    ?.let { it == WIFI_AP_STATE_ENABLED }
            } catch (_: Throwable) {
                null
            }
        }
    }

    // Interface names currently transporting Wi-Fi STA (those are not AP even if naming them as wlan1).
    private fun staIfaces(ctx: Context): Set<String>? = try {
        val cm = ctx.applicationContext.getSystemService(ConnectivityManager::class.java)!!
        cm.allNetworks
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            .mapNotNull { cm.getLinkProperties(it)?.interfaceName }
            .toSet()
    } catch (_: Throwable) {
        // Null rather than empty, so a failed lookup turns off the second-wlan rule instead of
        // counting every wlanN as AP.
        null
    }

    // AP = AP-named iface, or a second Wi-Fi iface that's not STA, with an IPv4.
    private fun ifacesSayUp(sta: Set<String>?): Boolean = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { ni ->
            apIface(ni.name, sta) && ni.isUp &&
                Collections.list(ni.inetAddresses).any { it is Inet4Address }
        }
    } catch (_: Throwable) {
        // Any failure reads as hotspot off.
        false
    }
}
