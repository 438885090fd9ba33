/*
 * Tests LauncherKnob and LauncherActions directly against the shared LauncherModel, without any
 * UI. Before each test the model is initialised and set to home, and the knob is resumed for a
 * fixed owner. Keys and actions are then called directly, and the main looper is idled so posted
 * work finishes before the area and settings page are checked.
 */
package com.torravel.headswap.launcher

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.dex.DelegatedDexConnector
import com.torravel.headswap.dex.DesktopKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** L11 and the launcher's actions: head-unit keys and the knob, and the rail's navigation rules. */
@RunWith(RobolectricTestRunner::class)
class LauncherKnobTest {
    /**
     * The same object is passed to resumed and paused; pausing for this owner stops the knob from
     * handling keys.
     */
    private val owner = Any()

    @Before fun start() {
        LauncherModel.init(RuntimeEnvironment.getApplication()); LauncherModel.home()
        LauncherKnob.resumed(owner)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun keysGoHomeToTheNavigatorChoiceAndOkTapsTheFocusedTarget() {
        LauncherModel.go(Area.AllApps)
        assertTrue(LauncherKnob.key(KeyEvent.KEYCODE_HOME)); idle()
        assertEquals(Area.Home, LauncherModel.area)
        // No navigator installed: NAVI opens its choice in Settings.
        SystemClock.sleep(500)
        LauncherKnob.key(65538); idle()
        assertEquals(Area.Settings to SettingsPage.NAVIGATOR, LauncherModel.area to LauncherModel.settingsPage)
        var tapped = 0
        val t = LauncherKnob.Target().apply { tap = { tapped++ } }
        LauncherKnob.focused(t, true)
        // The first OK only shows the ring; the next one taps.
        LauncherKnob.key(KeyEvent.KEYCODE_ENTER); idle()
        // The ring is forced visible so that the next ENTER taps the focused target instead of
        // only showing the ring.
        LauncherKnob.visible = true
        LauncherKnob.key(KeyEvent.KEYCODE_ENTER); idle()
        assertEquals(1, tapped)
        LauncherKnob.paused(owner)
        // Once paused for its owner, the knob no longer handles HOME and key returns false.
        assertFalse(LauncherKnob.key(KeyEvent.KEYCODE_HOME))
    }

    @Test fun theHeadUnitsVoiceKeyOnTheDesktopTogglesTheAssistant() {
        val core = AaBridgeCore({ _, _ -> })
        // With the delegated connector as peer and the knob as the key sink, the bridge sends this
        // hard key to the desktop launcher.
        core.peer = DelegatedDexConnector(RuntimeEnvironment.getApplication(), core)
        DesktopKeys.sink = LauncherKnob
        core.onHardKey(33); idle()
        assertTrue(LauncherModel.assistantOpen)
        assertTrue(core.desktopVoiceOn)   // the bridge keeps the voice module up while the panel is open
    }

    @Test fun logoTogglesAllAppsGearTogglesSettingsAndBackStepsOutOfColours() {
        LauncherActions.logo(); assertEquals(Area.AllApps, LauncherModel.area)
        LauncherActions.logo(); assertEquals(Area.Home, LauncherModel.area)
        LauncherModel.settingsPage = SettingsPage.MUSIC
        LauncherActions.openSettings()
        // openSettings always lands on the LOOK page, even though MUSIC was set before.
        assertEquals(Area.Settings to SettingsPage.LOOK, LauncherModel.area to LauncherModel.settingsPage)
        LauncherModel.openColors()
        // Back from the colours view steps out to the LOOK page and stays in Settings.
        LauncherActions.embeddedBack()
        assertEquals(Area.Settings to SettingsPage.LOOK, LauncherModel.area to LauncherModel.settingsPage)
        LauncherActions.openSettings()
        // Calling openSettings while already in Settings goes home.
        assertEquals(Area.Home, LauncherModel.area)
    }

    @Test fun openingAnAppHoldsTheLaunchLockAgainstOthers() {
        val a = AppRef("org.example.a", "A")
        LauncherActions.openApp(a)
        assertEquals(Area.App(a), LauncherModel.area)
        // starting keeps the package being launched, which holds the launch lock.
        assertEquals("org.example.a", LauncherModel.starting)
        SystemClock.sleep(500)
        // Even 500 ms later, a second app cannot replace the first while the lock is held.
        LauncherActions.openApp(AppRef("org.example.b", "B"))
        assertEquals(Area.App(a), LauncherModel.area)
    }
}
