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
import android.os.IBinder
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaCreds
import com.torravel.headswap.aa.AaLifecycle
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.aa.AapCredentials
import com.torravel.headswap.aa.AapSession
import com.torravel.headswap.aa.BridgeHost
import com.torravel.headswap.link.CarTransport
import com.torravel.headswap.link.LinkSetupException
import com.torravel.headswap.link.StreamTransport
import com.torravel.headswap.link.Tcp6Listener
import com.torravel.headswap.link.TransportCaps
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Foreground-сервис моста: CarLife-сессия с ГУ по USB-аксессуару (без действия) или по Wi-Fi
 * ([ACTION_WIFI_B_AUTO]: слушатель tcp6), мост Android Auto → ГУ через [AaBridgeCore] и
 * [BridgeHost]; [ACTION_STOP] гасит всё.
 */
class BridgeService : Service() {
    private lateinit var scheduler: ScheduledExecutorService
    private lateinit var core: AaBridgeCore
    private var host: BridgeHost? = null
    @Volatile private var listener: Tcp6Listener? = null
    private val log: (String, Boolean) -> Unit = { s, ui -> AppLog.i(s, ui) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "bridge").apply { isDaemon = true } }
        core = AaBridgeCore(log).apply { videoMode = AaPrefs(this@BridgeService).videoGeometry }
        CarLifeState.videoMode = core.videoMode
        service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, STOP included, must reach startForeground in time.
        startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        when (intent?.action) {
            ACTION_STOP -> { stopAll("остановлено пользователем"); return START_NOT_STICKY }
            ACTION_WIFI_B_AUTO -> { CarLifeState.carAuto = true; listen(intent) }
            ACTION_WIFI_B_AUTO_OFF -> {
                CarLifeState.carAuto = false
                listener?.abort(); listener = null
                CarLifeState.carNet = "idle"
            }
            else -> openUsb()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopAll("сервис уничтожен")
        service = null
        scheduler.shutdownNow()
        super.onDestroy()
    }

    private fun openUsb() {
        val usb = getSystemService(UsbManager::class.java)
        val acc = usb?.accessoryList?.firstOrNull()
        if (acc == null || !usb.hasPermission(acc)) {
            CarLifeState.status = "нет USB-аксессуара"
            if (session == null && listener == null) stopSelf()
            return
        }
        val pfd = usb.openAccessory(acc) ?: run { fail(getString(R.string.svc_bridge_failed)); return }
        CarLifeState.accessory = "${acc.manufacturer} ${acc.model}"
        run(StreamTransport.fromPfd(pfd, TransportCaps.USB_AOA, "USB ${acc.model}"), wireless = false)
    }

    /** Wi-Fi B: жду подключения ГУ ко всем tcp6-портам, сессия, по её концу — снова жду. */
    private fun listen(intent: Intent) {
        if (listener != null) return
        val bind = InetAddress.getByName(DebugTransport.tcp6Bind(intent))
        Thread({
            while (CarLifeState.carAuto) {
                val l = try { Tcp6Listener(bind).open() } catch (e: Exception) { fail("Wi-Fi: ${e.message}"); break }
                listener = l
                CarLifeState.carNet = "жду ГУ"
                val t = try { l.await(LISTEN_MS, "Wi-Fi B") } catch (e: LinkSetupException) { log(e.message ?: "tcp6", true); continue }
                CarLifeState.carNet = "ГУ подключено"
                val s = run(t, wireless = true)
                while (!s.isClosed) Thread.sleep(200)
                l.close()
            }
            listener = null
        }, "wifi-b").apply { isDaemon = true }.start()
    }

    @Synchronized
    private fun run(t: CarTransport, wireless: Boolean): CarlifeSession {
        session?.close("новая сессия")
        val h = host?.takeUnless { it.isDead } ?: newHost().also { host = it }
        val prefs = AaPrefs(this)
        val s = CarlifeSession(t, core,
            SessionConfig(micVrStatus = prefs.micVrStatus, fpsSetting = prefs.fpsSetting, metaMusic = prefs.metaMusic,
                metaArt16k = prefs.metaArt16k, metaNavi = prefs.metaNavi, naviField6 = prefs.naviField6),
            ::deviceInfo, scheduler, log, onClosed = { onSessionClosed(it) })
        session = s
        CarLifeState.running = true
        CarLifeState.wirelessSession = wireless
        CarLifeState.status = "CarLife: рукопожатие (${t.label})"
        h.onUsbSessionStarted()
        s.start()
        updateNotification()
        return s
    }

    private fun onSessionClosed(reason: String) {
        synchronized(this) { session = null }
        CarLifeState.running = false
        CarLifeState.status = "CarLife закрыт: $reason"
        host?.onUsbSessionClosed(immediate = false)
        updateNotification()
    }

    private fun newHost(): BridgeHost = BridgeHost(core, AaConnector(this, core), scheduler, log,
        onTornDown = { if (session == null && listener == null) stopSelf() })

    private fun stopAll(why: String) {
        CarLifeState.carAuto = false
        listener?.abort(); listener = null
        session?.close(why)
        host?.onUsbSessionClosed(immediate = true)
        host = null
        CarLifeState.running = false
        CarLifeState.status = "не запущено"
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun fail(text: String) {
        log(text, true)
        CarLifeState.status = text
        updateNotification()
    }

    private fun deviceInfo(): DeviceInfo {
        val (sdk, sdkInt) = DeviceInfo.reportedSdk(Build.VERSION.SDK_INT)
        return DeviceInfo(board = Build.BOARD, brand = Build.BRAND, device = Build.DEVICE, hardware = Build.HARDWARE,
            manufacturer = Build.MANUFACTURER, model = Build.MODEL, product = Build.PRODUCT,
            release = Build.VERSION.RELEASE ?: "", sdk = sdk, sdkInt = sdkInt, carlifeVersion = Handshake.MD_VERSION,
            carlifeType = Handshake.MD_TYPE_CARLIFE_APP)
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.notif_channel_bridge), NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 1, Intent(this, BridgeService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_headswap)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(CarLifeState.status)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.action_stop), stop).build())
            .build()
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notification())
    }

    /** Сторона Android Auto для [BridgeHost]: сессия с сервером ГУ Android Auto, кадры в [core]. */
    private class AaConnector(private val ctx: Context, private val core: AaBridgeCore) : AaLifecycle {
        @Volatile private var aa: AapSession? = null
        @Volatile private var onStopped: (() -> Unit)? = null

        override fun start() {
            val creds = try { aaCredentials(ctx) } catch (e: Exception) {
                AppLog.e("AA: сертификат head unit", e); return
            }
            core.onAaConnecting()
            AaState.running = true
            lateinit var s: AapSession
            s = AapSession(creds, core, onLine = { l, ui -> AppLog.i(l, ui) },
                onEstablished = { core.peer = s },
                onClosed = { _, _ ->
                    if (core.peer === s) core.peer = null
                    AaState.running = false
                    core.onAaEnded(s.established)
                    onStopped?.invoke()
                })
            aa = s
            s.start()
        }

        override fun stop(onDone: () -> Unit) {
            val s = aa ?: return onDone()
            onStopped = onDone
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

        /** Сертификат head unit для сессии с Android Auto: набор из настроек, из assets. */
        @Volatile var aaCredentials: (Context) -> AapCredentials = { AaCreds.load(it, AaPrefs(it).certSet).creds }
        @Volatile private var service: BridgeService? = null
        @Volatile private var session: CarlifeSession? = null

        /** Показать на ГУ его собственный рабочий стол. */
        fun requestHuDesktop(ctx: Context) {
            session?.goToDesktop()
        }

        /** Заново открыть выбранный домашний экран рабочего стола на экране машины. */
        fun requestDesktopHome(ctx: Context) {
            AppLog.i("рабочий стол: домашний экран ${if (service == null) "- мост не запущен" else "по запросу"}")
        }
    }
}
