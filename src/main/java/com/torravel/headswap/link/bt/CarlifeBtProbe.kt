package com.torravel.headswap.link.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.torravel.headswap.AppLog
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.link.diag.WLog

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.UUID

// Bluetooth RFCOMM server the head unit connects to with serviceName="carlife".
// Every UUID in UUIDS is listened on in parallel. The accepted socket becomes
// the control channel: hello, then on the head unit's first reply ask for
// TARGET_INFO, join its Wi-Fi Direct group through P2pJoin and hand the
// phone's group IP back when the head unit asks for it.
@SuppressLint("MissingPermission")
class CarlifeBtProbe(
    private val ctx: Context,
    private val onAccept: () -> Unit = {},
    // called with the head unit's Bluetooth MAC when it sends TARGET_INFO
    private val onTargetInfo: (String?) -> Unit = {},
    private val onP2pBusy: () -> Unit = {},
    private val onWifi: (Boolean) -> Unit = {},
    // the phone joined the head unit's Wi-Fi Direct group
    private val onJoined: () -> Unit = {}
) {
    companion object {
        val UUIDS: List<Pair<String, UUID>> = listOf(
            "spp" to UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"),
            "carlife" to
                UUID.fromString("a45bc7e5-bb50-4949-9de1-f78299cf6d78")
        )
        const val SERVICE_NAME = "carlife"
    }

    private val servers = ArrayList<BluetoothServerSocket>()
    private val lock = Any()
    @Volatile private var running = false
    @Volatile private var accepts = 0
    // socket of the current control channel
    @Volatile private var active: BluetoothSocket? = null
    @Volatile private var p2pIp: String? = null // phone's group address
    @Volatile private var ipRequested = false   // head unit asked for the phone IP
    @Volatile private var lastTarget: P2pTarget? = null // for re-arming a dead group
    private var adapterReceiver: BroadcastReceiver? = null

    // rejoinGen cancels delayed re-arm on stop/rebind and supersedes re-arms when the group forms.
    @Volatile private var rejoinGen = 0
    @Volatile private var rejoining = false
    private val main = Handler(Looper.getMainLooper())
    // concurrent sends from the reader thread and rejoin-asker would otherwise
    // interleave frame bytes on the single OutputStream
    private val txLock = Any()

    private val p2p = P2pJoin(
        ctx,
        { onP2pBusy() },
        { onWifi(it) }, { onP2pJoined(it) }, { onP2pLost() })

    fun ownsPeer(a: InetAddress): Boolean = p2p.owns(a)

    fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    fun start() {
        // The check and the set happen under one lock, so two concurrent start() calls can't both
        // proceed. fail() resets running, which lets a later start() try again.
        synchronized(lock) { if (running) return; running = true }
        // reset per-session state
        p2pIp = null
        ipRequested = false
        lastTarget = null
        rejoinGen++
        rejoining = false
        accepts = 0
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter

        // On these early failures no listener thread or receiver exists yet.
        if (adapter == null) { fail("нет адаптера"); return }
        if (!hasPermission()) { fail("нет разрешения BLUETOOTH_CONNECT"); return }
        if (!adapter.isEnabled) { fail("Bluetooth выключен"); return }

        for ((tag, uuid) in UUIDS) {
            // a UUID that can't be listened on is skipped, the others still listen
            val sock = try {
                adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, uuid)
            } catch (e: Exception) {
                WLog.ev("bt", "listen-fail", "uuid" to tag, "err" to e.message)
                continue
            }
            synchronized(lock) { servers.add(sock) }
            WLog.ev("bt", "listen", "uuid" to tag, "name" to SERVICE_NAME)
            Thread({ acceptLoop(tag, sock) }, "bt-accept-$tag").apply {
                isDaemon = true
            }.start()
        }
        // An empty list means every UUID failed in listenUsingRfcommWithServiceRecord.
        CarLifeState.btProbe = synchronized(lock) {
            if (servers.isEmpty()) "не слушает"
            else "слушаю carlife, ГУ не подключалась"
        }
        watchAdapter()
    }

    // idle when there is neither a Bluetooth session nor a group address
    fun idle(): Boolean {
        if (active == null && p2pIp == null) return true
        // If running but nothing listens any more, the probe counts as idle too.
        return synchronized(lock) { running && servers.isEmpty() }
    }

    fun restart(why: String) { stop(why); start() }

    // logs Bluetooth adapter state changes
    private fun watchAdapter() {
        // Registered at most once; stop() unregisters it and resets the field.
        if (adapterReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The -1 default, like any unknown state, logs as "?".
                val s = when (i.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_ON -> "on"
                    BluetoothAdapter.STATE_OFF -> "off"
                    BluetoothAdapter.STATE_TURNING_ON -> "turning-on"
                    BluetoothAdapter.STATE_TURNING_OFF -> "turning-off"
                    else -> "?"
                }
                WLog.ev("bt", "adapter", "state" to s)
            }
        }
        adapterReceiver = r
        ctx.registerReceiver(r, IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED),
            Context.RECEIVER_NOT_EXPORTED)
    }

    fun stop(why: String) {
        val toClose = synchronized(lock) {
            if (!running) return
            // running goes false before the servers are closed. The accept() that then throws is
            // treated as teardown and is not logged as listen-dead.
            running = false
            // The list is snapshotted under the lock and closed outside it, so no close() runs
            // while the lock is held.
            servers.toList().also { servers.clear() }
        }
        for (s in toClose) {
            try {
                s.close()
            } catch (_: IOException) {
            }
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        adapterReceiver?.let {
            try {
                ctx.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        adapterReceiver = null
        rejoinGen++ // cancel a pending re-arm
        rejoining = false
        // Closing the control socket unblocks the reader's read(), which ends talk().
        active?.let { try { it.close() } catch (_: IOException) {} }
        p2p.stop(why)
        WLog.ev("bt", "stop", "why" to why, "accepts" to accepts)
    }

    private fun fail(why: String) {
        running = false
        CarLifeState.btProbe = "не слушает: $why"
        WLog.ev("bt", "off", "why" to why)
    }

    // single-threaded: the next accept() waits until talk() handles this car
    private fun acceptLoop(tag: String, server: BluetoothServerSocket) {
        while (running) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                // expected teardown after close() on stop(), noise otherwise
                if (running) {
                    // A dead listener is dropped from servers. Once all of them are gone, idle()
                    // reports true while running.
                    synchronized(lock) { servers.remove(server) }
                    WLog.ev("bt", "listen-dead", "uuid" to tag, "err" to e.message)
                }
                return
            }
            accepts++
            onAccept()
            talk(tag, socket)
        }
    }

    private fun talk(tag: String, socket: BluetoothSocket) {
        val dev = socket.remoteDevice
        val devName = try {
            // Reading the name can throw SecurityException; the device then logs without one.
            dev?.name
        } catch (_: SecurityException) {
            null
        }
        WLog.ev("bt", "accept", "uuid" to tag,
            "dev" to WLog.maskMac(dev?.address), "devName" to devName)
        AppLog.i("BT carlife: ГУ подключилась по Bluetooth ($tag, ${devName ?: "?"})")
        CarLifeState.btProbe = "ГУ подключилась ($tag, ${devName ?: "?"})"

        val t0 = SystemClock.elapsedRealtime()
        // A fresh parser per socket keeps bytes from an old connection out of this one.
        val parser = BtFrameParser()
        // the new socket replaces any previous control channel
        active?.let { try { it.close() } catch (_: IOException) {} }
        active = socket
        ipRequested = false
        // Cancels any re-arm chain bound to the previous socket.
        rejoinGen++
        rejoining = false
        var why = "?"

        try {
            val inp = socket.inputStream
            // short pause before the first frame
            Thread.sleep(300)
            send(socket, BtMsg.MD_WIRELESS_INFO_REQUEST) // hello
            // TARGET_INFO_REQUEST goes out once, on the first HU_WIRELESS_INFO reply
            var asked = false

            val buf = ByteArray(1024)
            while (running) {
                val n = inp.read(buf)
                if (n < 0) { why = "EOF"; break }
                for (f in parser.feed(buf, n)) {
                    val fields: List<Pair<String, Any?>> = when (f.type) {
                        BtMsg.HU_STATUS -> BtSummary.status(f.body)
                        BtMsg.HU_WIRELESS_INFO -> BtSummary.wirelessInfo(f.body)
                        BtMsg.HU_TARGET_INFO -> BtSummary.targetInfo(f.body)
                        else -> listOf("shape" to BtSummary.shape(f.body))
                    }
                    WLog.ev("bt", "rx", "type" to BtMsg.name(f.type),
                        "len" to f.body.size, *fields.toTypedArray())

                    when (f.type) {
                        BtMsg.HU_WIRELESS_INFO -> {
                            CarLifeState.btProbe = "ГУ ответила: " +
                                fields.joinToString(" ") { "${it.first}=${it.second}" }
                            // asked is per socket. Repeated HU_WIRELESS_INFO replies don't resend the
                            // request, but a new connection asks again.
                            if (!asked) {
                                send(socket, BtMsg.MD_TARGET_INFO_REQUEST)
                                asked = true
                            }
                        }

                        BtMsg.HU_TARGET_INFO -> {
                            CarLifeState.btProbe = "ГУ прислала реквизиты Wi-Fi Direct, вхожу в группу"
                            // An unparsable TARGET_INFO leaves lastTarget unchanged and starts no
                            // join.
                            val t = P2pTarget.parse(f.body)
                            if (t == null) {
                                WLog.ev("p2p", "off", "why" to "TARGET_INFO не разобран")
                            } else {
                                lastTarget = t
                                onTargetInfo(dev?.address)
                                p2p.start(t) // join the head unit's group
                            }
                        }

                        BtMsg.HU_IP_REQUEST -> {
                            // group-join answer can cross this request - store the request and send as soon
                            // as both address and group are ready.
                            ipRequested = true
                            CarLifeState.btProbe = "ГУ просит IP телефона" +
                                if (p2pIp == null) ", жду вход в группу" else ""
                            sendIpIfReady()
                        }
                    }
                }
            }
            // why is still "?" here only when the loop ended because running went false.
            if (why == "?") why = "остановлено"
        } catch (e: Exception) {
            why = "ошибка: ${e.message}"
        } finally {
            // Clear active only if this reader still owns it. A newer talk() may already have
            // replaced it, and that session must stay intact.
            if (active === socket) active = null
            try { socket.close() } catch (_: IOException) {}
            WLog.ev("bt", "close", "why" to why,
                "aliveMs" to (SystemClock.elapsedRealtime() - t0),
                "skipped" to parser.skipped)
        }
    }

    // every outbound frame (reader+rejoin) takes txLock: single OutputStream,
    // frame bytes must not interleave
    private fun send(socket: BluetoothSocket, type: Int, body: ByteArray? = null) {
        // The whole frame is written and flushed under one lock. Frames from the reader and
        // bt-rejoin threads therefore never interleave.
        synchronized(txLock) {
            socket.outputStream.write(BtMsg.frame(type, body))
            socket.outputStream.flush()
        }
        WLog.ev("bt", "tx", "type" to BtMsg.name(type), "len" to (body?.size ?: 0))
    }

    private fun onP2pJoined(addr: Inet4Address) {
        p2pIp = addr.hostAddress
        CarLifeState.btProbe =
            "телефон в группе ГУ (${addr.hostAddress})" +
            if (ipRequested) "" else ", ГУ ещё не просила IP"
        if (rejoining) {
            WLog.ev("p2p", "rejoin-joined", "ipRequested" to ipRequested)
            rejoining = false
        }
        // supersede any pending re-arm
        rejoinGen++
        onJoined()
        sendIpIfReady()
    }

    // the head unit's group went away while Bluetooth is still up:
    // ask the head unit for fresh target info
    private fun onP2pLost() {
        p2pIp = null
        val s = active
        // Without a running Bluetooth session there is no one to ask for target info. Only the
        // group address is cleared.
        if (!running || s == null) return
        rejoining = true
        // Each re-arm chain carries the generation it started with. Any later increment (stop, a
        // new Bluetooth session, a successful join or a Bluetooth drop) makes every step already
        // posted for this chain return without acting.
        val g = ++rejoinGen
        WLog.ev("p2p", "rejoin-arm", "cached" to (lastTarget != null))
        AppLog.i("Wi-Fi Direct: группа ГУ распалась, Bluetooth жив - " +
            "сама прошу у ГУ реквизиты")
        scheduleRejoin(g, s, 0)
    }

    // next step after P2pPolicy's delay; no delay means give up
    private fun scheduleRejoin(g: Int, s: BluetoothSocket, a: Int) {
        // A null delay for attempt a ends the chain. No step is posted after that.
        P2pPolicy.rejoinDelayMs(a)?.let { ms ->
            main.postDelayed({ rejoinStep(g, s, a) }, ms)
        } ?: run {
            WLog.ev("p2p", "rejoin-give-up", "attempts" to a)
            AppLog.i("Wi-Fi Direct: ГУ не подняла группу за $a запросов, " +
                "жду переподключения Bluetooth")
        }
    }

    private fun rejoinStep(g: Int, s: BluetoothSocket, a: Int) {
        // superseded, stopped, session replaced or group already back - go quiet
        if (g != rejoinGen || !running || active !== s || p2pIp != null) return
        // too many attempts: drop Bluetooth and wait for the head unit to reconnect
        if (P2pPolicy.rejoinDropBt(a)) {
            rejoining = false
            rejoinGen++
            WLog.ev("p2p", "rejoin-drop-bt", "attempts" to a)
            AppLog.i("Wi-Fi Direct: ГУ не подняла группу за $a запросов, рву Bluetooth - " +
                "жду, пока она переподключится")
            CarLifeState.btProbe = "Bluetooth сброшен, жду переподключения ГУ"
            // The group join is stopped before the socket is closed.
            p2p.stop("сброс BT")
            try { s.close() } catch (_: IOException) {}
            return
        }
        // first attempt: retry the cached target right away
        if (a == 0) {
            lastTarget?.let { t ->
                WLog.ev("p2p", "rejoin-cached")
                p2p.start(t)
            }
        }
        // rejoinStep runs on the main looper. The blocking socket write goes to its own thread so
        // it cannot stall that looper.
        Thread({
            try {
                WLog.ev("p2p", "rejoin-ask", "n" to (a + 1))
                send(s, BtMsg.MD_TARGET_INFO_REQUEST)
            } catch (e: IOException) {
                WLog.ev("bt", "tx-fail", "type" to "TARGET_INFO_REQUEST", "err" to e.message)
            }
        }, "bt-rejoin").apply { isDaemon = true }.start()
        // The next step is posted whether or not the send succeeds. Its guard checks again whether
        // this chain still matters.
        scheduleRejoin(g, s, a + 1)
    }

    private fun sendIpIfReady() {
        val ip = p2pIp ?: return
        val s = active ?: return
        if (!ipRequested) return
        try {
            send(s, BtMsg.MD_WIFI_IP, BtMsg.wifiIp(ip))
            // Cleared only after a successful write. If the write throws, the request stays
            // pending, so the next onP2pJoined retries the send.
            ipRequested = false
            CarLifeState.btProbe = "отдал ГУ IP $ip, жду TCP от ГУ"
            AppLog.i("BT carlife: отдал ГУ адрес телефона $ip")
        } catch (e: IOException) {
            WLog.ev("bt", "tx-fail", "type" to "WIFI_IP", "err" to e.message)
        }
    }

}
