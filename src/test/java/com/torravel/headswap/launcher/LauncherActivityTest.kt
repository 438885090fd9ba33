package com.torravel.headswap.launcher

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.ComposeWindow
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torravel.headswap.R
import com.torravel.headswap.dex.DesktopKeys
import com.torravel.headswap.dex.DexState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

/** L1, L2, L4, L11: the launcher on the head unit's display, its rail, home and knob. */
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

    @Test fun appAddedFromThePickerShowsOnHome() {
        val ri = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.maps"; name = "org.example.maps.Main"; exported = true; enabled = true
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.maps"; enabled = true }
                nonLocalizedLabel = "Maps"
            }
            nonLocalizedLabel = "Maps"
        }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri)
        LauncherModel.reloadCatalog()
        SystemClock.sleep(300); settle()
        assertTrue(!has("Maps"))
        tap(ctx.getString(R.string.l_add))
        assertEquals(Area.Picker, LauncherModel.area)
        tap("Maps")
        assertEquals(Area.Home, LauncherModel.area)
        assertTrue(has("Maps"))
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
