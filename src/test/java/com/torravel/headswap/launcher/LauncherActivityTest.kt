/*
 * Drives LauncherActivity on a 1280x720 dp secondary display through its Compose semantics tree.
 * Before each test the display is added, its id is put in DexState and the activity is launched
 * onto it. Helpers find nodes by content description, tap a node's centre with a down/up pair, and
 * settle by idling the main looper and rendering. LauncherModel and EmbedHost are shared objects
 * that outlive the activity, so a test resets the area and embedded windows it changes.
 */
package com.torravel.headswap.launcher

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.ComposeWindow
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.DesktopVideoGeometry
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.dex.DelegatedDexConnector
import com.torravel.headswap.dex.DesktopBridgeTest
import com.torravel.headswap.dex.DesktopKeys
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.stubs.DisplayMotionEvent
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
import java.util.concurrent.CountDownLatch

/** L1, L2, L4, L10, L11: the launcher on the head unit's display, its rail, home, embedded app windows and knob. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Set in open before every test; the helpers below all read it.
     */
    private lateinit var w: ComposeWindow

    @Before fun open() {
        val display = ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi")
        DexState.displayId = display
        val opts = ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle()
        val a = Robolectric.buildActivity(LauncherActivity::class.java, Intent(ctx, LauncherActivity::class.java), opts).setup().get()
        // Fails at once if the activity has no ComposeWindow, so later helpers can rely on it.
        w = ComposeWindow.of(a)!!
        settle()
    }

    /**
     * Walks each semantics owner level by level from its unmerged root and stops at the first
     * empty level, then flattens all levels into one list.
     */
    private fun nodes(): List<SemanticsNode> = w.scene.semanticsOwners.flatMap { o ->
        generateSequence(listOf(o.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
    }

    /**
     * Matches any content description that contains the text, not only an exact match.
     */
    private fun has(description: String) = nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }

    private fun tap(description: String) {
        // The node's centre in root coordinates is used directly as the window touch point.
        val c = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // Both events hit the same point 50 ms apart with no meta state, which makes a plain tap.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        // Taps closer than the launch debounce would be dropped.
        SystemClock.sleep(500)
        settle()
    }

    /**
     * Three rounds let work posted by a render, or by a looper task, run and be drawn before the
     * next check.
     */
    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); w.render() }

    @Test fun railLogoOpensAllAppsGearOpensSettingsBackReturnsHome() {
        assertTrue(has(ctx.getString(R.string.l_all_apps)))
        // Saves a screenshot of the home screen under target for inspection.
        w.writePng(File("target/launcher-home.png"))
        tap(ctx.getString(R.string.l_all_apps))
        assertEquals(Area.AllApps, LauncherModel.area)
        tap(ctx.getString(R.string.l_settings))
        assertEquals(Area.Settings, LauncherModel.area)
        // Back from Settings returns to AllApps, the area it was opened from, not to Home.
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
        // The sleep and settle give the catalog reload time to finish before home is checked.
        SystemClock.sleep(300); settle()
        assertTrue(!has("Maps"))
        tap(ctx.getString(R.string.l_add))
        assertEquals(Area.Picker, LauncherModel.area)
        tap("Maps")
        // Choosing an app in the picker adds it and goes back to Home.
        assertEquals(Area.Home, LauncherModel.area)
        assertTrue(has("Maps"))
    }

    private fun await(condition: () -> Boolean) {
        // Waits up to 30 seconds in nanoseconds and settles on each pass, so Compose and looper
        // work keep moving; a timeout reports the desktop status and error.
        val deadline = System.nanoTime() + 30_000_000_000
        while (!condition()) { check(System.nanoTime() < deadline) { "${DexState.status} ${DexState.error}" }; settle(); Thread.sleep(20) }
    }

    // The gateway's preflight needs motion events that keep their display, as the framework's do.
    @Test @Config(shadows = [DisplayMotionEvent::class])
    fun anAppOpenedFromHomeShowsInItsEmbeddedWindow() {
        // The bridge's desktop, bound to the engine that the :delegated process answers with.
        val gateway = DesktopBridgeTest.Gateway()
        // The returned lease is held until the end, where it is released once the engine has
        // stopped.
        val lease = DesktopBridgeTest.activeEngine(gateway)
        val core = AaBridgeCore({ _, _ -> }).apply { videoMode = DesktopVideoGeometry }
        val desktop = DelegatedDexConnector(ctx, core).apply { start() }
        settle()
        // The launcher's display id is kept so the wait can detect the bridge's new, positive
        // display.
        val shown = DexState.displayId
        core.onCarlifeAttached(DesktopBridgeTest.SurfaceLink())
        core.onCarlifeStart()
        await { DexState.displayId != shown && DexState.displayId > 0 }
        installMaps()
        val maps = AppRef("org.example.maps", "org.example.maps.Main")
        LauncherModel.addApp(maps)
        LauncherModel.reloadCatalog()
        // The app must appear on home before it can be tapped.
        await { has("Maps") }
        tap("Maps")
        assertEquals(Area.App(maps), LauncherModel.area)
        // Android hands the window's TextureView its texture when it draws on hardware; Robolectric doesn't draw.
        EmbedHost.textureAvailable(EmbedHost.app, SurfaceTexture(0))
        await { EmbedHost.app.status == EmbedStatus.READY }
        // Started activities are drained until the maps launch is found; it must target the
        // gateway's only child display.
        val launch = generateSequence { shadowOf(ctx).nextStartedActivityForResult }
            .first { it.intent.component?.packageName == maps.pkg }
        assertEquals(gateway.children.single(), ActivityOptions.fromBundle(launch.options).launchDisplayId)
        // The model and the window host outlive the activity; the other tests start at home with no window.
        LauncherModel.appKey = null
        LauncherModel.go(Area.Home)
        // A handle of zero or less means the app window has been released before the assistant is
        // tried.
        await { EmbedHost.app.handle <= 0 }
        // The assistant's panel (not voice only): its window gets its texture like the app's, and the assistant opens on its own display.
        val alice = ComponentName("ru.yandex.searchplugin", "ru.yandex.searchplugin.AssistantActivityAlias")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(alice).exported = true
        LauncherModel.chooseAliceVoiceOnly(false)
        LauncherActions.toggleAssistant()
        // wantKey is set once the toggle has asked for a window for the assistant.
        await { EmbedHost.alice.wantKey != null }
        EmbedHost.textureAvailable(EmbedHost.alice, SurfaceTexture(0))
        await { EmbedHost.alice.status == EmbedStatus.READY }
        val assistant = generateSequence { shadowOf(ctx).nextStartedActivityForResult }.first { it.intent.component == alice }
        // The assistant goes to the gateway's last child display, created after the app's.
        assertEquals(gateway.children.last(), ActivityOptions.fromBundle(assistant.options).launchDisplayId)
        LauncherActions.closeAssistant("test")
        await { EmbedHost.alice.handle <= 0 }
        // The engine is unbound within this test, so no later test's host sees its binding.
        val stopped = CountDownLatch(1)
        // The stop callback counts the latch down, and await polls for it while keeping the looper
        // running.
        desktop.stop { stopped.countDown() }
        await { stopped.count == 0L }
        settle()
        DelegatedDesktopAccess.end(lease)
    }

    @Test fun knobHomeKeyGoesHomeAndTheFirstTurnOnlyShowsTheRing() {
        LauncherModel.go(Area.Settings); settle()
        // The home key through the desktop key sink is handled and returns true, then moves the
        // model from Settings to Home.
        assertTrue(DesktopKeys.sink!!.key(KeyEvent.KEYCODE_HOME))
        settle()
        assertEquals(Area.Home, LauncherModel.area)
        DesktopKeys.sink!!.rotate(1); settle()
        // The first knob turn only makes the ring visible and leaves the area unchanged.
        assertTrue(LauncherKnob.visible)
        assertEquals(Area.Home, LauncherModel.area)
    }
}
