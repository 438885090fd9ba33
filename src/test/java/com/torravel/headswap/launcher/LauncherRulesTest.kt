/*
 * Calls the launcher's stateless logic objects directly with fixed values, times and millisecond
 * stamps, without Robolectric or the shared model, and compares exact results; each assertion pins
 * one boundary, fallback or round trip.
 */
package com.torravel.headswap.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

/** Rules the launcher's home, knob, lists, clock, colours and launch guards rest on. */
class LauncherRulesTest {
    @Test fun homeTilesFallBackFromMissingAppsAndNeverAlias() {
        val t = HomeTiles(CardView.APP, CardView.APP)
        // With appOk false both APP tiles fall back, big to NAVIGATOR and small to MUSIC; with
        // appOk true only the small one does, so the two tiles never show the same card.
        assertEquals(HomeTiles(CardView.NAVIGATOR, CardView.MUSIC), HomeTilesLogic.normalize(t, HomeLayout.WIDE_LEFT, appOk = false))
        assertEquals(HomeTiles(CardView.APP, CardView.MUSIC), HomeTilesLogic.normalize(t, HomeLayout.WIDE_LEFT, appOk = true))
        assertEquals(HomeTiles(CardView.NAVIGATOR, CardView.MUSIC), HomeTilesLogic.normalize(HomeTiles(CardView.MUSIC, CardView.CLOCK), HomeLayout.QUAD, true))
        assertEquals(HomeTiles(CardView.MUSIC, CardView.APP), HomeTilesLogic.swap(HomeTiles(CardView.APP, CardView.MUSIC), HomeLayout.WIDE_RIGHT, true))
        // In two-card layouts the next big tile skips the small tile's card and apps when small is APP.
        val next = HomeTilesLogic.nextBig(HomeTiles(CardView.NAVIGATOR, CardView.APP), HomeLayout.WIDE_LEFT, { true })
        assertEquals(CardView.MUSIC, next.big)
    }

    @Test fun knobKeysMapToActionsAndDoubleHomeHasAWindow() {
        assertEquals(Knob.OK, KnobLogic.forKey(66))
        assertEquals(Knob.NAVI, KnobLogic.forKey(65538))
        assertNull(KnobLogic.forKey(4))
        assertEquals(Knob.NEXT, KnobLogic.forRotary(3))
        assertEquals(20, KnobLogic.windowKey(Knob.NEXT))
        assertNull(KnobLogic.windowKey(Knob.HOME))
        // A second home press counts within 700 ms inclusive: 1000 then 1700 passes, 1701 fails; a
        // first stamp of 0 never counts.
        assertTrue(KnobLogic.doubleHome(1_000, 1_700))
        assertFalse(KnobLogic.doubleHome(1_000, 1_701))
        assertFalse(KnobLogic.doubleHome(0, 100))
    }

    @Test fun appAndLayerListsDecodeLeniently() {
        // decode skips blank lines, a line with no slash, a repeat and an empty package (/x), and
        // splits at the first slash only, so c/D/E keeps D/E as its class.
        assertEquals(listOf(AppRef("a", "B"), AppRef("c", "D/E")), AppList.decode("a/B\n\n bad \na/B\nc/D/E\n/x"))
        val layers = listOf(Layer.View(CardView.CLOCK), Layer.App("p"))
        assertEquals(layers, LayerList.decode(LayerList.encode(layers)))
        // YOUTUBE decodes to that app's layer; the unknown NOPE and an empty app: entry are
        // dropped, and when nothing is left DEFAULT comes back instead.
        assertEquals(listOf(Layer.App("com.google.android.youtube")), LayerList.decode("YOUTUBE\nNOPE\napp:"))
        assertEquals(LayerList.DEFAULT, LayerList.decode("NOPE"))
        // Removing the only layer is refused, and adding to five layers returns the same list
        // instance, so a list holds one to five layers.
        assertEquals(layers.take(1), LayerList.remove(layers.take(1), Layer.View(CardView.CLOCK)))
        val full = (1..5).map { Layer.App("p$it") }
        assertSame(full, LayerList.add(full, Layer.View(CardView.MUSIC)))
    }

    @Test fun batteryAndClockFormats() {
        // percent gives 50 of 200 as 25 and -1 for a zero scale; fill turns 5 into 0.125 and -1
        // into an empty bar.
        assertEquals(25, BatteryLogic.percent(50, 200))
        assertEquals(-1, BatteryLogic.percent(5, 0))
        assertEquals(0.125f, BatteryLogic.fill(5))
        assertEquals(0f, BatteryLogic.fill(-1))
        val t = LocalDateTime.of(2026, 12, 16, 0, 5)
        assertEquals("12:05" to "00:05", ClockFormat.format(t, true) to ClockFormat.format(t, false))
        assertEquals("1:07", ClockFormat.format(13, 7, true))
    }

    @Test fun newYearModeCountsDownTheLastHourAndGreetsFiveDays() {
        assertEquals(NewYearMode.None, NewYearMode.at(LocalDateTime.of(2026, 12, 31, 22, 59)))
        val c = NewYearMode.at(LocalDateTime.of(2026, 12, 31, 23, 58, 59)) as NewYearMode.Countdown
        assertEquals("01:01", c.text)
        assertEquals(NewYearMode.Greeting(2027), NewYearMode.at(LocalDateTime.of(2027, 1, 5, 12, 0)))
        assertEquals(NewYearMode.None, NewYearMode.at(LocalDateTime.of(2027, 1, 6, 0, 0)))
        // nextTickMs is the wait to the next whole minute: from 12:00:45.3 it is 14.7 s.
        assertEquals(14_700L, NewYearMode.nextTickMs(LocalDateTime.of(2026, 6, 1, 12, 0, 45, 300_000_000)))
    }

    @Test fun colourSetsDecodeClampedAndDefaultsUseThePrebuiltPalettes() {
        // Each field is clamped, 500 to 400, -3 to 0 and 120 to 100; a string with only two fields
        // gives the fallback set.
        assertEquals(ColorSet(400, 0, 100), ColorSet.decode("500,-3,120", ColorSet.DAY))
        assertEquals(ColorSet.DAY, ColorSet.decode("1,2", ColorSet.DAY))
        assertSame(Palettes.DARK, LauncherColors.palette(false, ColorSet.NIGHT))
        val gray = LauncherColors.palette(false, ColorSet(46, 401, 50))
        assertEquals(androidx.compose.ui.graphics.Color.Black, gray.bgStops.first().second)
        assertTrue(LauncherColors.palette(true, ColorSet(46, 100, 50)).light)
    }

    @Test fun launchLockAndDebounceGuardRepeatedTaps() {
        // Begun at 1000 with 8000 ms, the lock holds through 8999 and is off at 9000, when key
        // already reads null.
        val lock = LaunchLock(8_000)
        lock.begin("a/B", 1_000)
        assertTrue(lock.isLocked(8_999))
        assertFalse(lock.isLocked(9_000))
        assertNull(lock.key)
        val d = Debounce(400)
        // Debounce lets 1000 through, blocks 1399 and allows 1400; a stamp earlier than the last
        // one, 500, passes too.
        assertTrue(d.allow(1_000))
        assertFalse(d.allow(1_399))
        assertTrue(d.allow(1_400))
        assertTrue(d.allow(500))
    }

    @Test fun garlandLeavesItsGapEmptyAndBlinksBetweenItsBounds() {
        val full = GarlandLogic.build(0f, 400f, 50f, 100f, null)
        val cut = GarlandLogic.build(0f, 400f, 50f, 100f, 150f..250f)
        assertTrue(cut.bulbs.none { it.x in 150f..250f } && cut.hooks.none { it.x in 150f..250f })
        assertTrue(cut.wire.size > full.wire.size)
        // A bulb keeps its colour whether or not the gap hides its neighbours.
        assertEquals(full.bulbs.last().colorIdx, cut.bulbs.last().colorIdx)
        assertEquals(1f, GarlandLogic.opacity(0f, 0f), 1e-4f)
        assertEquals(GarlandLogic.MIN_OPACITY, GarlandLogic.opacity(0.25f, 0.25f), 1e-4f)
        assertEquals(2, GarlandLogic.colors(401).size)
    }

    @Test fun backGoesToRememberedScreensOnlyAndStepsOutOfSettingsPages() {
        // From Settings, back returns to a remembered AllApps but not to Navigator; from AllApps
        // itself it goes Home.
        assertEquals(Area.Home, BackNav.target(Area.Settings, Area.Navigator))
        assertEquals(Area.AllApps, BackNav.target(Area.Settings, Area.AllApps))
        assertEquals(Area.Home, BackNav.target(Area.AllApps, Area.AllApps))
        // settingsStep from ABOUT stays there when its flag is true and steps up to SYSTEM when it
        // is false; MUSIC has no step, so it gives null.
        assertEquals(SettingsPage.ABOUT to false, BackNav.settingsStep(SettingsPage.ABOUT, true))
        assertEquals(SettingsPage.SYSTEM to false, BackNav.settingsStep(SettingsPage.ABOUT, false))
        assertNull(BackNav.settingsStep(SettingsPage.MUSIC, false))
        assertFalse(BackNav.enabled(Area.Home))
        assertTrue(DoubleBack.isDouble(1_000, 2_500))
        assertFalse(DoubleBack.isDouble(1_000, 2_501))
    }
}
