package com.torravel.headswap.launcher

import android.app.ActivityOptions
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.compose.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.torravel.headswap.R
import com.torravel.headswap.about.About
import com.torravel.headswap.dex.DexState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** L5: the settings pages, opened from the rail's gear; a change on each page stays after the launcher restarts. */
@RunWith(RobolectricTestRunner::class)
class LauncherSettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val model = LauncherModel
    private lateinit var w: ComposeWindow

    private fun open() {
        val display = ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi")
        DexState.displayId = display
        val opts = ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle()
        val a = Robolectric.buildActivity(LauncherActivity::class.java, Intent(ctx, LauncherActivity::class.java), opts).setup().get()
        w = ComposeWindow.of(a)!!
        // The home screen reports its tiles' places over a few frames; a tap lands once they stand.
        repeat(3) { settle() }
    }

    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); w.render() }

    private fun nodes(): List<SemanticsNode> = w.scene.semanticsOwners.flatMap { o ->
        generateSequence(listOf(o.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
    }

    // A control described by the string, else a text that reads it.
    private fun find(s: String): Rect = nodes().let { all ->
        all.firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(s) == true }
            ?: all.first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == s } == true }
    }.boundsInRoot

    private fun tap(at: Offset) {
        val t = SystemClock.uptimeMillis()
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        SystemClock.sleep(500)
        settle()
    }

    private fun tap(id: Int) = tap(find(ctx.getString(id)).center)

    @Test fun eachPageOpensFromTheGearAndItsChangeStaysAfterARestart() {
        open()
        tap(R.string.l_settings)
        assertEquals(Area.Settings to SettingsPage.LOOK, model.area to model.settingsPage)
        // LOOK: the theme and the rail size; COLORS: the accent slider's left end.
        tap(R.string.l_s_theme_light)
        tap(R.string.l_s_rail_small)
        tap(R.string.l_s_colors)
        assertEquals(SettingsPage.COLORS, model.settingsPage)
        val accent = find(ctx.getString(R.string.l_s_colors_accent))
        tap(Offset(accent.left + 1, accent.bottom + 6))
        // NAVIGATOR opens; MUSIC stops autoplaying; HOME puts the map on the left.
        tap(R.string.l_sec_nav)
        assertEquals(SettingsPage.NAVIGATOR, model.settingsPage)
        tap(R.string.l_sec_music)
        tap(R.string.l_s_autoplay)
        tap(R.string.l_sec_home)
        tap(R.string.l_s_left)
        // SYSTEM: notifications off, then About, its first licence, and Back out of it.
        tap(R.string.l_sec_system)
        tap(R.string.l_s_notifications)
        tap(R.string.l_s_version)
        tap(find(About.licenses[0].title).center)
        assertEquals(SettingsPage.ABOUT to 0, model.settingsPage to model.aboutLicense)
        tap(R.string.l_back)
        assertEquals(SettingsPage.ABOUT to null, model.settingsPage to model.aboutLicense)
        LauncherActions.home(); settle()
        assertEquals(Area.Home, model.area)

        // A new launcher reads them back from its prefs.
        open()
        assertEquals(ThemeChoice.LIGHT to RailSize.SMALL, model.theme to model.railSize)
        assertEquals(0, model.dayColors.accentHue)
        assertFalse(model.autoplay || model.notifications)
        assertEquals(HomeLayout.QUAD to true, model.homeLayout to model.mapLeft)
    }
}
