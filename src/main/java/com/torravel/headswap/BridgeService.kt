/*
 * Runs the foreground bridge between the head unit's CarLife link and the Android Auto or desktop
 * side. There are three ways in: the USB accessory, a tcp6 listener loop, or a box reached over
 * Bluetooth. Each ends in run(), which builds a CarlifeSession on the shared AaBridgeCore and
 * reuses or creates the BridgeHost. When a session closes, onSessionClosed clears the static
 * session and the host's grace decides whether the bridge still counts as running; the host's
 * teardown stops the service once no session or listener remains. A single "bridge" scheduler
 * carries the core's tick and every session's timers, and the main looper drives the notification
 * refresh.
 */
package com.torravel.headswap

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaCreds
import com.torravel.headswap.aa.AaLifecycle
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.aa.AapOptions
import com.torravel.headswap.aa.AapSession
import com.torravel.headswap.aa.BridgeHost
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.aa.DesktopNavHints
import com.torravel.headswap.aa.DesktopVideoSelection
import com.torravel.headswap.aa.EqLive
import com.torravel.headswap.aa.MetaRelay
import com.torravel.headswap.aa.PhoneMicCapture
import com.torravel.headswap.aa.RefDecoder
import com.torravel.headswap.autosrv.AutoOutcome
import com.torravel.headswap.autosrv.AutoResult
import com.torravel.headswap.autosrv.AutoServer
import com.torravel.headswap.autosrv.AutoServerPolicy
import com.torravel.headswap.autosrv.Trigger
import com.torravel.headswap.dex.DelegatedDexConnector
import com.torravel.headswap.dex.DesktopAudioCapture
import com.torravel.headswap.dex.DesktopAudioOutputLease
import com.torravel.headswap.dex.DesktopAudioState
import com.torravel.headswap.dex.DesktopKeys
import com.torravel.headswap.dex.DesktopMediaMeta
import com.torravel.headswap.dex.DesktopMusicPlayback
import com.torravel.headswap.dex.DexPrefs
import com.torravel.headswap.dex.UsbDetachPolicy
import com.torravel.headswap.link.CarTransport
import com.torravel.headswap.link.LinkSetupException
import com.torravel.headswap.link.StreamTransport
import com.torravel.headswap.link.Tcp6Listener
import com.torravel.headswap.link.TransportCaps
import com.torravel.headswap.link.box.BoxConnector
import com.torravel.headswap.link.box.BoxNoLinkException
import com.torravel.headswap.link.bt.CarlifeBtProbe
import com.torravel.headswap.link.car.AclCmd
import com.torravel.headswap.link.car.CarNetwork
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.CarWifi
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.link.car.WlPolicy
import com.torravel.headswap.link.car.WlStage
import com.torravel.headswap.link.wifi.HotspotBeacon
import com.torravel.headswap.link.wifi.LanIface
import com.torravel.headswap.ui.DesktopHomeStatus
import com.torravel.headswap.ui.HeadswapStatus
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Foreground-сервис моста: CarLife-сессия с ГУ по USB-аксессуару (без действия) или по Wi-Fi
 * ([ACTION_WIFI_B_AUTO]: слушатель tcp6, пока ГУ ищет телефон; [AclCmd.BOX_AUTO]: бокс), мост Android Auto → ГУ через [AaBridgeCore] и
 * [BridgeHost]; [ACTION_STOP] гасит всё.
 */
class BridgeService : Service() {
    /**
     * One daemon thread shared by the core's tick, the host and each session's heartbeat and
     * delayed commands, so those tasks never run at the same time.
     */
    private lateinit var scheduler: ScheduledExecutorService
    private lateinit var core: AaBridgeCore
    /**
     * Kept across sessions while it is not dead; created lazily by run() through newHost() and
     * dropped only by stopAll().
     */
    private var host: BridgeHost? = null
    /**
     * Written by the wifi-b thread; stop and auto-off abort it and set it to null, and the thread
     * compares against its own listener to know when to quit.
     */
    @Volatile private var listener: Tcp6Listener? = null
    /** The desktop engine when the bridge runs in the desktop mode; its audio, media and music go with it. */
    @Volatile private var desktop: DelegatedDexConnector? = null
    /**
     * Runs the notification tick and every desktop audio attach, detach and close, all posted
     * here.
     */
    private val main = Handler(Looper.getMainLooper())
    private val desktopAudio by lazy { DesktopAudioCapture(this) }
    /** The ways the head unit finds the phone while [listen] waits: beacon, car network, Bluetooth. */
    private var beacon: HotspotBeacon? = null
    private var carNet: CarNetwork? = null
    private var btProbe: CarlifeBtProbe? = null
    /**
     * Non-null while a box connection is in progress or live; connectBox() returns early on it,
     * and wirelessDown() cancels and releases it.
     */
    @Volatile private var box: BoxConnector? = null
    private val log: (String, Boolean) -> Unit = { s, ui -> AppLog.i(s, ui) }
    /**
     * Started in onCreate() with the core's call-state handler and stopped in onDestroy().
     */
    private lateinit var calls: PhoneCalls

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The core's video mode, transcode and own-IDR flags are read from AaPrefs once here. The
     * provider lambdas read prefs again on every call, so those settings change without a restart.
     */
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "bridge").apply { isDaemon = true } }
        val prefs = AaPrefs(this)
        EqLive.settings = prefs.eq
        core = AaBridgeCore(log).apply {
            videoMode = prefs.videoGeometry.effective(prefs.transcode)
            transcodeEnabled = prefs.transcode
            // With own IDRs on, the splice interval is OWN_IDR_MS and the core gets a reference
            // decoder that logs without showing in the UI.
            if (prefs.ownIdr) {
                spliceMs = OWN_IDR_MS
                refDecoderFactory = { sink -> RefDecoder(sink) { AppLog.i(it, false) } }
            }
            expectFeatureConfig = true
            phoneMic = PhoneMicCapture(this@BridgeService)
            setUsbAudioEnabled(prefs.usbAudio)
            musicRateProvider = { prefs.musicRate }
            mediaChunkProvider = { prefs.mediaChunk }
            voiceChunkProvider = { prefs.voiceChunk }
            ttsPrerollProvider = { prefs.ttsPreroll }
            navChannelProvider = { prefs.navChannel }
            touchDecimationProvider = { prefs.touchDecimation }
            volumeSwipeProvider = { prefs.volumeSwipe }
            dupDownFilterProvider = { prefs.dupDownFilter }
            micModeProvider = { prefs.micMode }
            railHiddenProvider = { DesktopKeys.rail?.hidden() }
            railToggle = { DesktopKeys.rail?.setHidden(it) }
        }
        // The UI state starts from the core's video mode before any session exists.
        CarLifeState.videoMode = core.videoMode
        // Keyframe retries and own IDRs; the desktop engine ticks the core itself.
        scheduler.scheduleWithFixedDelay({ if (desktop == null) runCatching { core.tick() } }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        calls = PhoneCalls(this, true).also { it.start(core::onPhoneCallState) }
        // Published for the companion's static requests; cleared in onDestroy().
        service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, STOP included, must reach startForeground in time.
        startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Removing first keeps repeated starts from stacking several self-reposting tick loops;
        // exactly one loop runs after each start.
        main.removeCallbacks(notifTick); main.post(notifTick)
        when (intent?.action) {
            // stopAll() also calls stopSelf(); NOT_STICKY keeps the service from being restarted.
            ACTION_STOP -> { stopAll("остановлено пользователем"); return START_NOT_STICKY }
            // carAuto must be true before listen(), because the listener loop only runs while it
            // holds.
            ACTION_WIFI_B_AUTO -> { CarLifeState.carAuto = true; listen(intent) }
            ACTION_WIFI_B_AUTO_OFF -> {
                CarLifeState.carAuto = false
                // Aborting and nulling the listener makes the wifi-b thread's identity check fail,
                // so it leaves its loop.
                listener?.abort(); listener = null
                wirelessDown("auto-off")
                CarLifeState.carNet = "idle"
            }
            // Any other action, or a null intent, is treated as a USB accessory start.
            AclCmd.BOX_AUTO.action -> connectBox()
            else -> openUsb()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopAll("сервис уничтожен")
        if (desktop != null) main.post { desktopAudio.close() }
        DesktopMusicPlayback.serviceDestroyed(this, false)
        calls.stop()
        service = null
        scheduler.shutdownNow()
        super.onDestroy()
    }

    /**
     * Takes the first attached accessory. Without one, or without permission, the service stops
     * only when neither a session nor a listener keeps it alive.
     */
    private fun openUsb() {
        val usb = getSystemService(UsbManager::class.java)
        val acc = usb?.accessoryList?.firstOrNull()
        if (acc == null || !usb.hasPermission(acc)) {
            CarLifeState.status = "нет USB-аксессуара"
            if (session == null && listener == null) stopSelf()
            return
        }
        // A null descriptor is reported through fail(); the service keeps running.
        val pfd = usb.openAccessory(acc) ?: run { fail(getString(R.string.svc_bridge_failed)); return }
        CarLifeState.accessory = "${acc.manufacturer} ${acc.model}"
        // The session runs as wired, which later chooses the USB path for desktop audio and detach
        // handling.
        run(StreamTransport.fromPfd(pfd, TransportCaps.USB_AOA, "USB ${acc.model}"), wireless = false)
    }

    /** Wi-Fi B: жду подключения ГУ ко всем tcp6-портам, сессия, по её концу — снова жду. */
    private fun listen(intent: Intent) {
        // Only one listener loop at a time; a repeated WIFI_B_AUTO is ignored while one exists.
        if (listener != null) return
        // Every interface (the hotspot, the car's Wi-Fi, a Wi-Fi Direct group); the debug transport binds its own.
        val bind = InetAddress.getByName(if (DebugTransport.tcp6(intent)) DebugTransport.tcp6Bind(intent) else "::")
        // The beacon, car network and Bluetooth probe start once per loop, not once per round.
        wirelessUp(bind)
        Thread({
            // Wait and round again only while the listener is still the service's own: Stop and auto-off clear it.
            var own: Tcp6Listener? = null
            // On the first round both sides are null, because the guard above ensured no listener;
            // later rounds require the field to still hold this thread's listener.
            while (CarLifeState.carAuto && listener === own) {
                // A bind failure ends the loop for good, whereas an await failure below only logs
                // and tries another round.
                val l = try { Tcp6Listener(bind).open() } catch (e: Exception) { fail("Wi-Fi: ${e.message}"); break }
                listener = l; own = l
                CarLifeState.carNet = "жду ГУ"
                val t = try { l.await(LISTEN_MS, "Wi-Fi B") } catch (e: LinkSetupException) { log(e.message ?: "tcp6", true); continue }
                CarLifeState.carNet = "ГУ подключено"
                CarLifeState.wlStage = WlStage.LINK
                // Runs the session and then polls every 200 ms until it closes; the session's own
                // close path updates the state.
                val s = run(t, wireless = true)
                CarLifeState.wlStage = WlStage.UP
                while (!s.isClosed) Thread.sleep(200)
                // Goes back to WAIT only if auto is still on and no stop or auto-off replaced the
                // listener.
                if (CarLifeState.carAuto && listener === l) CarLifeState.wlStage = WlStage.WAIT
                l.close()
            }
            // Clears the field only if it still holds this thread's listener, so a newer listener
            // started meanwhile is kept.
            if (listener === own) listener = null
        }, "wifi-b").apply { isDaemon = true }.start()
    }

    /**
     * While waiting for the head unit: the beacon on the interfaces the listener binds, the car's
     * network in the modes that join it, the Bluetooth probe for Wi-Fi Direct.
     */
    private fun wirelessUp(bind: InetAddress) {
        // The car network is joined only when the saved mode allows it and a network is
        // configured, and the Bluetooth probe runs only in P2P mode.
        CarLifeState.wlStage = WlStage.WAIT
        val mode = WlModePrefs(this).mode
        // With the "::" wildcard every LAN interface is announced; with a debug bind address only
        // the interface whose IP equals it.
        beacon = HotspotBeacon(ifaces = { LanIface.scan().filter { bind.isAnyLocalAddress || it.ip == bind } })
            .also { it.start() }
        val net = CarWifi(this)
        val ssid = net.ssid
        if (WlPolicy.useCarWifi(mode) && ssid != null && net.isSet()) carNet = CarNetwork(this).also {
            // A successful join marks the saved credentials as proven; losing the network shows
            // NO_LINK.
            it.request(ssid, net.pass, CAR_NET_MS, onAvailable = { net.markProven() },
                onUnavailable = { why -> log("сеть машины: $why", false) },
                onLost = { CarLifeState.wlStage = WlStage.NO_LINK })
        }
        if (mode == WlMode.P2P) btProbe = CarlifeBtProbe(this).also { it.start() }
    }

    /**
     * Each helper is stopped and nulled, so a repeated call, as from auto-off followed by stopAll,
     * does nothing more.
     */
    private fun wirelessDown(why: String) {
        beacon?.stop(why); beacon = null
        carNet?.release(why); carNet = null
        btProbe?.stop(why); btProbe = null
        box?.let { it.cancel(); it.release() }; box = null
        CarLifeState.wlStage = WlStage.OFF
    }

    /** The box: Bluetooth handshake, then its TCP stream carries the session. */
    private fun connectBox() {
        // Guards against a second connection; box is assigned before the thread starts, so a quick
        // repeat returns here.
        if (box != null) return
        val prefs = WlModePrefs(this)
        val b = BoxConnector(this, CarProfile(this).btMac).also { box = it }
        CarLifeState.wlStage = WlStage.WAIT
        CarLifeState.status = getString(R.string.box_connecting)
        Thread({
            val sock = try { b.connect() } catch (e: Exception) {
                box = null
                // Only the box's Wi-Fi failing is NO_LINK; Bluetooth failing (no bonded box, the box off, the handshake) is OFF.
                CarLifeState.wlStage = if (e is BoxNoLinkException) WlStage.NO_LINK else WlStage.OFF
                fail(getString(R.string.box_failed) + ": ${e.message}")
                return@Thread
            }
            // Records the time of the last successful box connection in the mode prefs.
            prefs.boxSeenMs = System.currentTimeMillis()
            CarLifeState.wlStage = WlStage.LINK
            // The socket's streams carry the session, and closing the transport closes the socket.
            val s = run(StreamTransport(sock.getInputStream(), sock.getOutputStream(), TransportCaps.TCP_DEBUG, "box",
                closeFd = { sock.close() }), wireless = true)
            CarLifeState.wlStage = WlStage.UP
            CarLifeState.status = getString(R.string.box_connected)
            while (!s.isClosed) Thread.sleep(200)
            // Releases only if stopAll() has not already released the box and nulled the field.
            if (box === b) { b.release(); box = null; CarLifeState.wlStage = WlStage.OFF }
        }, "box").apply { isDaemon = true }.start()
    }

    /**
     * Sessions may be started from the main thread, the wifi-b thread or the box thread; the lock
     * keeps the replacement of the session one at a time.
     */
    @Synchronized
    private fun run(t: CarTransport, wireless: Boolean): CarlifeSession {
        // Closing the old session runs its onClosed on this thread; the lock is reentrant, so
        // onSessionClosed clears the field before the new session is stored.
        session?.close("новая сессия")
        // newHost() also decides the desktop field, so on a first run it must happen before the
        // config below reads it.
        val h = host?.takeUnless { it.isDead } ?: newHost().also { host = it }
        val prefs = AaPrefs(this)
        val dex = DexPrefs(this)
        // A fresh lease per session: every finished write renews it, and desktop capture asks it
        // whether capturing may go on.
        val lease = DesktopAudioOutputLease(SystemClock.elapsedRealtime())
        // In desktop mode the fps comes from the desktop prefs, and the desktop video selection is
        // derived from the AA geometry and desktop density; otherwise it is null.
        val s = CarlifeSession(t, core,
            SessionConfig(micVrStatus = prefs.micVrStatus, fpsSetting = if (desktop != null) dex.desktopFps else prefs.fpsSetting,
                metaMusic = prefs.metaMusic, metaArt16k = prefs.metaArt16k, metaNavi = prefs.metaNavi, naviField6 = prefs.naviField6,
                desktopVideo = desktop?.let { DesktopVideoSelection.forAaVideo(prefs.videoGeometry, dex.desktopDensity) }),
            ::deviceInfo, scheduler, log, onClosed = { lease.close(); onSessionClosed(it) },
            onHuVideo = { w, h -> prefs.lastHuW = w; prefs.lastHuH = h },
            onWritten = { lease.writeCompleted(SystemClock.elapsedRealtime()) }, thermal = PhoneThermal(this))
        session = s
        // 1 when progress is set in seconds, else 1000.
        MetaRelay.PROGRESS_UNIT = if (prefs.progressSeconds) 1 else 1000
        CarLifeState.running = true
        CarLifeState.wirelessSession = wireless
        CarLifeState.status = "CarLife: рукопожатие (${t.label})"
        // The host learns of the session before the session starts its transport.
        h.onUsbSessionStarted()
        s.start()
        // Desktop audio capture and music playback get the wired flag (true for USB), so they pick
        // the USB or wireless path.
        if (desktop != null) {
            main.post { desktopAudio.attach(core, !wireless) { lease.canCapture(SystemClock.elapsedRealtime()) } }
            DesktopMediaMeta.start(this, core)
            DesktopNavHints.target = core
            DesktopMusicPlayback.attach(this, this, s, !wireless, { CarLifeState.running }, { DesktopAudioState.running })
        }
        updateNotification()
        return s
    }

    /**
     * Called from CarlifeSession.close on whatever thread closed it; it clears the static session
     * under the service lock.
     */
    private fun onSessionClosed(reason: String) {
        val closed = synchronized(this) { session.also { session = null } }
        if (desktop != null) {
            main.post { desktopAudio.detach() }
            DesktopMediaMeta.stop()
            if (DesktopNavHints.target === core) DesktopNavHints.target = null
            // The music playback is told about the closed link only if a session was still stored.
            closed?.let { DesktopMusicPlayback.linkClosed(it, DesktopAudioState.running, false, !CarLifeState.wirelessSession) }
            // Null when there is no UsbManager; otherwise whether any accessory is still attached,
            // which the detach policy weighs with the wired flag.
            val accessory = getSystemService(UsbManager::class.java)?.let { it.accessoryList?.isNotEmpty() == true }
            if (UsbDetachPolicy.confirmedDetached(!CarLifeState.wirelessSession, accessory)) DesktopMusicPlayback.physicalDetach(this)
        }
        CarLifeState.status = "CarLife закрыт: $reason"
        // A non-immediate close lets the host keep Android Auto through a grace period.
        host?.onUsbSessionClosed(immediate = false)
        // The home reads the grace's countdown only while the bridge counts as running.
        CarLifeState.running = host?.isInGrace == true
        updateNotification()
    }

    /**
     * The engine is chosen from the raw bridge mode each time a host is created and kept until the
     * next host.
     */
    private fun newHost(): BridgeHost {
        desktop = if (AaPrefs(this).bridgeMode == BridgeMode.DESKTOP) {
            DelegatedDexConnector(this, core) { reason -> log("рабочий стол: $reason", true) }
        } else null
        return BridgeHost(core, desktop ?: AaConnector(this, core), scheduler, log,
            onTornDown = { if (session == null) { CarLifeState.running = false; if (listener == null) stopSelf() } })
    }

    /**
     * carAuto goes false first so the listener loop cannot start a new round; closing the session
     * triggers onSessionClosed, whose status and running values are then overwritten here.
     */
    private fun stopAll(why: String) {
        CarLifeState.carAuto = false
        listener?.abort(); listener = null
        wirelessDown(why)
        session?.close(why)
        // Immediate close skips the host's grace period.
        host?.onUsbSessionClosed(immediate = true)
        host = null
        CarLifeState.running = false
        CarLifeState.status = "не запущено"
        main.removeCallbacks(notifTick)
        CarLifeState.wireless = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Shows the text in the log, the status and the notification; it does not stop anything.
     */
    private fun fail(text: String) {
        log(text, true)
        CarLifeState.status = text
        updateNotification()
    }

    /**
     * The reported SDK pair comes from DeviceInfo.reportedSdk for the running SDK level, and a
     * null release string is sent as empty.
     */
    private fun deviceInfo(): DeviceInfo {
        val (sdk, sdkInt) = DeviceInfo.reportedSdk(Build.VERSION.SDK_INT)
        return DeviceInfo(board = Build.BOARD, brand = Build.BRAND, device = Build.DEVICE, hardware = Build.HARDWARE,
            manufacturer = Build.MANUFACTURER, model = Build.MODEL, product = Build.PRODUCT,
            release = Build.VERSION.RELEASE ?: "", sdk = sdk, sdkInt = sdkInt, carlifeVersion = Handshake.MD_VERSION,
            carlifeType = Handshake.MD_TYPE_CARLIFE_APP)
    }

    /** What the notification shows: the home state's title and text (the desktop's home: its title and line). */
    private var shown = "" to ""

    /**
     * Picks the desktop home status only when the effective mode for this SDK is the desktop;
     * otherwise the headswap home state.
     */
    private fun homeNotif() = if (BridgeMode.effective(AaPrefs(this).bridgeMode, Build.VERSION.SDK_INT) == BridgeMode.DESKTOP)
        DesktopHomeStatus.current(this).let { it.title.get(this) to it.sub.get(this) }
    else HeadswapStatus.current(this).let { it.notifTitle.get(this) to it.notifText.get(this) }

    /** The notification follows the home state; the wireless line follows the link's stage. */
    private val notifTick = object : Runnable {
        override fun run() {
            CarLifeState.wireless = WL_TEXTS[CarLifeState.wlStage]?.let(::getString)
            if (homeNotif() != shown) updateNotification()
            main.postDelayed(this, NOTIF_TICK_MS)
        }
    }

    /**
     * Also records the shown pair. The stop action is an immutable service intent with
     * ACTION_STOP, which onStartCommand handles only after calling startForeground again.
     */
    private fun notification(): Notification {
        shown = homeNotif()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.notif_channel_bridge), NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 1, Intent(this, BridgeService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_headswap)
            .setContentTitle(shown.first)
            .setContentText(shown.second)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.action_stop), stop).build())
            .build()
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notification())
    }

    /**
     * Сторона Android Auto для [BridgeHost]: сессия с сервером ГУ Android Auto, кадры в [core]. Сервер ГУ
     * перед подключением и после сессии запускает [AutoServer].
     */
    private class AaConnector(private val ctx: Context, private val core: AaBridgeCore) : AaLifecycle {
        /**
         * The latest Android Auto session, used by stop() to ask it to end.
         */
        @Volatile private var aa: AapSession? = null
        /**
         * Set once by stop(); every retry loop, sink wait and reconnect checks it, so a stopped
         * connector never starts again.
         */
        @Volatile private var onStopped: (() -> Unit)? = null

        /**
         * The outcome is ignored here: after the server run, skipped or timed out, connect()
         * always follows.
         */
        override fun start() = serverThen(Trigger.USB_ATTACH) { connect() }

        private fun connect() {
            // Without credentials the home's self-test records the setup error, the core is told
            // the session ended unestablished, and the whole service is stopped with ACTION_STOP.
            val creds = try { AaCreds.load(ctx, AaPrefs(ctx).certSet).creds } catch (e: Exception) {
                AppLog.e("AA: сертификаты не загрузились (head unit)", e)
                // The home's setup error: no certificate, the bridge cannot start.
                AaCreds.selfTest(ctx)
                core.onAaEnded(false)
                ctx.startForegroundService(Intent(ctx, BridgeService::class.java).setAction(ACTION_STOP))
                return
            }
            core.onAaConnecting()
            AaState.running = true
            // lateinit lets the session's own callbacks refer to it.
            lateinit var s: AapSession
            // Media and speech sinks unless the head unit plays sound over Bluetooth; the screen of the video mode.
            // Its sound mode comes in its feature config, which Android Auto may ask ahead of: that is awaited a short while, not once stopped.
            val opts = AapOptions(sdProvider = {
                val end = System.nanoTime() + FEATURE_CONFIG_WAIT_MS * 1_000_000
                while (onStopped == null && core.expectFeatureConfig && !core.featureConfigSeen && System.nanoTime() < end) Thread.sleep(20)
                AaPrefs(ctx).let { core.videoMode.sdOptions(core.audioViaUsb, it.aaDensity, it.carMake, core.marginsAtBottom) }
            })
            // Clears the core's peer only if it is still this session. After an established
            // session that was not stopped, the server runs with AFTER_SESSION and reconnects only
            // on an OK result.
            s = AapSession(creds, core, opts, onLine = { l, ui -> AppLog.i(l, ui) },
                onEstablished = { core.peer = s },
                onClosed = { _, _ ->
                    if (core.peer === s) core.peer = null
                    AaState.running = false
                    core.onAaEnded(s.established)
                    if (!s.connected) AaState.status = "AA: жду сервер ГУ"
                    onStopped?.invoke()
                    if (s.established && onStopped == null)
                        serverThen(Trigger.AFTER_SESSION) { if (it?.result == AutoResult.OK) connect() }
                })
            aa = s
            s.start()
        }

        /** [AutoServer] по [trigger] в своём потоке, повтор, пока телефон заблокирован; затем [then] с исходом. */
        private fun serverThen(trigger: Trigger, then: (AutoOutcome?) -> Unit) = Thread({
            var t = trigger
            var out = autoServer(t)
            while (out?.result == AutoResult.LOCKED && onStopped == null) {
                Thread.sleep(AutoServerPolicy.waitMs(t)); t = Trigger.RETRY; out = autoServer(t)
            }
            if (onStopped == null) then(out)
        }, "aa-autosrv").start()

        /** Прогон [AutoServer], если [AutoServerPolicy] его не пропускает (тогда null); статус — на ГУ и в [AaState]. */
        private fun autoServer(trigger: Trigger): AutoOutcome? {
            // A non-null skip reason is logged and yields null, which the caller still passes to
            // its continuation.
            AutoServerPolicy.skipReason(trigger, AutoServer.isListed(ctx), AutoServer.isConnected, session != null,
                AaState.running, AutoServer.lastLocked, consentHold = AutoServer.consentPending())?.let {
                AutoServer.log("${trigger.label}: $it"); return null
            }
            status(AutoServerPolicy.runningText(trigger))
            val out = AutoServer.await(AutoServer.start(trigger), AutoServerPolicy.waitMs(trigger))
            // A null outcome from the wait is shown as TIMEOUT.
            status(AutoServerPolicy.resultText(trigger, out?.result ?: AutoResult.TIMEOUT))
            return out
        }

        /**
         * Sets the same text in AaState and shows it on the head unit through the core.
         */
        private fun status(text: String) { AaState.status = text; core.showStatus(text) }

        override fun stop(onDone: () -> Unit) {
            // Stored before the stop request, so the session's onClosed sees it, runs it and skips
            // the reconnect; with no session the callback runs at once.
            onStopped = onDone
            val s = aa ?: return onDone()
            s.requestStop("мост остановлен")
        }
    }

    companion object {
        const val ACTION_STOP = "com.example.headswap.STOP"
        const val ACTION_WIFI_B_AUTO = "com.torravel.headswap.WIFI_B_AUTO"
        const val ACTION_WIFI_B_AUTO_OFF = "com.torravel.headswap.WIFI_B_AUTO_OFF"
        private const val CHANNEL = "bridge"
        private const val NOTIF_ID = 1
        private const val LISTEN_MS = 60_000L
        private const val CAR_NET_MS = 30_000L
        private const val TICK_MS = 500L
        /** Own IDRs, when on, at most this often. */
        private const val OWN_IDR_MS = 2_000L
        /** Android Auto's service discovery waits at most this long for the head unit's feature config. */
        private const val FEATURE_CONFIG_WAIT_MS = 3_000L
        private const val NOTIF_TICK_MS = 500L
        /**
         * LINK and UP share the connected text; stages without an entry show no wireless line.
         */
        private val WL_TEXTS = mapOf(WlStage.WAIT to R.string.wl_state_waiting, WlStage.LINK to R.string.wl_state_connected,
            WlStage.UP to R.string.wl_state_connected, WlStage.NO_LINK to R.string.wl_state_lost)

        /**
         * Static, so requestDesktopHome reaches the running service's desktop engine.
         */
        @Volatile private var service: BridgeService? = null
        /**
         * The one live session, set in run() and cleared in onSessionClosed; AaConnector also
         * reads it to decide whether to skip the server.
         */
        @Volatile private var session: CarlifeSession? = null

        /** Показать на ГУ его собственный рабочий стол. */
        fun requestHuDesktop(ctx: Context) {
            // Does nothing while no session is stored.
            session?.goToDesktop()
        }

        /** Заново открыть выбранный домашний экран рабочего стола на экране машины. */
        fun requestDesktopHome(ctx: Context) {
            AppLog.i("рабочий стол: домашний экран ${if (service == null) "- мост не запущен" else "по запросу"}")
            // Without a running service or desktop engine only the log line is written.
            service?.desktop?.showDesktop()
        }
    }
}
