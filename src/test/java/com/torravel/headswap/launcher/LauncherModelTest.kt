/*
 * Drives the shared LauncherModel through navigation, tile cycling, colour edits and presets, and
 * checks which changes survive. Calling init again in the middle of a test makes the model read
 * its stored settings back, as a restarted launcher would. What the model still holds afterwards
 * shows which edits were written and which lived only in memory.
 */
package com.torravel.headswap.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherModelTest {
    /**
     * LauncherModel is used as a value, a single object shared by every test, so start must reset
     * it before each one.
     */
    private val m = LauncherModel

    @Before fun start() { m.init(RuntimeEnvironment.getApplication()); m.home() }

    @Test fun backReturnsToTheRememberedScreenThenHomeAndStepsOutOfSettingsPages() {
        m.go(Area.AllApps); m.go(Area.Settings)
        m.settingsPage = SettingsPage.COLORS
        // settingsBack steps COLORS up to LOOK and returns true; at LOOK it returns false and
        // leaves the area change to back().
        assertTrue(m.settingsBack())
        assertEquals(SettingsPage.LOOK, m.settingsPage)
        assertFalse(m.settingsBack())
        m.back(); assertEquals(Area.AllApps, m.area)
        m.back(); assertEquals(Area.Home, m.area)
        m.go(Area.App(AppRef("a", "b"))); m.back()
        assertEquals(Area.Home, m.area)
    }

    @Test fun cardViewCyclesTheLayersAndSurvivesARestart() {
        assertEquals(CardView.NAVIGATOR, m.tiles.big)
        m.nextCardView()
        assertEquals(CardView.APP to "com.google.android.youtube", m.tiles.big to m.tileApp)
        m.nextCardView()
        // The single-card layout skips MUSIC, which stays in the small tile.
        assertEquals(CardView.CLOCK, m.tiles.big)
        // Unlike the unsaved colour edit in the next test, the card view is kept without any save
        // call.
        m.init(RuntimeEnvironment.getApplication())
        assertEquals(CardView.CLOCK, m.tiles.big)
    }

    @Test fun colourEditsStayUnsavedUntilSavedAndTheAutoThemeFollowsTheHeadUnit() {
        m.colorsEditDay = false
        m.setAccentHue(m.nightColors, 120)
        m.init(RuntimeEnvironment.getApplication())
        assertEquals(ColorSet.NIGHT, m.nightColors)
        m.setAccentHue(m.nightColors, 120); m.saveColors()
        m.init(RuntimeEnvironment.getApplication())
        assertEquals(120, m.nightColors.accentHue)
        m.chooseTheme(ThemeChoice.AUTO)
        m.huTheme = 0; assertTrue(m.palette.light)
        m.huTheme = 1; assertFalse(m.palette.light)
    }

    @Test fun presetsBringAndTakeBackTheirWallpaperAndGarland() {
        m.applyPreset(ColorPreset.NEW_YEAR)
        assertTrue(m.garland)
        assertEquals(WallpaperId.WINTER_ROAD, m.wallpaper)
        assertEquals(WallpaperId.WINTER_ROAD, m.festiveWallpaper)
        m.applyPreset(ColorPreset.DEFAULT)
        assertFalse(m.garland)
        assertEquals(WallpaperId.NONE, m.wallpaper)
        assertNull(m.festiveWallpaper)
    }
}
