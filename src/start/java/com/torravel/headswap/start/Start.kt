// The program's start: Robolectric hosts the app's activities and services, this class plays the rest of Android and
// the user. It asserts nothing. Run it with README's command; -Dlaunch, -Dstandins and -Dsteps say what to do.
package com.torravel.headswap.start

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.app.Notification
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.ServiceConnection
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.compose.ComposeWindow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torravel.headswap.AppLog
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.aa.AaTranscoder
import com.torravel.headswap.aa.SurfaceVideoInput
import com.torravel.headswap.aa.TranscodeOutput
import com.torravel.headswap.autosrv.AutoServer
import com.torravel.headswap.autosrv.AutoServerService
import com.torravel.headswap.carapp.CarAppCatalog
import com.torravel.headswap.dex.AdbService
import com.torravel.headswap.dex.DelegatedDesktopService
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.dex.PhoneActivationService
import com.torravel.headswap.launcher.EmbedHost
import com.torravel.headswap.launcher.NavigatorPick
import com.torravel.headswap.stubs.AaSettingsStandIn
import com.torravel.headswap.stubs.AaServerStandIn
import com.torravel.headswap.stubs.AndroidKeyStoreStandIn
import com.torravel.headswap.stubs.HeadUnitStandIn
import com.torravel.headswap.stubs.InstrumentationStandIn
import com.torravel.headswap.update.UpdatePrefs
import com.torravel.headswap.stubs.DisplayMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.annotation.GraphicsMode
import adbd.PhoneAdbd
import standin.navigator.NavigatorApp
import standin.navigator.NavigatorService
import standin.update.UpdateServer
import java.io.File
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.security.Security
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi", shadows = [Start.UsbCable::class, TextureSurface::class, Start.DelegatedProcess::class, DisplayMotionEvent::class, Start.Encoder::class, RealSleep::class, InstrumentationStandIn.ShellPermissions::class])
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private lateinit var ctl: ActivityController<out Activity>
    private var hu: HeadUnitStandIn? = null
    private var cable: SocketChannel? = null
    private var adbd: PhoneAdbd? = null
    private val mdns = HashMap<AdbService, NsdServiceInfo>()
    private val answered = HashSet<Any>()
    private val textured = HashSet<Any>()
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var shot = 0
    private var lastLog: String? = null
    private var paired: Any? = null
    private var notes = 0

    @Test fun start() {
        ShadowProcess.setPid(4321) // the app's main process, before its permissions are granted
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // the user let the app install its updates
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        UpdatePrefs(app).server = "http://127.0.0.1:1" // only loopback: the update stand-in, when asked for, replaces it
        val standins = System.getProperty("standins").orEmpty().split(',').filter { it.isNotBlank() }
        standins.forEach(::standIn)
        val launch = System.getProperty("launch") ?: "main"
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        when {
            launch == "usb" -> usb(intent)
            launch.startsWith("cmd:") -> extras(intent, launch.removePrefix("cmd:"))
        }
        ctl = if (launch == "launcher") {
            // The head unit's screen: a secondary display that the desktop mode owns.
            val id = ShadowDisplayManager.addDisplay(System.getProperty("display") ?: "w960dp-h540dp-mdpi")
            DexState.displayId = id
            @Suppress("UNCHECKED_CAST") val cls = Class.forName("com.torravel.headswap.launcher.LauncherActivity") as Class<Activity>
            Robolectric.buildActivity(cls, Intent(app, cls), ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle()).setup()
        } else Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        after("launch")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(arg)
                "back" -> @Suppress("DEPRECATION") ctl.get().onBackPressed()
                "wait" -> waitMs(arg.toLong())
                "cmd" -> ctl.newIntent(extras(Intent(app, ctl.get().javaClass), arg))
                "usb" -> ctl.newIntent(usb(Intent(app, ctl.get().javaClass)))
                "notify" -> notify(arg)
                "track" -> track(arg)
                "call" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(
                    if (arg == "end") TelephonyManager.CALL_STATE_IDLE else TelephonyManager.CALL_STATE_RINGING, arg)
                "answer" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "")
                "acl" -> broadcast(Intent(if (arg == "down") BluetoothDevice.ACTION_ACL_DISCONNECTED else BluetoothDevice.ACTION_ACL_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(CAR)))
                "code" -> app.startService(PhoneActivationService.intent(app, PhoneActivationService.ACTION_CODE).also {
                    // The user types the pairing code into the activation notification's reply field.
                    RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("pairing_code").build()), it,
                        Bundle().apply { putCharSequence("pairing_code", arg) })
                })
                "hu" -> arg.split(' ').map { it.toInt() }.let { if (it.size == 1) hu?.key(it[0]) else hu?.tap(it[0], it[1]) }
                "drag" -> arg.split(' ').map { it.toFloat() }.let { (x1, y1, x2, y2) ->
                    // A finger pressed at the first point, moved in ten steps and lifted at the second, on the screen shown.
                    val v = ComposeWindow.of(ctl.get()) ?: ctl.get().window.decorView
                    val t = android.os.SystemClock.uptimeMillis()
                    for (i in 0..10) {
                        val action = when (i) { 0 -> android.view.MotionEvent.ACTION_DOWN; 10 -> android.view.MotionEvent.ACTION_UP; else -> android.view.MotionEvent.ACTION_MOVE }
                        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16L, action, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0))
                    }
                }
                else -> println("START unknown step '$step'")
            }
            after(step)
        }
        hu?.close(); adbd?.close()
    }

    companion object { const val CAR = "02:00:00:CA:12:01"; const val ADB_CODE = "482916" }

    /** The accessory's file that the phone opens: its end of the USB cable that [usbHeadUnit] lays. */
    @Implements(UsbManager::class)
    class UsbCable : ShadowUsbManager() {
        @Implementation override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor = phoneEnd ?: super.openAccessory(accessory)
        companion object { var phoneEnd: ParcelFileDescriptor? = null }
    }

    /** The head unit's USB accessory attached, permission given, the stand-in on the cable's other end: the intent Android sends. */
    private fun usb(intent: Intent): Intent {
        val acc = UsbAccessory("Baidu", "CarLife", "head unit", "1.0", "", "1")
        shadowOf(app.getSystemService(UsbManager::class.java)).apply { setAttachedUsbAccessory(acc); grantPermission(acc) }
        hu = usbHeadUnit()
        return intent.setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, acc)
    }

    /** A bind to the desktop's helper: Android creates it in its `:delegated` process (here this one, so named while
     *  it answers) and hands its onBind binder to the connection; an unbind reaches its onUnbind. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class DelegatedProcess : ShadowContextImpl() {
        @Implementation override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
            if (service.component?.className != DelegatedDesktopService::class.java.name) return super.bindService(service, conn, flags)
            Handler(Looper.getMainLooper()).post {
                val app = RuntimeEnvironment.getApplication()
                ShadowApplication.setProcessName("${app.packageName}:delegated")
                val b = try { helper.onBind(service) } finally { ShadowApplication.setProcessName(app.packageName) }
                bound[conn] = service
                if (b != null) conn.onServiceConnected(service.component!!, b) else conn.onNullBinding(service.component!!)
            }
            return true
        }
        @Implementation override fun unbindService(conn: ServiceConnection) {
            bound.remove(conn)?.let { helper.onUnbind(it) } ?: super.unbindService(conn)
        }
        companion object {
            private val helper by lazy { Robolectric.buildService(DelegatedDesktopService::class.java).create().get() }
            private val bound = HashMap<ServiceConnection, Intent>()
        }
    }


    /** The desktop's hardware encoder and its GL input, which Robolectric lacks: an input surface that nothing draws into,
     *  and H.264-shaped frames of the desktop's size (the Android Auto stand-in's: config, then an IDR and nine P frames a second)
     *  in place of what it shows. The transcoder of Android Auto's video runs as it is. */
    @Implements(AaTranscoder::class)
    class Encoder {
        @RealObject lateinit var real: AaTranscoder
        private val desktop get() = ReflectionHelpers.getField<Boolean>(real, "directSurface")
        @Implementation fun start() {
            if (!desktop) return reflector(Real::class.java, real).start()
            val out = ReflectionHelpers.getField<TranscodeOutput>(real, "out")
            val (w, h) = listOf("width", "height").map { ReflectionHelpers.getField<Int>(real, it) }
            Thread({
                out.onEncoderConfig(AaServerStandIn.H264.sps(w, h) + AaServerStandIn.H264.pps())
                var n = 0
                while (true) { val key = n % 10 == 0; out.onEncoderFrame(AaServerStandIn.H264.slice(key, n++), key); Thread.sleep(100) }
            }, "desktop-encoder").apply { isDaemon = true }.start()
        }
        @Implementation fun getSurfaceInput(): SurfaceVideoInput? =
            if (desktop) object : SurfaceVideoInput { override val surface = Surface(SurfaceTexture(0)) } else null
        @ForType(AaTranscoder::class) interface Real { @org.robolectric.util.reflector.Direct fun start() }
    }

    /** The USB cable: a loopback socket pair, the phone's end as the accessory's file, the head unit stand-in on the other. */
    private fun usbHeadUnit(): HeadUnitStandIn {
        val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val car = Socket(InetAddress.getLoopbackAddress(), (server.localAddress as InetSocketAddress).port)
        val phone = server.accept().also { cable = it; server.close() }
        UsbCable.phoneEnd = ParcelFileDescriptor(phone.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(phone) as FileDescriptor)
        return HeadUnitStandIn(usb = car).start()
    }

    /** `name,key=value,...` as the command extra and its arguments (numbers go as Int). */
    private fun extras(i: Intent, spec: String): Intent {
        val p = spec.split(',')
        i.putExtra(MainActivity.EXTRA_CMD, p[0])
        p.drop(1).map { it.split('=', limit = 2) }.forEach { (k, v) -> v.toIntOrNull()?.let { i.putExtra(k, it) } ?: i.putExtra(k, v) }
        return i
    }

    /** Android's delivery: receivers registered at run time, and manifest receivers enabled later (Robolectric skips those). */
    private fun broadcast(i: Intent) {
        app.sendBroadcast(i)
        val registered = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.name }
        app.packageManager.queryBroadcastReceivers(i, 0).map { it.activityInfo }.filter {
            it.packageName == app.packageName && it.name !in registered &&
                app.packageManager.getComponentEnabledSetting(ComponentName(app, it.name)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }.forEach { (Class.forName(it.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, i) }
    }

    /** `app|title|text`: another app posts a notification; the system hands it to the app's listener. */
    private fun notify(spec: String) {
        val (pkg, title, text) = spec.split('|').let { Triple(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }) }
        val n = Notification.Builder(app, "start").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setContentText(text).build()
        val sbn = StatusBarNotification(pkg, pkg, ++notes, null, 10_000, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        @Suppress("UNCHECKED_CAST") val cls = Class.forName("com.torravel.headswap.notify.HeadswapNotificationListener") as Class<Service>
        val l = services.getOrPut(cls) { Robolectric.buildService(cls).create() }.get() as NotificationListenerService
        if (notes == 1) l.onListenerConnected()
        l.onNotificationPosted(sbn, null)
    }

    /** `app|artist|title`: another app's player plays a track in its media session. */
    private fun track(spec: String) {
        val p = spec.split('|')
        shadowOf(app).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL)
        val c = MediaController(app, MediaSession(app, p[0]).sessionToken)
        shadowOf(c).setPackageName(p[0])
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, p.getOrElse(1) { "" })
            .putString(MediaMetadata.METADATA_KEY_TITLE, p.getOrElse(2) { "" }).putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
    }

    private fun standIn(name: String) {
        when (name) {
            "aa" -> { AaServerStandIn(); BridgeService.aaCredentials = { AaServerStandIn.selfSigned("CN=head unit") } }
            "update" -> {
                val apk = File("target/gen/resources.ap_") // an APK of this app, as aapt built it
                UpdatePrefs(app).server = UpdateServer("9.9", apk, "Stand-in release").start().url
            }
            "hu" -> Thread {
                // The head unit connects once the bridge listens on its Wi-Fi ports.
                while (CarLifeState.carNet != "жду ГУ") Thread.sleep(100)
                hu = HeadUnitStandIn().start()
            }.apply { isDaemon = true }.start()
            "maps" -> ComponentName("org.example.maps", "org.example.maps.Main").let { main ->
                // An ordinary app on the phone with its launcher entry, for the launcher's app windows.
                shadowOf(app.packageManager).addActivityIfNotPresent(main).apply { exported = true; nonLocalizedLabel = "Maps" }
                shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            "nav" -> {
                // A navigator car app installed on the phone, under a package the launcher knows, with its launcher
                // activity; binds to its service get its binder.
                val cn = ComponentName(NavigatorPick.KNOWN.last(), NavigatorService::class.java.name)
                val info = ApplicationInfo().apply { packageName = cn.packageName }
                val pm = shadowOf(app.packageManager)
                pm.installPackage(PackageInfo().apply { packageName = cn.packageName; applicationInfo = info; longVersionCode = 3 })
                val main = ComponentName(cn.packageName, "standin.navigator.Main")
                pm.addOrUpdateActivity(ActivityInfo().apply { packageName = cn.packageName; this.name = main.className; exported = true; applicationInfo = info })
                pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                pm.addOrUpdateService(ServiceInfo().apply {
                    packageName = cn.packageName; this.name = cn.className; exported = true; enabled = true; applicationInfo = info
                })
                pm.addIntentFilterForService(cn, IntentFilter(CarAppCatalog.ACTION).apply { addCategory(CarAppCatalog.CATEGORY_NAVIGATION) })
                shadowOf(app).setComponentNameAndServiceForBindService(cn, NavigatorApp())
            }
            "adbd" -> {
                // The phone's adbd with Wireless debugging on, found over mDNS (see pump); its key store; Wi-Fi up;
                // Android starts the app's instrumentation that the activation launcher asks for.
                Security.addProvider(AndroidKeyStoreStandIn())
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                app.applicationInfo.sourceDir = "/data/app/~~x1/${app.packageName}-1/base.apk"
                val cm = app.getSystemService(ConnectivityManager::class.java)!!
                shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                    .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
                adbd = PhoneAdbd(ADB_CODE, mapOf(app.packageName to app.applicationInfo.sourceDir), InstrumentationStandIn)
            }
            "aasettings" -> {
                // The user turned the accessibility service on: the system connects it, and Android Auto's settings answer it.
                Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, AutoServer.component(app).flattenToString())
                val svc = Robolectric.buildService(AutoServerService::class.java).create().get()
                AutoServerService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
                AaSettingsStandIn(svc)
            }
            else -> println("START unknown stand-in '$name'")
        }
        println("START stand-in $name")
    }

    /** The host's part: started services are created and started, the main looper runs, threads get time. */
    private fun pump(ms: Long = 300) {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        do {
            main.idle()
            // The system's device chooser: the user picks the head unit (Bluetooth address CAR).
            shadowOf(app.getSystemService(CompanionDeviceManager::class.java)).lastAssociationCallback?.takeIf { it !== paired }?.let {
                paired = it
                it.onAssociationCreated(AssociationInfoBuilder.newBuilder().setId(1).setDeviceMacAddress(CAR).setDisplayName("Head unit").build())
            }
            adbd?.let(::announce)
            // Android hands a shown window's TextureView its texture when it draws on hardware; Robolectric doesn't draw.
            listOf(EmbedHost.nav, EmbedHost.app).filter { DexState.displayId > 0 && it.wantKey != null && textured.add(it) }
                .forEach { EmbedHost.textureAvailable(it, SurfaceTexture(0)) }
            while (true) {
                val i = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST") val cls = Class.forName(i.component!!.className) as Class<out Service>
                val running = services[cls]
                if (running != null) running.withIntent(i).startCommand(0, 1)
                else services[cls] = Robolectric.buildService(cls, i).create().startCommand(0, 1)
                println("START service ${cls.simpleName} ${i.action ?: ""}")
            }
            // Android shows the app's activities started on another display (the desktop's, on the head unit): its screen is shown from then on.
            while (true) {
                val s = shadowOf(app).nextStartedActivityForResult ?: break
                val display = s.options?.let { ActivityOptions.fromBundle(it).launchDisplayId } ?: continue
                if (display <= 0 || s.intent.component?.packageName != app.packageName) continue
                @Suppress("UNCHECKED_CAST") val cls = Class.forName(s.intent.component!!.className) as Class<Activity>
                ctl = Robolectric.buildActivity(cls, s.intent, s.options).setup()
                println("START activity ${cls.simpleName} on display $display")
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** mDNS: the phone's adbd answers each discovery of its pairing and connect services, then each resolve. */
    private fun announce(d: PhoneAdbd) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java)!!)
        for ((svc, port) in listOf(AdbService.PAIRING to d.pairingPort, AdbService.CONNECT to d.connectPort)) {
            val found = mdns.getOrPut(svc) { NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = svc.type } }
            nsd.getDiscoveryListeners(svc.type).orEmpty().filter { answered.add(it) }.forEach { it.onServiceFound(found) }
            nsd.getServiceInfoCallbacks(found).orEmpty().filter { answered.add(it) }.forEach {
                it.onServiceUpdated(NsdServiceInfo().apply {
                    serviceName = found.serviceName; serviceType = svc.type; this.port = port; hostAddresses = listOf(InetAddress.getLoopbackAddress())
                })
            }
        }
    }

    private fun waitMs(ms: Long) {
        var left = ms
        while (left > 0) { val d = minOf(left, 100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d)); pump(20); left -= d }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts on screen: each with whether it is a control, and a tap on it. */
    private fun texts(): List<Triple<String, Boolean, () -> Unit>> {
        val scene = ComposeWindow.of(ctl.get())?.scene
        if (scene != null) return scene.semanticsOwners.flatMap { nodes(it.unmergedRootSemanticsNode) }.mapNotNull { n ->
            val c = n.config
            (c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }
                ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))?.let { t ->
                Triple(t, SemanticsActions.OnClick in c) {
                    // A press and release at the node's centre, as a finger would.
                    val at = n.boundsInRoot.center
                    scene.sendPointerEvent(PointerEventType.Press, at)
                    scene.sendPointerEvent(PointerEventType.Release, at)
                }
            }
        }
        return roots().reversed().flatMap(::views).filter { it.isShown }.mapNotNull { v ->
            ((v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString())?.let {
                Triple(it, v.isClickable) {
                    var c: View? = v
                    while (c != null && !c.isClickable) c = c.parent as? View
                    if (c == null) println("START '$it' is not clickable") else c.performClick()
                }
            }
        }
    }

    /** The activity's window and the dialog shown over it. */
    private fun roots(): List<View> = listOfNotNull(ctl.get().window.decorView,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    private fun tap(text: String) {
        val t = texts()
        // A control showing the text comes first, as a finger goes to the switch rather than its label.
        val hit = t.filter { it.first == text }.maxByOrNull { it.second } ?: t.firstOrNull { it.first.contains(text, true) }
        if (hit == null) println("START no '$text' on screen") else hit.third()
    }

    private fun after(step: String) {
        pump()
        val a = ctl.get()
        val d = a.window.decorView
        val name = "%02d-%s.png".format(shot++, step.replace(Regex("[^A-Za-z0-9_]+"), "_").take(40))
        val compose = ComposeWindow.of(a)
        if (compose != null) compose.writePng(File(out, name))
        else if (d.width > 0) {
            val bmp = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            d.draw(canvas)
            roots().drop(1).forEach { v ->
                canvas.drawColor(0x99000000.toInt())
                canvas.translate((d.width - v.width) / 2f, (d.height - v.height) / 2f)
                v.draw(canvas)
            }
            File(out, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("START ---- $step -> target/start/$name")
        println("START texts: " + texts().joinToString(" | ") { it.first.replace('\n', ' ') })
        val log = AppLog.lastLines()
        log.drop(log.lastIndexOf(lastLog) + 1).forEach { println("START log: $it") }
        lastLog = log.lastOrNull()
    }
}
