// The program's start: Robolectric hosts the app's activities and services, this class plays the rest of Android and
// the user. It asserts nothing. Run it with README's command; -Dlaunch, -Dstandins and -Dsteps say what to do.
package com.torravel.headswap.start

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.companion.BluetoothDeviceFilter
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
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.compose.ComposeWindow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torravel.headswap.AppLog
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
import com.torravel.headswap.link.bt.CarlifeBtProbe
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.stubs.AaSettingsStandIn
import com.torravel.headswap.stubs.AaServerStandIn
import com.torravel.headswap.stubs.AndroidKeyStoreStandIn
import com.torravel.headswap.stubs.BoxStandIn
import com.torravel.headswap.stubs.AppProcessStandIn
import com.torravel.headswap.stubs.HeadUnitStandIn
import com.torravel.headswap.stubs.InstrumentationStandIn
import com.torravel.headswap.stubs.InputInjection
import com.torravel.headswap.stubs.MediaKeySession
import com.torravel.headswap.stubs.Player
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
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.annotation.GraphicsMode
import adbd.PhoneAdbd
import standin.navigator.NavigatorApp
import standin.navigator.NavigatorService
import standin.update.UpdateServer
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.security.Security
import java.time.Duration
import android.app.ActivityThread
import android.app.Instrumentation
import android.app.LocaleManager
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Paint
import android.graphics.BitmapFactory
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.LocaleList
import android.provider.OpenableColumns
import com.torravel.headswap.ui.UiPrefs
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowPackageInstaller
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi", shadows = [Start.UsbCable::class, TextureSurface::class, Start.DelegatedProcess::class, DisplayMotionEvent::class, Start.Encoder::class, RealSleep::class, Start.Installer::class, Player::class, InstrumentationStandIn.ShellPermissions::class, InstrumentationStandIn.Finish::class, Start.Hotspot::class, Start.Rfcomm::class, Start.RfcommServers::class, Start.P2pGroup::class, Start.P2pChannel::class, InputInjection::class, MediaKeySession::class, Start.Heat::class])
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
    private var huBt = false
    private var headset: BluetoothHeadset? = null
    /** The phone has joined the car's Wi-Fi: the head unit reaches it there. */
    @Volatile private var carJoined = false

    @Test fun start() {
        ShadowProcess.setPid(4321) // the app's main process, before its permissions are granted
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // the user let the app install its updates
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        shadowOf(bt()).setEnabled(true) // the phone's Bluetooth is on
        UpdatePrefs(app).server = "http://127.0.0.1:1" // only loopback: the update stand-in, when asked for, replaces it
        val standins = System.getProperty("standins").orEmpty().split(',').filter { it.isNotBlank() }
        standins.forEach(::standIn)
        phoneParts()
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
                "type" -> type(arg)
                "hotspot" -> Hotspot.on = arg != "off"
                // Back goes to the focused window: an open popup that takes focus (the car chooser's list) closes on it.
                "back" -> if (away) phone!!.restart().resume().also { away = false } else roots().last().takeIf { v -> (v.layoutParams as? WindowManager.LayoutParams)
                    ?.let { it.type in 1000..1999 && it.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 } == true }
                    ?.let { v -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { v.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
                    ?: @Suppress("DEPRECATION") ctl.get().onBackPressed()
                "wait" -> waitMs(arg.toLong())
                "cmd" -> ctl.newIntent(extras(Intent(app, ctl.get().javaClass), arg))
                // Android hands the accessory to the activity that filters for it: the phone's MainActivity.
                "usb" -> if (arg == "off") unplug() else (phone ?: ctl).let { it.newIntent(usb(Intent(app, it.get().javaClass))) }
                "notify" -> notify(arg)
                "track" -> track(arg)
                "call" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(
                    if (arg == "end") TelephonyManager.CALL_STATE_IDLE else TelephonyManager.CALL_STATE_RINGING, arg)
                "answer" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "")
                "acl" -> carLink(arg != "down").let { broadcast(Intent(if (arg == "down") BluetoothDevice.ACTION_ACL_DISCONNECTED else BluetoothDevice.ACTION_ACL_CONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, bt().getRemoteDevice(CAR))) }
                "code" -> app.startService(PhoneActivationService.intent(app, PhoneActivationService.ACTION_CODE).also {
                    // The user types the pairing code into the activation notification's reply field.
                    RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("pairing_code").build()), it,
                        Bundle().apply { putCharSequence("pairing_code", arg) })
                })
                "hold" -> hold(arg)
                // Android's thermal status (by its name) and, if given, its headroom forecast.
                "thermal" -> arg.split(' ').let { t -> Heat.headroom = t.getOrNull(1)?.toFloat() ?: Float.NaN
                    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(
                        PowerManager::class.java.getField("THERMAL_STATUS_" + t[0].uppercase()).getInt(null)) }
                "screen" -> (if (arg == "car") car else phone)?.let { ctl = it }
                "hu" -> (hu ?: Rfcomm.box?.hu).let { h -> if (arg == "mic") h?.mic() else if (arg.startsWith("music ")) h?.music(arg.substringAfter(' ').toInt())
                    else if (arg.startsWith("swipe ")) arg.split(' ').drop(1).map { it.toInt() }.let { (x1, y1, x2, y2) -> h?.swipe(x1, y1, x2, y2) }
                    else arg.split(' ').map { it.toInt() }.let { if (it.size == 1) h?.key(it[0]) else h?.tap(it[0], it[1]) } }
                // The assistant app (Alice) opens a route to LAT,LON: its geo: intent starts the navigator in a new task on the phone.
                "route" -> shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
                    taskId = 100 + shot; baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$arg?q=$arg"))
                    topActivity = ComponentName(NavigatorPick.KNOWN.last(), "standin.navigator.Main") }))
                "bond" -> bt().let { a -> shadowOf(a).setBondedDevices(a.bondedDevices + a.getRemoteDevice(BOX).also { shadowOf(it).setName(BOX_NAME) }) }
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
        hu?.close(); adbd?.close(); Rfcomm.box?.close()
    }

    /** The head unit stand-in's kind: the channel id it reports (-Dchannel). */
    private val huChannel = System.getProperty("channel") ?: "20000000"
    /** Its maker, model and board in HU_INFO (-Dhu.maker, -Dhu.model, -Dhu.board; unset: its own). */
    private val huInfo = listOf("maker", "model", "board").map { System.getProperty("hu.$it") }
    /** -Dsound=bt: the head unit stand-in plays sound over Bluetooth. */
    private val huBtAudio = System.getProperty("sound") == "bt"

    private fun bt() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** An app's activity installed on the phone under [label], in the launcher's lists of [categories] (none: launched only by name). */
    private fun installApp(main: ComponentName, label: String, vararg categories: String) {
        shadowOf(app.packageManager).addActivityIfNotPresent(main).apply { exported = true; nonLocalizedLabel = label }
        if (categories.isNotEmpty()) shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { categories.forEach(::addCategory) })
    }

    /** The car's Bluetooth link up or down: with it, its hands-free profile's connection, which the app reads. */
    private fun carLink(up: Boolean) {
        val hs = headset ?: Shadow.newInstanceOf(BluetoothHeadset::class.java).also { headset = it; shadowOf(bt()).setProfileProxy(BluetoothProfile.HEADSET, it) }
        if (up) shadowOf(hs).addConnectedDevice(bt().getRemoteDevice(CAR)) else shadowOf(hs).removeDevice(bt().getRemoteDevice(CAR))
    }

    companion object {
        const val CAR = "02:00:00:CA:12:01"; const val ADB_CODE = "482916"
        /** The car's Wi-Fi network (name, password) that the phone finds in range. */
        const val CAR_SSID = "HeadUnit"; const val CAR_PASS = "carlife88"
        /** The box stand-in's Bluetooth address and name. */
        const val BOX = "02:00:00:B0:C5:01"; const val BOX_NAME = "CarLife Dongle"
    }

    /** Android's RFCOMM connection to a bonded device, a new socket each time: to the box stand-in while it is on
     *  (`-Dstandins=box`), otherwise its connect fails as with a device out of reach. */
    @Implements(BluetoothDevice::class)
    class Rfcomm : ShadowBluetoothDevice() {
        @RealObject lateinit var dev: BluetoothDevice
        @Implementation override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            super.createRfcommSocketToServiceRecord(uuid) // Android's permission check
            val s = Shadow.newInstanceOf(BluetoothSocket::class.java)
            val b = box?.takeIf { dev.address == BOX }
            if (b == null) { shadowOf(s).setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1")); s.close() }
            else b.bluetooth(shadowOf(s).outputStreamSink, shadowOf(s).inputStreamFeeder)
            return s
        }
        companion object { @Volatile var box: BoxStandIn? = null }
    }

    /** The phone's RFCOMM servers as Android registers them, by UUID: the head unit connects to CarLife's (see [pump]);
     *  its profile proxies as Android hands them out. */
    @Implements(BluetoothAdapter::class)
    class RfcommServers : ShadowBluetoothAdapter() {
        @Implementation override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
            super.listenUsingRfcommWithServiceRecord(name, uuid).also { servers += uuid to it }
        /** A closed proxy leaves the profile's service to Android: the next request gets one again. */
        @Implementation override fun closeProfileProxy(profile: Int, proxy: BluetoothProfile) {}
        companion object { val servers = java.util.concurrent.CopyOnWriteArrayList<Pair<UUID, BluetoothServerSocket>>() }
    }

    /** Wi-Fi Direct as Android runs it: a connect to the head unit's group by its name and passphrase joins it; the group's
     *  interface comes up with the phone's address (in a network namespace of its own, as the system makes it) and the
     *  connection change is broadcast. */
    @Implements(WifiP2pManager::class)
    class P2pGroup : ShadowWifiP2pManager() {
        @Implementation override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
            super.connect(c, config, listener)
            if (config.networkName != HeadUnitStandIn.GROUP || config.passphrase != HeadUnitStandIn.GROUP_PASS) return
            // The group's link (the head unit's end at 192.168.49.1), made only where no interface but loopback exists:
            // this machine's own are left alone.
            val names = NetworkInterface.getNetworkInterfaces().toList().filter { !it.isLoopback }.map { it.name }
            val up = IFACE in names || names.isEmpty() && listOf("link add $IFACE type veth peer name hu-p2p0",
                "addr add 192.168.49.2/24 dev $IFACE", "addr add 192.168.49.1/24 dev hu-p2p0", "link set $IFACE up", "link set hu-p2p0 up")
                .all { ProcessBuilder(listOf("ip") + it.split(' ')).inheritIO().start().waitFor() == 0 }
            println(if (up) "START joined Wi-Fi Direct group ${config.networkName}" else "START no group interface: run in a network namespace of its own")
            setConnectionInfo(c, WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getByName("192.168.49.1") })
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        }
        /** The group removed: its interface goes (the link made above, with the head unit's end) and the change is broadcast. */
        @Implementation override fun removeGroup(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
            super.removeGroup(c, listener)
            if (NetworkInterface.getByName("hu-p2p0") != null && ProcessBuilder("ip", "link", "del", IFACE).start().waitFor() == 0)
                println("START left Wi-Fi Direct group")
            setConnectionInfo(c, WifiP2pInfo())
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        }
        companion object { const val IFACE = "p2p-wlan0-0" }
    }

    /** A Wi-Fi Direct channel's close: Android disconnects it from the system's Wi-Fi Direct service, which Robolectric's channel has none of. */
    @Implements(WifiP2pManager.Channel::class)
    class P2pChannel { @Implementation fun close() {} }

    /** The phone's hotspot as Android shows it to apps (WifiManager's AP state), switched by the `hotspot:` step. */
    @Implements(WifiManager::class)
    class Hotspot : ShadowWifiManager() {
        @Implementation protected fun isWifiApEnabled(): Boolean = on
        companion object { @Volatile var on = false }
    }

    /** Android's thermal headroom forecast, which Robolectric's PowerManager lacks: NaN (no estimate) unless a `thermal:` step gives one. */
    @Implements(PowerManager::class)
    class Heat : ShadowPowerManager() {
        @Implementation protected fun getThermalHeadroom(forecastSeconds: Int): Float = headroom
        companion object { @Volatile var headroom = Float.NaN }
    }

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

    /** The head unit's cable pulled: the stream ends, the accessory is gone, and Android says so. */
    private fun unplug() {
        val acc = app.getSystemService(UsbManager::class.java)!!.accessoryList?.firstOrNull() ?: return
        hu?.close(); cable?.close(); hu = null
        shadowOf(app.getSystemService(UsbManager::class.java)).setAttachedUsbAccessory(null)
        broadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, acc))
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


    /** The hardware encoder and its GL input, which Robolectric lacks: for the desktop an input surface that nothing draws into,
     *  and, for the desktop and for the transcoder of Android Auto's video, H.264-shaped frames of the output's size (the Android
     *  Auto stand-in's: config, then an IDR and nine P frames a second) in place of what it shows; it prints its frame rate and
     *  bitrate when started and each change, as a device's encoder reports its configuration. */
    @Implements(AaTranscoder::class)
    class Encoder {
        @RealObject lateinit var real: AaTranscoder
        private val desktop get() = ReflectionHelpers.getField<Boolean>(real, "directSurface")
        private var fps = 0
        private var bps = 0
        @Implementation fun start() {
            val out = ReflectionHelpers.getField<TranscodeOutput>(real, "out")
            val (w, h) = listOf("width", "height").map { ReflectionHelpers.getField<Int>(real, it) }
            fps = ReflectionHelpers.getField(real, "fps"); bps = ReflectionHelpers.getField(real, "bitrate")
            println("START encoder ${w}x$h: $fps fps, ${bps / 1000} kbit/s")
            Thread({
                out.onEncoderConfig(AaServerStandIn.H264.sps(w, h) + AaServerStandIn.H264.pps())
                var n = 0
                while (true) { val key = n % 10 == 0; out.onEncoderFrame(AaServerStandIn.H264.slice(key, n++, w, h), key); Thread.sleep(100) }
            }, "desktop-encoder").apply { isDaemon = true }.start()
        }
        @Implementation fun getSurfaceInput(): SurfaceVideoInput? =
            if (desktop) object : SurfaceVideoInput { override val surface = Surface(SurfaceTexture(0)) } else null
        @Implementation fun setTargetFps(n: Int) {
            if (n != fps) println("START encoder: $n fps").also { fps = n }
            reflector(Real::class.java, real).setTargetFps(n)
        }
        @Implementation fun setBitrate(n: Int) {
            if (n != bps) println("START encoder: ${n / 1000} kbit/s").also { bps = n }
            reflector(Real::class.java, real).setBitrate(n)
        }
        @ForType(AaTranscoder::class) interface Real { @Direct fun setTargetFps(n: Int); @Direct fun setBitrate(n: Int) }
    }

    /** The USB cable: a loopback socket pair, the phone's end as the accessory's file, the head unit stand-in on the other. */
    private fun usbHeadUnit(): HeadUnitStandIn {
        val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val car = Socket(InetAddress.getLoopbackAddress(), (server.localAddress as InetSocketAddress).port)
        val phone = server.accept().also { cable = it; server.close() }
        UsbCable.phoneEnd = ParcelFileDescriptor(phone.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(phone) as FileDescriptor)
        return HeadUnitStandIn(usb = car, channel = huChannel, maker = huInfo[0], model = huInfo[1], board = huInfo[2], btAudio = huBtAudio).start()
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
        Player.play(app, p[0], p.getOrElse(1) { "" }, p.getOrElse(2) { "" })
    }

    private fun standIn(name: String) {
        when (name) {
            "aa" -> AaServerStandIn()
            "update" -> {
                val apk = File("target/gen/resources.ap_") // an APK of this app, as aapt built it
                UpdatePrefs(app).server = UpdateServer("9.9", apk, "Stand-in release").start().url
            }
            "hu" -> Thread {
                // The head unit connects once the bridge listens on its Wi-Fi ports; on the phone's hotspot, once the
                // hotspot is on and the phone answers its probe; on the car's Wi-Fi, once the phone has joined it.
                // In Wi-Fi Direct its Bluetooth side gets there (see pump).
                while (CarLifeState.carNet != "жду ГУ" || WlModePrefs(app).mode == WlMode.HOTSPOT && !(Hotspot.on && HeadUnitStandIn.findPhone())
                    || WlModePrefs(app).mode == WlMode.CAR_WIFI && !carJoined || WlModePrefs(app).mode == WlMode.P2P) Thread.sleep(100)
                hu = HeadUnitStandIn(channel = huChannel, maker = huInfo[0], model = huInfo[1], board = huInfo[2], btAudio = huBtAudio).start()
            }.apply { isDaemon = true }.start().also { huBt = true }
            "box" -> Rfcomm.box = BoxStandIn() // in the car's USB port, on; bonded by the `bond` step
            // An ordinary app on the phone with its launcher entry, for the launcher's app windows.
            "maps" -> installApp(ComponentName("org.example.maps", "org.example.maps.Main"), "Maps", Intent.CATEGORY_LAUNCHER)
            // Another launcher app on the phone: its launcher entry is also a home screen, for the desktop's launcher choice.
            "desk" -> installApp(ComponentName("org.example.desk", "org.example.desk.Home"), "Desk", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME)
            // The voice assistant app on the phone, whose activity the launcher's assistant panel opens.
            "assistant" -> installApp(ComponentName("ru.yandex.searchplugin", "ru.yandex.searchplugin.AssistantActivityAlias"), "Alice")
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
                // Android starts the app's instrumentation that the activation launcher asks for, and the app_process it runs in.
                Security.addProvider(AndroidKeyStoreStandIn())
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                app.applicationInfo.sourceDir = "/data/app/~~x1/${app.packageName}-1/base.apk"
                val cm = app.getSystemService(ConnectivityManager::class.java)!!
                shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                    .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
                adbd = PhoneAdbd(ADB_CODE, mapOf(app.packageName to app.applicationInfo.sourceDir), InstrumentationStandIn, AppProcessStandIn)
                    .apply { started(Process.myPid(), app.applicationInfo.uid, app.packageName) }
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
            val cdm = shadowOf(app.getSystemService(CompanionDeviceManager::class.java))
            cdm.lastAssociationCallback?.takeIf { it !== paired }?.let {
                paired = it
                // A request for one bonded device (the box the user picked) gets that one.
                val one = (cdm.lastAssociationRequest?.deviceFilters?.firstOrNull() as? BluetoothDeviceFilter)?.address
                it.onAssociationCreated(AssociationInfoBuilder.newBuilder().setId(1).setDeviceMacAddress(one ?: CAR).setDisplayName("Head unit").build())
            }
            adbd?.let(::announce)
            joinNetworks()
            // The head unit connects over Bluetooth to the phone's CarLife RFCOMM service while it listens.
            RfcommServers.servers.filter { huBt && it.first == CarlifeBtProbe.UUIDS.toMap()["carlife"] && answered.add(it.second) }.forEach {
                val phone = shadowOf(it.second).deviceConnected(bt().getRemoteDevice(CAR))
                HeadUnitStandIn.bluetooth(shadowOf(phone).outputStreamSink, shadowOf(phone).inputStreamFeeder) { h -> hu = h }
            }
            // Android hands a shown window's TextureView its texture when it draws on hardware; Robolectric doesn't draw.
            listOf(EmbedHost.nav, EmbedHost.app, EmbedHost.alice).filter { DexState.displayId > 0 && it.wantKey != null && textured.add(it) }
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
            userParts()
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

    /** Android's answer to a request for a Wi-Fi network by name (WifiNetworkSpecifier), once the user approves it: the
     *  car's network ([CAR_SSID] with its password) is joined, on this machine's loopback; any other is not found. */
    private fun joinNetworks() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val regs = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(ShadowConnectivityManager::class.java, "networkCallbacks")
        for ((cb, reg) in regs.toList()) {
            val spec = ReflectionHelpers.getField<NetworkRequest?>(reg, "request")?.networkSpecifier as? WifiNetworkSpecifier ?: continue
            if (!answered.add(cb)) continue
            val ssid = spec.ssidPatternMatcher.path
            if (ssid != CAR_SSID || spec.wifiConfiguration.preSharedKey != "\"$CAR_PASS\"") { println("START no Wi-Fi '$ssid' in range"); cb.onUnavailable(); continue }
            val net = ShadowNetwork.newInstance(100 + answered.size)
            val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
            val lp = LinkProperties().apply { interfaceName = "wlan0"; addLinkAddress(LinkAddress(InetAddress.getLoopbackAddress(), 8)) }
            shadowOf(cm).setNetworkCapabilities(net, caps)
            shadowOf(cm).setLinkProperties(net, lp)
            println("START joined Wi-Fi '$ssid'")
            carJoined = true
            cb.onAvailable(net); cb.onCapabilitiesChanged(net, caps); cb.onLinkPropertiesChanged(net, lp)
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
                    val list = generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }
                    if (list != null) (list.parent as AdapterView<*>).let { l -> l.getPositionForView(list).let { p -> l.performItemClick(list, p, l.getItemIdAtPosition(p)) } }
                    else if (c == null) println("START '$it' is not clickable") else c.performClick()
                }
            }
        }
    }

    /** The activity's window, the dialog shown over it and the popups (lists, menus) shown over either. */
    private fun roots(): List<View> = listOfNotNull(ctl.get().window.decorView,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView).let { w ->
        w + ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { p ->
            (p.layoutParams as? WindowManager.LayoutParams)?.let { it.type in 1000..1999 && w.any { o -> o.windowToken == it.token } } == true && p.isShown
        }
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    private fun tap(text: String) {
        val t = texts()
        // A control showing the text comes first, as a finger goes to the switch rather than its label.
        val hit = t.filter { it.first == text }.maxByOrNull { it.second } ?: t.firstOrNull { it.first.contains(text, true) }
        if (hit == null) println("START no '$text' on screen") else hit.third()
    }

    /** `label|text`: the user types text into the field showing that hint, or the one after that label. */
    private fun type(spec: String) {
        val (label, text) = spec.split('|', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val shown = roots().reversed().flatMap(::views).filter { it.isShown }
        val at = shown.indexOfFirst { it is TextView && it !is EditText && it.text.toString() == label }
        val field = shown.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
            ?: shown.drop(at + 1).firstOrNull { at >= 0 && it is EditText } as EditText?
        if (field == null) println("START no field '$label' on screen") else { field.requestFocus(); field.setText(text) }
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
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it.channelId == "bridge" }
            ?.let { println("START notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        val log = AppLog.lastLines()
        log.drop(log.lastIndexOf(lastLog) + 1).forEach { println("START log: $it") }
        lastLog = log.lastOrNull()
    }

    // ---- The phone's parts that jobs wait for: permission dialogs, other apps' activities, the installer, the app locale,
    // the codec list, a player's session; the phone's screen and the head unit's.
    private var phone: ActivityController<out Activity>? = null
    private var car: ActivityController<out Activity>? = null
    private val deny = System.getProperty("deny").orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
    private val starts = java.util.concurrent.ConcurrentLinkedQueue<Pair<Context, Intent>>()
    private var locales: LocaleList? = null
    private var away = false

    /** Set once before the launch: the codec list, the watch on started activities, and the prefs an older version left. */
    private fun phoneParts() {
        // A phone's AVC encoder (as a mid-range one lists it): 64×64 to 4096×2304 in steps of 2, level 5.1.
        val fmt = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setString("size-range", "64x64-4096x2304"); setString("alignment", "2x2"); setString("block-size", "16x16")
            setString("block-count-range", "1-36864"); setString("blocks-per-second-range", "1-1036800")
            setString("bitrate-range", "1-100000000"); setString("frame-rate-range", "1-240")
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.phone.avc.encoder").setIsEncoder(true)
            .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(fmt).setIsEncoder(true).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51 }))
                .build()).build())
        Player.capture() // the phone's audio capture: its reads last as long as their sound, silent until a player plays
        // Every activity start, from the app's activities and services, as the system sees it.
        (RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation.addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(who: Context, intent: Intent, options: Bundle): Instrumentation.ActivityResult? {
                if (ActivityOptions.fromBundle(options).launchDisplayId <= 0) starts.add(who to intent)
                return null
            }
        })
        // -Dupgrade: the prefs of an older version (onboarding done, the earlier notices seen), so this launch is its upgrade.
        val seen = listOf("v30", "a11y", "v40").indexOf(System.getProperty("upgrade") ?: return)
        UiPrefs(app).apply { onboardingDone = true; v30NoticeShown = seen > 0; a11yNoticeShown = seen > 1 }
    }

    /** Each turn of the looper: what Android and the user answer. */
    private fun userParts() {
        if (ctl.get() is MainActivity) phone = ctl else car = ctl
        // The permission dialog: "Allow", or "Don't allow" once for a permission named in -Ddeny (after which Android
        // shows the rationale, and the next request asks again).
        phone?.get()?.let { a ->
            val r = shadowOf(a).lastRequestedPermission?.takeIf { answered.add(it) } ?: return@let
            val res = r.requestedPermissions.map { p ->
                if (deny.removeAll { p == it || p.endsWith(".$it") }) PackageManager.PERMISSION_DENIED
                    .also { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(p, true) }
                else PackageManager.PERMISSION_GRANTED.also { shadowOf(app).grantPermissions(p) }
            }
            println("START permissions ${r.requestedPermissions.zip(res).joinToString { (p, g) -> "${p.substringAfterLast('.')}=${if (g == 0) "allowed" else "denied"}" }}")
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res.toIntArray())
        }
        // The app's language: Android applies the locale handed to LocaleManager and recreates the app's activities.
        val l = app.getSystemService(LocaleManager::class.java)!!.applicationLocales
        if (locales == null) locales = l
        else if (l != locales) {
            locales = l
            val loc = if (l.isEmpty) Locale.US else l[0]
            RuntimeEnvironment.setQualifiers("+" + loc.language + (loc.country.takeIf { it.isNotEmpty() }?.let { "-r$it" } ?: ""))
            listOfNotNull(phone, car).forEach { it.recreate() }
            println("START locale ${loc.toLanguageTag()}")
        }
        while (true) started(starts.poll() ?: break)
    }

    /** An activity started without a display: the app's own comes to the front, another app's covers the phone's screen. */
    private fun started(s: Pair<Context, Intent>) {
        val (who, i) = s
        val p = phone
        if (i.component?.className == MainActivity::class.java.name) {
            if (p == null) phone = Robolectric.buildActivity(MainActivity::class.java, i).setup()
            else { if (away) p.restart(); p.newIntent(i); if (away) p.resume() }
            away = false
            return println("START activity MainActivity on the phone")
        }
        // The permission dialog is answered above.
        if (i.component?.packageName == app.packageName || who === car?.get() || i.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return
        if (p != null && !away) { p.pause().stop(); away = true }
        println("START other app: ${i.action ?: ""} ${i.component?.flattenToShortString() ?: i.type ?: ""}")
        val result: Intent? = when (i.action) {
            Intent.ACTION_CHOOSER -> { share(i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!); null }
            Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT -> Intent().setData(picture())
            PackageInstaller.ACTION_CONFIRM_INSTALL -> { Installer.confirm(i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)); null }
            else -> return // another app stays in front until Back
        }
        // The other app finishes: its result reaches the activity that asked, which comes back.
        if (p != null) {
            if (result != null) shadowOf(p.get()).receiveResult(i, Activity.RESULT_OK, result)
            p.restart().resume(); away = false
        }
    }

    /** The receiving app of a share: it reads each shared content URI, as any app given the read grant does. */
    private fun share(send: Intent) {
        val uris = listOfNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        for (u in uris) {
            val name = app.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) "${c.getString(0)}, size ${c.getLong(1)}" else "?" }
            val read = app.contentResolver.openInputStream(u)?.use { it.readBytes().size }
            println("START shared ${send.type} $u: $name, read $read bytes")
        }
    }

    /** The document picker's answer: a photo the user took, a JPEG file, decoded for the picker's grid on the main thread
     *  (Robolectric's graphics runtime aborts when its first JPEG decode is on another thread). */
    private fun picture(): Uri {
        val bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(0xff204060.toInt()); drawCircle(320f, 180f, 120f, Paint().apply { color = 0xffe0a030.toInt() }) }
        val f = File(app.cacheDir, "photo.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = 4 })
        return Uri.fromFile(f)
    }

    /** `hold:TEXT`: a finger held on the view or Compose node showing TEXT until the long press fires. */
    private fun hold(text: String) {
        val scene = ComposeWindow.of(ctl.get())?.scene
        if (scene == null) {
            val v = roots().reversed().flatMap(::views).filter { it.isShown }.firstOrNull {
                ((it as? TextView)?.text ?: it.contentDescription)?.toString()?.contains(text, true) == true }
            return generateSequence(v) { it.parent as? View }.firstOrNull { it.isLongClickable }?.let { it.performLongClick(); Unit }
                ?: println("START no '$text' to hold")
        }
        val n = scene.semanticsOwners.flatMap { nodes(it.unmergedRootSemanticsNode) }.filter { n ->
            listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).any { it.contains(text, true) }
        }.minByOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.length ?: 0 }
            ?: return println("START no '$text' to hold")
        val at = n.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, at)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        scene.sendPointerEvent(PointerEventType.Release, at)
    }

    /** The system's package installer: a committed session asks the user to confirm, then installs. */
    @Implements(PackageInstaller.Session::class)
    class Installer : ShadowPackageInstaller.ShadowSession() {
        @Implementation override fun commit(statusReceiver: IntentSender) {
            val id = ReflectionHelpers.getField<Int>(this, "sessionId")
            sessions[id] = statusReceiver
            send(statusReceiver, id, PackageInstaller.STATUS_PENDING_USER_ACTION,
                Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
        }
        companion object {
            private val sessions = java.util.concurrent.ConcurrentHashMap<Int, IntentSender>()
            private fun send(to: IntentSender, id: Int, status: Int, confirm: Intent? = null) = Handler(Looper.getMainLooper()).post {
                to.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, RuntimeEnvironment.getApplication().packageName), null, null)
            }
            /** The user taps "Install" in the confirmation. */
            fun confirm(id: Int) {
                println("START installer: Install")
                sessions.remove(id)?.let { send(it, id, PackageInstaller.STATUS_SUCCESS) }
            }
        }
    }
}
