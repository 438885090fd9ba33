package com.torravel.headswap.launcher

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import androidx.activity.compose.ComposeWindow
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.CarlifeLink
import com.torravel.headswap.aa.DesktopVideoGeometry
import com.torravel.headswap.aa.SurfaceVideoInput
import com.torravel.headswap.aa.TranscodeOutput
import com.torravel.headswap.aa.VideoTranscoder
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.dex.DelegatedDesktopService
import com.torravel.headswap.dex.DelegatedDexConnector
import com.torravel.headswap.dex.DesktopBridgeTest
import com.torravel.headswap.dex.DesktopKeys
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.dex.DexUserService
import com.torravel.headswap.dex.IDelegatedInputGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

/** L1, L2, L4, L10, L11: the launcher on the head unit's display, its rail, home, embedded app windows and knob. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var w: ComposeWindow

    @Before fun open() {
        val display = ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi")
        DexState.displayId = display
        val opts = ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle()
        val a = Robolectric.buildActivity(LauncherActivity::class.java, Intent(ctx, LauncherActivity::class.java), opts).setup().get()
        w = ComposeWindow.of(a)!!
        settle()
    }

    private fun nodes(): List<SemanticsNode> = w.scene.semanticsOwners.flatMap { o ->
        generateSequence(listOf(o.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
    }

    private fun has(description: String) = nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }

    private fun tap(description: String) {
        val c = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        // Taps closer than the launch debounce would be dropped.
        SystemClock.sleep(500)
        settle()
    }

    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); w.render() }

    @Test fun railLogoOpensAllAppsGearOpensSettingsBackReturnsHome() {
        assertTrue(has(ctx.getString(R.string.l_all_apps)))
        w.writePng(File("target/launcher-home.png"))
        tap(ctx.getString(R.string.l_all_apps))
        assertEquals(Area.AllApps, LauncherModel.area)
        tap(ctx.getString(R.string.l_settings))
        assertEquals(Area.Settings, LauncherModel.area)
        tap(ctx.getString(R.string.l_back))
        assertEquals(Area.AllApps, LauncherModel.area)
        tap(ctx.getString(R.string.l_home))
        assertEquals(Area.Home, LauncherModel.area)
    }

    /** Installs a maps app with a launcher entry, as the phone would have it. */
    private fun installMaps() {
        val main = ComponentName("org.example.maps", "org.example.maps.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(main).apply { exported = true; nonLocalizedLabel = "Maps" }
        shadowOf(ctx.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun appAddedFromThePickerShowsOnHome() {
        installMaps()
        LauncherModel.reloadCatalog()
        SystemClock.sleep(300); settle()
        assertTrue(!has("Maps"))
        tap(ctx.getString(R.string.l_add))
        assertEquals(Area.Picker, LauncherModel.area)
        tap("Maps")
        assertEquals(Area.Home, LauncherModel.area)
        assertTrue(has("Maps"))
    }

    /** The main process's input gateway as the desktop engine sees it; it notes the widget displays it is given. */
    private class Gateway : IDelegatedInputGateway.Stub() {
        val children = mutableListOf<Int>()
        override fun registerParent(displayId: Int, token: IBinder, width: Int, height: Int) {}
        override fun registerChild(parentId: Int, displayId: Int, token: IBinder, width: Int, height: Int) { children += displayId }
        override fun resizeDisplay(displayId: Int, token: IBinder, width: Int, height: Int) {}
        override fun unregisterDisplay(displayId: Int, token: IBinder) {}
        override fun createDeviceDisplay(surface: Surface, name: String, width: Int, height: Int, density: Int, flags: Int, owner: IBinder) = -1
        override fun resizeDeviceDisplay(displayId: Int, width: Int, height: Int, density: Int) {}
        override fun releaseDeviceDisplay(displayId: Int) {}
        override fun injectInput(displayId: Int, token: IBinder, event: InputEvent, actionButton: Int) {}
        override fun childTaskState(displayId: Int, token: IBinder, packageName: String) = 0
        override fun childTaskPackages(displayId: Int, token: IBinder): Array<String>? = null
        override fun childFullscreen(displayId: Int, token: IBinder, packageName: String) = 0
    }

    /** The head unit's link, whose encoder takes the desktop on a surface. */
    private class Link : CarlifeLink {
        override fun sendVideo(payload: ByteArray) = true
        override fun sendAudio(channel: Int, type: Int, payload: ByteArray) = true
        override fun sendModuleStatus(module: Int, status: Int) = true
        override fun showPlaceholder(text: String) {}
        override fun hidePlaceholder() {}
        override fun createSurfaceEncoder(out: TranscodeOutput) = object : VideoTranscoder {
            override val surfaceInput = object : SurfaceVideoInput { override val surface = Surface(SurfaceTexture(0)) }
            override fun feedConfig(annexB: ByteArray) {}
            override fun feedFrame(annexB: ByteArray, ptsUs: Long) {}
            override fun requestSyncFrame() {}
            override fun resetDecoder() {}
            override fun stop() {}
            override fun statsLine() = ""
        }
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000
        while (!condition()) { check(System.nanoTime() < deadline) { "${DexState.status} ${DexState.error}" }; settle(); Thread.sleep(20) }
    }

    // The gateway's preflight needs motion events that keep their display, as the framework's do.
    @Test @Config(shadows = [DesktopBridgeTest.DisplayMotionEvent::class])
    fun anAppOpenedFromHomeShowsInItsEmbeddedWindow() {
        shadowOf(ctx).grantPermissions(DelegatedDesktopAccess.ADD_TRUSTED_DISPLAY, DelegatedDesktopAccess.INJECT_EVENTS,
            DelegatedDesktopAccess.REAL_GET_TASKS, DelegatedDesktopAccess.MEDIA_CONTENT_CONTROL)
        val lease = DelegatedDesktopAccess.begin {}
        // The bridge's desktop, bound to the engine that the :delegated process answers with.
        val gateway = Gateway()
        shadowOf(ctx).setComponentNameAndServiceForBindService(ComponentName(ctx, DelegatedDesktopService::class.java),
            DexUserService.forDelegated(ctx, gateway))
        val core = AaBridgeCore({ _, _ -> }).apply { videoMode = DesktopVideoGeometry }
        val desktop = DelegatedDexConnector(ctx, core).apply { start() }
        settle()
        val shown = DexState.displayId
        core.onCarlifeAttached(Link())
        core.onCarlifeStart()
        await { DexState.displayId != shown && DexState.displayId > 0 }
        installMaps()
        val maps = AppRef("org.example.maps", "org.example.maps.Main")
        LauncherModel.addApp(maps)
        LauncherModel.reloadCatalog()
        await { has("Maps") }
        tap("Maps")
        assertEquals(Area.App(maps), LauncherModel.area)
        // Android hands the window's TextureView its texture when it draws on hardware; Robolectric doesn't draw.
        EmbedHost.textureAvailable(EmbedHost.app, SurfaceTexture(0))
        await { EmbedHost.app.status == EmbedStatus.READY }
        val launch = generateSequence { shadowOf(ctx).nextStartedActivityForResult }
            .first { it.intent.component?.packageName == maps.pkg }
        assertEquals(gateway.children.single(), ActivityOptions.fromBundle(launch.options).launchDisplayId)
        // The model and the window host outlive the activity; the other tests start at home with no window.
        LauncherModel.appKey = null
        LauncherModel.go(Area.Home)
        await { EmbedHost.app.handle <= 0 }
        desktop.stop {}
        DelegatedDesktopAccess.end(lease)
    }

    @Test fun knobHomeKeyGoesHomeAndTheFirstTurnOnlyShowsTheRing() {
        LauncherModel.go(Area.Settings); settle()
        assertTrue(DesktopKeys.sink!!.key(KeyEvent.KEYCODE_HOME))
        settle()
        assertEquals(Area.Home, LauncherModel.area)
        DesktopKeys.sink!!.rotate(1); settle()
        assertTrue(LauncherKnob.visible)
        assertEquals(Area.Home, LauncherModel.area)
    }
}
