/*
 * Opens a TCP link to a paired Bluetooth box in three stages. A bonded device is picked, and a
 * short RFCOMM session runs BoxHandshake, which returns the box's IP, port and Wi-Fi credentials.
 * A direct TCP connect is then tried on the phone's current network. If that fails, the phone
 * joins the box's own Wi-Fi and connects through it. Wi-Fi locks, the network callback and any
 * process binding stay held after connect returns, until release() drops them, so release must
 * follow every connect.
 */
package com.torravel.headswap.link.box

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import com.torravel.headswap.link.car.CarMac
import com.torravel.headswap.link.diag.WLog
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * When mac is given it alone picks the device and btNameMatch is ignored; the default predicate
 * accepts names containing "Dongle" in any case.
 */
class BoxConnector(
    private val ctx: Context,
    private val mac: String? = null,
    private val btNameMatch: (String?) -> Boolean = { n -> n?.contains("Dongle", true) == true },
) {
    companion object {
        /**
         * Used for the connect over the joined box Wi-Fi, which gets more time than the direct
         * first attempt.
         */
        private const val CONNECT_MS = 4_000
        private const val DIRECT_MS = 1_500
        private const val WIFI_JOIN_S = 25L
    }

    // Set by onAvailable; it decides whether connect binds its socket to the network itself and
    // whether release must unbind the process.
    @Volatile private var boundProcess: Boolean = false
    // Checked only after the handshake and before the Wi-Fi join, so a cancel during a blocking
    // connect or join takes effect at the next check.
    @Volatile private var cancelled: Boolean = false
    private var cm: ConnectivityManager? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private val wifiLocks = java.util.ArrayList<android.net.wifi.WifiManager.WifiLock>()

    fun cancel() { cancelled = true }

    // Each lock is non-reference-counted, so one release() call frees it; a mode that fails is
    // logged and skipped, and the logged count shows how many were taken.
    private fun holdWifiAwake() {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        for (mode in listOf(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, WifiManager.WIFI_MODE_FULL_HIGH_PERF)) {
            try {
                val l = wm.createWifiLock(mode, "headswap:box$mode")
                l.setReferenceCounted(false); l.acquire(); wifiLocks.add(l)
            } catch (e: Exception) { WLog.ev("p2p", "box-wifilock-fail", "mode" to mode, "err" to e.message) }
        }
        WLog.ev("p2p", "box-wifilock", "n" to wifiLocks.size)
    }

    @SuppressLint("MissingPermission")
    fun connect(): Socket {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: throw IllegalStateException("Bluetooth недоступен")
        // Takes the first bonded device that matches; a null device set or no match both end in
        // the same exception.
        val dev = adapter.bondedDevices?.firstOrNull { d ->
            if (mac != null) CarMac.same(d.address, mac) else btNameMatch(d.name)
        } ?: throw IllegalStateException("бокс не найден среди сопряжённых BT (включи и спарь)")
        holdWifiAwake()
        WLog.ev("bt", "box-bt", "dev" to WLog.maskMac(dev.address), "name" to dev.name)

        val sock = dev.createRfcommSocketToServiceRecord(UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66"))
        // The RFCOMM socket serves only the handshake; the finally block closes it on success and
        // on failure, and any exception from connect or the handshake still propagates.
        val handshake = try {
            sock.connect()
            BoxHandshake.run(sock.inputStream, sock.outputStream, randId()).also {
                WLog.ev("bt", "box-handshake", "ip" to it.wifi.ip, "port" to it.wifi.port, "ssid" to it.creds.ssid)
            }
        } finally {
            try { sock.close() } catch (_: Exception) {}
        }
        if (cancelled) throw IllegalStateException("отменено")
        // The handshake must give a non-blank IP and a positive port before any TCP attempt is
        // made.
        if (handshake.wifi.ip.isBlank() || handshake.wifi.port <= 0) throw IllegalStateException("бокс не выдал адрес")

        val direct = Socket()
        // Tries the box over whatever network is already active, with the short timeout; any
        // failure is logged and falls through to the Wi-Fi join.
        try {
            direct.tcpNoDelay = true
            direct.connect(InetSocketAddress(handshake.wifi.ip, handshake.wifi.port), DIRECT_MS)
            WLog.ev("tcp", "box-connected", "ip" to handshake.wifi.ip, "port" to handshake.wifi.port, "via" to "direct")
            return direct
        } catch (e: Exception) {
            try { direct.close() } catch (_: Exception) {}
            WLog.ev("tcp", "box-direct-fail", "err" to e.message)
        }

        // Direct route failed: join the box's own Wi-Fi and connect through it.
        if (cancelled) throw IllegalStateException("отменено")
        val net = joinWifi(handshake.creds.ssid, handshake.creds.psk)
        val wifiSocket = Socket()
        try {
            // When the whole process is bound to the box network, default routing already reaches
            // it; otherwise the socket is bound locally and then pinned to that network.
            if (!boundProcess) {
                wifiSocket.bind(null)
                net.bindSocket(wifiSocket)
            }
            wifiSocket.tcpNoDelay = true
            wifiSocket.connect(InetSocketAddress(handshake.wifi.ip, handshake.wifi.port), CONNECT_MS)
            WLog.ev("tcp", "box-connected", "ip" to handshake.wifi.ip, "port" to handshake.wifi.port, "via" to "specifier", "proc" to boundProcess)
            return wifiSocket
        } catch (e: Exception) {
            try { wifiSocket.close() } catch (_: Exception) {}
            // Every failure on this last route is wrapped in BoxNoLinkException, using the class
            // name when the message is null.
            throw BoxNoLinkException(e.message ?: e.javaClass.simpleName, e)
        }
    }

    // Requests a WPA2 network with the given SSID that does not need internet access, then blocks
    // until onAvailable or onUnavailable releases the latch or WIFI_JOIN_S runs out. On success
    // the callback stays registered until release(). On a timeout or onUnavailable, release() also
    // drops the Wi-Fi locks before the throw.
    private fun joinWifi(ssid: String, psk: String): Network {
        val spec = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(psk).build()
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()
        val c = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm = c
        val latch = CountDownLatch(1)
        var got: Network? = null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A failed or throwing bind leaves boundProcess false, so connect falls back to
                // binding its socket.
                boundProcess = try { c.bindProcessToNetwork(network) } catch (_: Exception) { false }
                WLog.ev("p2p", "box-bind", "proc" to boundProcess)
                got = network
                latch.countDown()
            }
            override fun onUnavailable() { latch.countDown() }
        }
        netCb = cb
        c.requestNetwork(req, cb)
        // onUnavailable releases the latch without setting got, so it fails here just like a
        // timeout.
        val ok = latch.await(WIFI_JOIN_S, TimeUnit.SECONDS) && got != null
        if (!ok) {
            release()
            throw BoxNoLinkException("Wi-Fi бокса '$ssid' не подключился за ${WIFI_JOIN_S}с")
        }
        WLog.ev("p2p", "box-wifi", "ssid" to ssid)
        return got!!
    }

    // Each step is guarded and its field is cleared afterwards, so a second call, or a call before
    // connect, does nothing harmful.
    fun release() {
        if (boundProcess) { try { cm?.bindProcessToNetwork(null) } catch (_: Exception) {} }
        boundProcess = false
        netCb?.let { try { cm?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCb = null
        for (l in wifiLocks) { try { if (l.isHeld) l.release() } catch (_: Exception) {} }
        wifiLocks.clear()
    }

    // Builds 8 random lowercase hex digits, for example "3fa0c91b", which is passed to the
    // handshake.
    private fun randId(): String = "0123456789abcdef".let { a -> (1..8).map { a[(Math.random() * 16).toInt()] }.joinToString("") }
}
