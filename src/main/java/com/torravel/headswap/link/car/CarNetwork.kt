package com.torravel.headswap.link.car

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.torravel.headswap.link.diag.WLog

import java.net.Inet4Address

// Brings up the car's WiFi network: re-uses a network already on the car's remembered LAN when
// possible, otherwise joins through WifiNetworkSpecifier.
class CarNetwork(ctx: Context, private val onState: (CarNetState) -> Unit = {}) {
    private val app = ctx.applicationContext
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())

    // Volatile so that readers on other threads see the latest network.
    @Volatile var current: Network? = null
        private set
    @Volatile var ifaceName: String? = null
        private set
    private var watch: Watch? = null

    // Every change is reported through onState.
    var state: CarNetState = CarNetState.IDLE
        // The setter reports every assignment, even one that repeats the current value.
        private set(v) { field = v; onState(v) }

    // The car LAN remembered for an SSID: our IPv4 address, its prefix length and the gateway.
    private class Lan(val addr: Int, val prefix: Int, val gw: Int?)
    private enum class Sec(val label: String) { OPEN("open"), WPA2("wpa2"), WPA3("wpa3") }
    // MATCH: a WiFi network is on the car LAN. PENDING: an unvalidated WiFi network has no IPv4
    // address yet. OTHER: neither.
    private enum class Seen { MATCH, PENDING, OTHER }

    // One join attempt's arguments and callbacks.
    private class Params(
        val ssid: String, val pass: String, val timeoutMs: Long,
        val onAvailable: (Network) -> Unit, val onUnavailable: (String) -> Unit,
        val onLost: () -> Unit
    )

    // A registered network callback that can be withdrawn.
    private interface Watch { fun unregister() }

    // At most one attempt in flight: a call while REQUESTING or AVAILABLE is ignored. If the
    // remembered car LAN is (or may soon be) up on a WiFi network, hold that network; otherwise
    // join through a WifiNetworkSpecifier.
    fun request(
        ssid: String, pass: String, timeoutMs: Long,
        onAvailable: (Network) -> Unit,
        onUnavailable: (String) -> Unit,
        onLost: () -> Unit
    ) {
        // A second request while one is pending or up is dropped silently; its callbacks never
        // fire, and the first attempt's callbacks stay in charge.
        if (state == CarNetState.REQUESTING || state == CarNetState.AVAILABLE) return
        logStaConcurrency()
        val p = Params(ssid, pass, timeoutMs, onAvailable, onUnavailable, onLost)
        val lan = rememberedLan(ssid)
        // PENDING also holds: an unvalidated WiFi network with no IPv4 address yet may still turn
        // out to be the car LAN.
        if (lan != null && classify(lan) != Seen.OTHER) hold(p, lan) else specifier(p)
    }

    // The security label that last joined this SSID, if CarWifi's memory is for this SSID.
    private fun rememberedSec(ssid: String): String? {
        val m = CarWifi(app); return if (m.ssid == ssid) m.sec else null
    }

    // Withdraws any pending or active request and goes back to IDLE.
    fun release(why: String) {
        val w = watch
        watch = null
        if (w != null) {
            w.unregister(); WLog.ev("net", "car-release", "why" to why)
        }
        current = null; ifaceName = null
        // Guarded so that a release while already IDLE does not report IDLE again.
        if (state != CarNetState.IDLE) state = CarNetState.IDLE
    }

    // Null unless CarWifi remembers a usable LAN (prefix 16..30) for this SSID.
    private fun rememberedLan(ssid: String): Lan? {
        val lan = CarWifi(app)
        if (lan.ssid != ssid) return null
        val a = CarNetPolicy.ipv4(lan.lanAddr)
        if (a == null || lan.lanPrefix !in 16..30) return null
        return Lan(a, lan.lanPrefix, CarNetPolicy.ipv4(lan.lanGw))
    }

    private fun classify(lan: Lan): Seen {
        return try {
            var pending = false
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net)
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val lp = cm.getLinkProperties(net) ?: continue
                if (onLan(caps, lp, lan)) return Seen.MATCH
                // No IPv4 address and not validated: this network may still become the car LAN
                // once DHCP completes.
                if (lp.linkAddresses.none { it.address is Inet4Address } &&
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) pending = true
            }
            if (pending) Seen.PENDING else Seen.OTHER
        } catch (e: Exception) { WLog.ev("net", "car-lan-fail", "err" to e.javaClass.simpleName); Seen.OTHER }
    }

    // A validated network is never the car. Otherwise it matches by one of our addresses on the
    // remembered LAN, or by its gateway.
    private fun onLan(caps: NetworkCapabilities, lp: LinkProperties, lan: Lan): Boolean {
        // Validated means the platform saw a working internet path. This rules out home or hotspot
        // networks that happen to share the car's subnet.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        for (la in lp.linkAddresses) {
            val ip = (la.address as? Inet4Address)?.hostAddress?.let { CarNetPolicy.ipv4(it) } ?: continue
            if (CarNetPolicy.sameCarLan(ip, la.prefixLength, lan.addr, lan.prefix)) return true
        }
        val gw = CarNetPolicy.ipv4(gateway(lp))
        // With no remembered gateway, only the address test can match.
        return lan.gw != null && gw == lan.gw
    }

    // Requests any WiFi network without INTERNET and waits up to HOLD_MS for it to show up on the
    // car LAN; on failure falls back to a specifier join.
    private fun hold(p: Params, lan: Lan) {
        val req = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        val h = Hold(p, lan)
        watch = h
        state = CarNetState.REQUESTING
        WLog.ev("net", "car-hold", "prefix" to lan.prefix, "timeoutMs" to HOLD_MS)
        // registered is set only after requestNetwork returns, so unregister never withdraws a
        // callback the platform did not accept. A throw skips the hold and goes straight to a
        // specifier join.
        try { cm.requestNetwork(req, h, handler, HOLD_MS); h.registered = true }
        catch (e: Exception) { watch = null; WLog.ev("net", "car-hold-fail", "err" to e.javaClass.simpleName); specifier(p); return }
        // A local deadline alongside the platform timeout.
        handler.postDelayed({ if (!h.ready) missHold(h) }, HOLD_MS.toLong())
    }

    // The hold came up empty: withdraw it and fall back to a specifier join. Runs once per hold.
    private fun missHold(h: Hold) {
        // watch is replaced on every new attempt, so this check and handed make a repeated
        // deadline, timeout or loss report for the same hold a no-op.
        if (watch !== h || h.handed) return      // no longer current, or already handed over
        // Set before unregistering, so callbacks that are already queued see stale() and return.
        h.handed = true                          // later callbacks of this hold are stale now
        h.unregister(); if (watch === h) watch = null
        current = null; ifaceName = null; WLog.ev("net", "car-hold-miss"); specifier(h.p)
    }

    // Callback of a held request.
    private inner class Hold(val p: Params, val lan: Lan) : ConnectivityManager.NetworkCallback(), Watch {
        var registered = false
        var ready = false
            private set
        private var net: Network? = null
        var handed = false                       // set once missHold has taken over
        private fun stale() = watch !== this || handed
        /**
         * The registered flag makes a second unregister a no-op.
         */
        override fun unregister() {
            if (registered) { registered = false; try { cm.unregisterNetworkCallback(this) } catch (_: IllegalArgumentException) {} }
        }
        override fun onAvailable(n: Network) {
            if (stale()) return
            net = n
        }
        override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
            if (stale()) return; net = n
            cm.getLinkProperties(n)?.let { accept(n, caps, it) }
        }
        override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) {
            if (stale()) return; net = n
            cm.getNetworkCapabilities(n)?.let { accept(n, it, lp) }
        }
        private fun accept(n: Network, caps: NetworkCapabilities, lp: LinkProperties) {
            // Only the network last recorded in net is judged, and only until the first
            // acceptance.
            if (ready || n != net) return
            val ifc = lp.interfaceName ?: return
            if (lp.linkAddresses.none { it.address is Inet4Address }) return   // no IPv4 address yet
            // One IPv4-addressed network off the car LAN abandons the whole hold. It does not wait
            // for another network.
            if (!onLan(caps, lp, lan)) { missHold(this); return }   // a different network, not the car
            ready = true
            current = n; ifaceName = ifc; state = CarNetState.AVAILABLE
            rememberLan(lp)
            WLog.ev("net", "car-available", "iface" to ifc, "sec" to "saved",
                "addr" to v4(lp), "held" to "lan")
            // Reported on a later turn, and only if this hold is still the current one.
            handler.post { if (watch === this && current == n) p.onAvailable(n) }
        }
        override fun onUnavailable() {
            if (stale()) return
            missHold(this)   // timed out: fall back to a specifier join
        }
        override fun onLost(n: Network) {
            if (stale() || n != net) return
            // Lost before it was accepted: treated like a miss and falls back to a specifier join.
            if (!ready) { missHold(this); return }   // lost before it was accepted
            unregister(); watch = null
            current = null; ifaceName = null; state = CarNetState.IDLE
            WLog.ev("net", "car-lost"); p.onLost()
        }
    }

    // Picks the first security mode to try and starts the join.
    private fun specifier(p: Params) {
        val first = CarSecPolicy.first(rememberedSec(p.ssid), p.pass.isNotEmpty())
        // Throws if CarSecPolicy.first returns a label other than "open", "wpa2" or "wpa3".
        val sec = Sec.entries.first { it.label == first }
        start(p, sec)
    }

    // One specifier attempt at the given security. Failures report only the exception class name.
    private fun start(p: Params, sec: Sec) {
        val req = try {
            val spec = WifiNetworkSpecifier.Builder().setSsid(p.ssid).apply {
                when (sec) {
                    Sec.WPA2 -> setWpa2Passphrase(p.pass)
                    Sec.WPA3 -> setWpa3Passphrase(p.pass)
                    Sec.OPEN -> {}
                }
            }.build()
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(spec).build()
        } catch (e: Exception) { watch = null; fail(p, sec, e.javaClass.simpleName); return }
        val cb = Cb(p, sec)
        watch = cb
        state = CarNetState.REQUESTING
        WLog.ev("net", "car-request", "sec" to sec.label, "timeoutMs" to p.timeoutMs)
        try { cm.requestNetwork(req, cb, handler, p.timeoutMs.toInt()); cb.registered = true }
        catch (e: Exception) { watch = null; fail(p, sec, e.javaClass.simpleName) }
    }

    private fun fail(p: Params, sec: Sec, err: String) {
        WLog.ev("net", "car-unavailable", "sec" to sec.label, "err" to err)
        // Builder and registration errors carry the "error:" prefix. A platform timeout reports
        // "no-network".
        state = CarNetState.UNAVAILABLE; p.onUnavailable("error:$err")
    }

    private inner class Cb(val p: Params, val sec: Sec) : ConnectivityManager.NetworkCallback(), Watch {
        var registered = false
        var ready = false
        var net: Network? = null

        /**
         * Stale once release, a retry or a new attempt has replaced watch.
         */
        private fun stale() = watch !== this
        override fun unregister() {
            // The callback may already be gone; that is ignored.
            if (registered) { registered = false; try { cm.unregisterNetworkCallback(this) } catch (_: IllegalArgumentException) {} }
        }

        override fun onAvailable(n: Network) {
            if (stale()) return
            net = n
        }
        // Completes once the network has an interface name, and only once.
        override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) {
            if (stale() || ready || n != net) return
            val ifc = lp.interfaceName ?: return
            // Unlike a hold, onAvailable is called synchronously here, inside the platform
            // callback.
            ifc.let {
                ready = true
                current = n; ifaceName = it; state = CarNetState.AVAILABLE
                // Remember the security that worked, if CarWifi's memory is for this SSID.
                val car = CarWifi(app); if (car.ssid == p.ssid) car.rememberSec(sec.label)
                rememberLan(lp)
                WLog.ev("net", "car-available", "iface" to it, "sec" to sec.label, "addr" to v4(lp))
                p.onAvailable(n)
            }
        }
        // Retries with WPA3 when the policy says so; otherwise reports the failure.
        override fun onUnavailable() {
            if (stale()) return
            unregister()
            WLog.ev("net", "car-unavailable", "sec" to sec.label)
            // start installs a new Cb as watch, so this callback goes stale. state stays
            // REQUESTING through the retry.
            if (CarSecPolicy.retryWpa3(rememberedSec(p.ssid), sec.label, p.pass.isNotEmpty())) start(p, Sec.WPA3)
            else { watch = null; state = CarNetState.UNAVAILABLE; p.onUnavailable("no-network") }
        }
        override fun onLost(n: Network) {
            if (stale() || n != net) return
            unregister(); watch = null
            current = null; ifaceName = null; state = CarNetState.IDLE
            WLog.ev("net", "car-lost"); p.onLost()
        }
    }

    private fun rememberLan(lp: LinkProperties) {
        val ip = v4(lp) ?: return
        // Uses the same first IPv4 address that v4 returns, so the remembered address and prefix
        // belong together.
        val prefix = lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.prefixLength ?: return
        CarWifi(app).rememberLan(ip, prefix, gateway(lp))
    }

    private fun v4(lp: LinkProperties): String? =
        lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.address?.hostAddress

    // The DHCP server address on API 30+, else the gateway of the IPv4 default route.
    private fun gateway(lp: LinkProperties): String? {
        // On API 30+ the DHCP server address is preferred, even when a default route exists.
        if (Build.VERSION.SDK_INT >= 30) lp.dhcpServerAddress?.let { return it.hostAddress }
        return lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
    }

    // Logs once per process whether STA concurrency for local-only connections is supported.
    private fun logStaConcurrency() {
        // A companion flag, shared by every CarNetwork in the process.
        if (staLogged) return
        staLogged = true
        val v = if (Build.VERSION.SDK_INT >= 31)
            try { app.getSystemService(WifiManager::class.java)!!.isStaConcurrencyForLocalOnlyConnectionsSupported.toString() }
            catch (e: Exception) { e.javaClass.simpleName }
        else "n/a"
        WLog.ev("net", "sta-concurrency", "local" to v)
    }

    private companion object {
        // How long a hold waits for the car LAN before falling back to a specifier join.
        const val HOLD_MS = 4000
        const val NET = "net"
        @Volatile var staLogged = false
    }
}
