package com.torravel.headswap.link.bt

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.torravel.headswap.AppLog
import com.torravel.headswap.link.diag.WLog
import com.torravel.headswap.link.wifi.HotspotDetect
import com.torravel.headswap.link.wifi.LanIface
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Вход телефона в группу Wi-Fi Direct ГУ на WifiP2pManager: по SSID из P2pTarget (connect() без
 * discover) либо по имени пира (discover + connect с groupOwnerIntent=0). IP берётся из
 * локального p2p-интерфейса. Распавшаяся группа — авто-стоп и onLost.
 */
class P2pJoin(
    private val ctx: Context,
    /** Wi-Fi Direct занят (BUSY) при включённой точке доступа на телефоне. */
    private val onBusy: () -> Unit = {},
    /** Wi-Fi выключен (false) — ждём включения; включён (true) — входим. */
    private val onWifi: (enabled: Boolean) -> Unit = {},
    private val onJoined: (ip: Inet4Address) -> Unit,
    private val onLost: () -> Unit = {}
) {
    private companion object {
        const val JOIN_TIMEOUT_MS = 30_000L
        const val IP_RETRY_MS = 500L
        const val IP_ATTEMPTS = 30
        /** Период переопроса; на нём же аварийные reinit/рестарт discovery. */
        const val DISCOVER_RETRY_MS = 15_000L
        /** connect() на пира не вернулся дольше — отменить и пробовать заново. */
        const val CONNECT_STALE_MS = 20_000L
        /** С каких discoverPeers-фейлов подряд чиним канал reinit'ом. */
        const val REINIT_AFTER_FAILS = 2
    }

    private val mgr: WifiP2pManager? = ctx.getSystemService(WifiP2pManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var target: P2pTarget? = null
    private var startedAt = 0L

    /** взведён и ушёл на Wi-Fi-гейт: при вкл зайдём сами */
    private var waitingWifi = false
    /** discover шёл (не SSID-вход): нужен onPeers и повторный опрос на таймере */
    private var peerMode = false
    private var connecting = false
    private var connectAt = 0L
    private var formed = false
    private var joinedIp: Inet4Address? = null
    /** p2p-интерфейс, из которого взят IP */
    @Volatile private var iface: LanIface? = null
    /** адрес лежит в сети нашего p2p-интерфейса */
    fun owns(a: InetAddress): Boolean = iface?.contains(a) == true
    /** число запусков discover за вход */
    private var discoverRuns = 0
    /** подряд неуспешных discoverPeers: ≥REINIT_AFTER_FAILS → reinit канала */
    private var discoverFails = 0
    /** сообщение о BUSY уходит один раз за вход */
    private var busyReported = false
    /** токен вызова: все callback'и закрытого прогона глушатся */
    private var gen = 0

    /** есть ли разрешение на Wi-Fi Direct (NEARBY_WIFI_DEVICES с API 33, иначе геолокация) */
    fun hasPermission(): Boolean {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    }

    // All state is changed only on the main thread. The result only tells whether the post was
    // queued.
    fun start(t: P2pTarget): Boolean = main.post { startMain(t) }
    fun stop(why: String): Boolean = main.post { stopMain(why) }

    // ---- на main ----

    private fun startMain(t: P2pTarget) {
        // группа числится поднятой, а p2p-интерфейса уже нет — считаем её потерянной
        if (target != null && joinedIp != null && p2pIface() == null) {
            WLog.ev("p2p", "lost", "how" to "нет p2p-интерфейса при новом TARGET_INFO")
            // Drops the stale state first, so the policy below sees active = false and this
            // TARGET_INFO starts a new run.
            lostMain()
        }
        // ветвление по новому TARGET_INFO — в P2pPolicy.onTarget
        val age = System.currentTimeMillis() - startedAt
        when (P2pPolicy.onTarget(
            active = target != null,
            joined = joinedIp != null,
            same = target?.sameAs(t) == true,
            ageMs = age,
            freshMs = JOIN_TIMEOUT_MS
        )) {
            P2pOnTarget.SKIP -> {
                if (joinedIp != null) WLog.ev("p2p", "skip", "why" to "уже в группе")
                else WLog.ev("p2p", "skip", "why" to "попытка идёт", "ageMs" to age)
                return
            }
            P2pOnTarget.RESTART -> {
                WLog.ev("p2p", "restart", "why" to "новый TARGET_INFO", "peerMode" to peerMode, "waitingWifi" to waitingWifi)
                // After the stop this falls through and starts again with the new target.
                stopMain("рестарт")
            }
            P2pOnTarget.START -> Unit // первый вход
        }
        val m = mgr
        if (m == null) { fail("нет WifiP2pManager"); return }
        if (!hasPermission()) { fail("нет разрешения «Устройства поблизости»"); return }

        // Bumping gen makes every callback from an earlier run see a mismatched token and return,
        // so a late result can't touch this run's state.
        gen++
        target = t
        startedAt = System.currentTimeMillis()
        // Looper.getMainLooper() keeps the channel callbacks on the main thread, where all this
        // state lives.
        channel = m.initialize(ctx, Looper.getMainLooper()) {
            WLog.ev("p2p", "channel-lost")
        }
        // Registered before the Wi-Fi check, so a later STATE_CHANGED to enabled can open the
        // Wi-Fi gate.
        registerReceiver()

        WLog.ev("p2p", "start", "bySsid" to t.canJoinBySsid, "peerName" to (t.deviceName != null), "freq" to t.freqMhz)
        AppLog.i("Wi-Fi Direct: вхожу в группу ГУ (${if (t.canJoinBySsid) "по ssid" else "по имени пира"})")

        // Wi-Fi выключен: ждём STATE_CHANGED с включением
        if (!wifiEnabled()) {
            waitingWifi = true
            WLog.ev("p2p", "wifi-off")
            AppLog.i("Wi-Fi Direct: Wi-Fi на телефоне выключен, жду включения")
            onWifi(false)
            return
        }
        onWifi(true)
        // Not null here because it was assigned just above on the same thread.
        begin(m, channel!!, t)
    }

    /** Включён ли Wi-Fi. Нет сервиса или нет доступа — считаем включённым */
    private fun wifiEnabled(): Boolean = try {
        val wm = ctx.getSystemService(WifiManager::class.java)
        // With no service, this counts as enabled and the join is attempted.
        wm == null || wm.isWifiEnabled
    } catch (_: SecurityException) { true }

    /** Собственно вход — дёргается из старта и из STATE on (после Wi-Fi-гейта). */
    private fun begin(m: WifiP2pManager, ch: WifiP2pManager.Channel, t: P2pTarget) {
        // Clears timers left by a previous begin(), so a second call doesn't double the timeout
        // and retry loops.
        main.removeCallbacks(onTimeout)
        main.removeCallbacks(retry)
        if (t.canJoinBySsid) joinBySsid(m, ch, t) else discoverPeers(m, ch)
        main.postDelayed(onTimeout, JOIN_TIMEOUT_MS)
        // периодический переопрос
        main.postDelayed(retry, DISCOVER_RETRY_MS)
    }

    /** STATE_CHANGED: Wi-Fi включился после Wi-Fi-гейта → зайти. */
    private fun onP2pState(enabled: Boolean) {
        val m = mgr ?: return
        val ch = channel ?: return
        val t = target ?: return
        if (enabled) {
            if (waitingWifi) {
                waitingWifi = false
                WLog.ev("p2p", "wifi-on")
                AppLog.i("Wi-Fi Direct: Wi-Fi включён, вхожу в группу ГУ")
                onWifi(true)
                begin(m, ch, t)
            }
        }
    }

    // ---- вход по SSID или по имени пира ----

    private fun joinBySsid(m: WifiP2pManager, ch: WifiP2pManager.Channel, t: P2pTarget) {
        // The !! checks throw NullPointerException, and invalid values make the builder throw.
        // Both are RuntimeException, so both fall back to joining by peer name.
        val cfg = try {
            WifiP2pConfig.Builder()
                .setNetworkName(t.ssid!!)
                .setPassphrase(t.passphrase!!)
                .apply { t.freqMhz?.let { setGroupOperatingFrequency(it) }
                    ?: setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_AUTO) }
                .build()
        } catch (e: RuntimeException) {
            // невалидный ssid/passphrase: пробуем по имени пира
            WLog.ev("p2p", "ssid-config-fail", "err" to e.javaClass.simpleName)
            discoverPeers(m, ch)
            return
        }
        val g = gen
        connecting = true
        m.connect(ch, cfg, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { if (g == gen) WLog.ev("p2p", "connect", "mode" to "ssid", "res" to "invited") }
            override fun onFailure(reason: Int) {
                if (g != gen) return
                WLog.ev("p2p", "connect", "mode" to "ssid", "res" to "fail", "reason" to reasonName(reason))
                connecting = false
                // target is checked in case stop ran on this thread before the failure arrived.
                if (target != null) discoverPeers(m, ch) // ssid не прошёл → пробуй по имени
            }
        })
    }

    internal fun discoverPeers(m: WifiP2pManager, ch: WifiP2pManager.Channel) {
        // With no peer name there is nothing to match. The run is left as it is and only a log
        // line is written.
        if (target?.deviceName == null) { fail("нет имени пира ГУ"); return }
        peerMode = true
        // The first run is n = 1. Later runs also query the peers already cached, without waiting
        // for PEERS_CHANGED.
        val n = ++discoverRuns
        val g = gen
        m.discoverPeers(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                if (g != gen) return; discoverFails = 0
                WLog.ev("p2p", "discover", "res" to "ok", "n" to n)
            }
            override fun onFailure(reason: Int) {
                if (g != gen) return; discoverFails++
                val hs = hotspotUp()
                WLog.ev("p2p", "discover", "res" to "fail", "reason" to reasonName(reason), "n" to n, "hotspot" to hs)
                // BUSY при поднятой точке доступа: сообщаем один раз за вход
                if (reason == WifiP2pManager.BUSY && hs && !busyReported && target != null) {
                    // Reset in stopMain, so it is reported again on the next run.
                    busyReported = true
                    AppLog.i("Wi-Fi Direct занят (BUSY): включена точка доступа на телефоне")
                    onBusy()
                }
            }
        })
        // повторный запуск: сразу смотрим уже найденных пиров
        if (n > 1) onPeers()
    }

    // ---- peers → ищем пира по запечённому target.deviceName ----

    private fun onPeers() {
        val m = mgr ?: return
        val ch = channel ?: return
        val t = target ?: return
        val name = t.deviceName ?: return
        if (!peerMode || connecting || joinedIp != null) return
        val g = gen
        m.requestPeers(ch) { peers ->
            if (g != gen) return@requestPeers
            // Match on the exact device name. With duplicates, the first one in the list wins.
            val dev = peers.deviceList.firstOrNull { it.deviceName == name }
            // connecting is checked again here because another requestPeers reply may have started
            // a connect while this one was pending.
            if (dev == null || connecting || target == null) return@requestPeers
            connecting = true
            connectAt = System.currentTimeMillis()
            WLog.ev("p2p", "peer", "matched" to true, "status" to dev.status)
            // WPS PBC, GO-intent 0: владельцем группы должно быть ГУ
            val cfg = WifiP2pConfig().apply {
                deviceAddress = dev.deviceAddress
                wps.setup = WpsInfo.PBC
                // GO intent ranges from 0 to 15. A value of 0 asks for the lowest chance of this
                // phone becoming the group owner.
                groupOwnerIntent = 0
            }
            m.connect(ch, cfg, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { if (g == gen) WLog.ev("p2p", "connect", "mode" to "peer", "res" to "invited") }
                override fun onFailure(reason: Int) {
                    if (g != gen) return
                    WLog.ev("p2p", "connect", "mode" to "peer", "res" to "fail", "reason" to reasonName(reason))
                    connecting = false
                }
            })
        }
    }

    // ---- connection changed → поднял группу → IP ----

    private fun onConnectionChanged() {
        val m = mgr ?: return
        val ch = channel ?: return
        val g = gen
        m.requestConnectionInfo(ch) { info ->
            if (g != gen || target == null) return@requestConnectionInfo
            if (info?.groupFormed == true) {
                formed = true
                // телефон всё же стал владельцем — только логируем
                if (info.isGroupOwner) {
                    WLog.ev("p2p", "formed", "owner" to "phone", "note" to "ждали ГУ владельцем")
                }
                awaitIp(g, 0)
            } else {
                formed = false
                // A lost group counts only after an IP was taken. A failed formation before that
                // just waits.
                if (joinedIp != null) { WLog.ev("p2p", "lost"); lostMain() }
            }
        }
    }

    /** IP ищем в локальных p2p-интерфейсах, до IP_ATTEMPTS раз через IP_RETRY_MS. */
    private fun awaitIp(g: Int, attempt: Int) {
        // Repeated CONNECTION_CHANGED broadcasts each start awaitIp. The joinedIp check makes sure
        // onJoined fires only once per run.
        if (g != gen || target == null || joinedIp != null) return
        val li = p2pIface()
        if (li != null) {
            iface = li
            joinedIp = li.ip
            main.removeCallbacks(onTimeout) // IP получен — таймер входа больше не нужен
            WLog.ev("p2p", "joined", "iface" to li.toString())
            AppLog.i("Wi-Fi Direct: вошли в группу ГУ, адрес телефона ${li.ip.hostAddress}")
            onJoined(li.ip)
            return
        }
        // Attempt 0 runs right away, then up to 30 retries 500 ms apart. That is about 15 s, which
        // matches waitedMs = 500 * 30, before giving up with only a log entry.
        if (attempt < IP_ATTEMPTS) main.postDelayed({ awaitIp(g, attempt + 1) }, IP_RETRY_MS)
        else WLog.ev("p2p", "no-ip", "waitedMs" to IP_RETRY_MS * IP_ATTEMPTS)
    }

    // ---- утилиты ----

    /** Включена ли точка доступа на телефоне. */
    private fun hotspotUp(): Boolean = HotspotDetect.isUp(ctx)

    private fun reasonName(r: Int) = when (r) {
        WifiP2pManager.P2P_UNSUPPORTED -> "unsupported"
        WifiP2pManager.ERROR -> "error"
        WifiP2pManager.BUSY -> "busy"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "no_service_requests"
        else -> r.toString()
    }

    // Takes the first IPv4 address on an up interface whose name starts with "p2p". With no
    // broadcast address, the host's own address is used.
    private fun p2pIface(): LanIface? = NetworkInterface.getNetworkInterfaces()?.toList()
        ?.filter { it.name.startsWith("p2p") && it.isUp }
        ?.flatMap { ni -> ni.interfaceAddresses.mapNotNull { ia ->
            val v4 = ia.address as? Inet4Address ?: return@mapNotNull null
            LanIface(
                name = ni.name,
                ip = v4,
                prefix = ia.networkPrefixLength.toInt(),
                broadcast = (ia.broadcast as? Inet4Address) ?: v4
            )
        } }
        ?.firstOrNull()

    private fun registerReceiver() {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.action) {
                    // If the extra is missing it reads as -1, which counts as disabled.
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION ->
                        onP2pState(i.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> onPeers()
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> onConnectionChanged()
                }
            }
        }
        val f = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        }
        // Other apps can't send to this receiver, but the system's p2p broadcasts still reach it.
        ctx.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        receiver = r
    }

    private fun fail(why: String) {
        WLog.ev("p2p", "off", "why" to why)
        AppLog.i("Wi-Fi Direct: $why")
    }

    /** Группа распалась: стоп и ждём новый TARGET_INFO. */
    private fun lostMain() {
        AppLog.i("Wi-Fi Direct: группа ГУ распалась, жду от ГУ новый TARGET_INFO")
        stopMain("группа распалась")
        onLost()
    }

    private fun stopMain(why: String) {
        // Bumped first, so listeners still in flight after stop find g != gen and do nothing.
        gen++
        main.removeCallbacks(onTimeout); main.removeCallbacks(retry)
        // Swallows the exception thrown when the receiver is already unregistered.
        receiver?.let { try { ctx.unregisterReceiver(it) } catch (_: IllegalArgumentException) {} }
        receiver = null
        val m = mgr; val ch = channel
        if (m != null && ch != null) {
            // discovery is stopped only if it was started. The group is removed if a connect was
            // in progress or an IP was taken.
            if (peerMode) m.stopPeerDiscovery(ch, null)
            if (connecting || joinedIp != null) m.removeGroup(ch, null)
            ch.close()
        }
        if (target != null) WLog.ev("p2p", "stop", "why" to why, "joined" to (joinedIp != null))
        // startedAt is not reset. The next START uses its own fresh value.
        channel = null; target = null; connecting = false; peerMode = false
        waitingWifi = false; discoverRuns = 0; busyReported = false; discoverFails = 0
        formed = false; joinedIp = null; iface = null
    }

    /** Таймер входа: не вошли за JOIN_TIMEOUT_MS — только пишем в лог. */
    private val onTimeout = Runnable {
        // Only logs. The retry loop goes on trying after the timeout.
        if (target == null || joinedIp != null) return@Runnable
        WLog.ev("p2p", "timeout", "ms" to JOIN_TIMEOUT_MS, "peerMode" to peerMode)
        AppLog.i("Wi-Fi Direct: за ${JOIN_TIMEOUT_MS / 1000} с в группу ГУ не вошли")
    }

    /**
     * Периодический переопрос раз в [DISCOVER_RETRY_MS]: отмена зависшего connect, reinit канала
     * после [REINIT_AFTER_FAILS] фейлов discover подряд, иначе повторный discover.
     */
    private val retry = object : Runnable {
        override fun run() {
            // Returning here skips the repost at the end, so the loop ends for good once joined or
            // stopped. begin() starts it again.
            val m = mgr ?: return; val ch = channel ?: return
            if (target == null || joinedIp != null) return
            if (peerMode) {
                // The stale check only runs while the group isn't formed. After formation the wait
                // is for the IP, and cancelConnect would break the group.
                if (connecting && !formed && System.currentTimeMillis() - connectAt > CONNECT_STALE_MS) {
                    WLog.ev("p2p", "connect-stale", "ms" to CONNECT_STALE_MS)
                    m.cancelConnect(ch, null)
                    connecting = false
                }
                if (!connecting) {
                    // With 2 failures in a row, discovery is restarted on a fresh channel instead
                    // of the old one. The counter is cleared before the new discoverPeers, which
                    // starts counting from 0.
                    if (discoverFails >= REINIT_AFTER_FAILS) {
                        WLog.ev("p2p", "reinit", "fails" to discoverFails)
                        ch.close()
                        // The old channel is already closed, so the new one replaces the field
                        // before discovery uses it.
                        channel = m.initialize(ctx, Looper.getMainLooper()) {
                            WLog.ev("p2p", "channel-lost")
                        }
                        discoverFails = 0
                        discoverPeers(m, channel!!)
                    } else if (discoverFails > 0) {
                        // мягкий путь: гасим discovery и по её завершении запускаем заново
                        m.stopPeerDiscovery(ch, object : WifiP2pManager.ActionListener {
                            // The token is taken when retry creates this listener. again() also
                            // checks channel === ch, so a reinit or restart before
                            // stopPeerDiscovery answers drops the restart.
                            private val g = gen
                            override fun onSuccess() { again() }
                            override fun onFailure(reason: Int) { again() }
                            private fun again() {
                                if (g == gen && channel === ch && target != null && joinedIp == null && !connecting) {
                                    discoverPeers(m, ch)
                                }
                            }
                        })
                    } else discoverPeers(m, ch)
                }
            }
            main.postDelayed(this, DISCOVER_RETRY_MS)
        }
    }
}
