/*
 * Runs the colour slider's tap and drag handlers inside a small ImageComposeScene fed synthetic
 * pointer events. The settings grid, the pager and the player and navigator lists are checked as
 * plain functions. The handlers report through the change and release states, whose lambdas write
 * value and released, so each assertion reads those fields after the events.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import org.junit.Assert.assertEquals
import org.junit.Test

class LauncherSettingsRulesTest {
    private var value = -1
    private var released = 0
    private val change = mutableStateOf<(Int) -> Unit>({ value = it })
    private val release = mutableStateOf<() -> Unit>({ released++ })

    // A 220 px track whose value runs 0..100 from x = 10 to x = 210.
    private fun scene(handler: PointerInputEventHandler) =
        ImageComposeScene(220, 40) { Box(Modifier.fillMaxSize().pointerInput(Unit, handler)) }.also { it.render() }

    /**
     * Every event is sent at y = 20, and the frame is rendered at the same moment, given in
     * nanoseconds.
     */
    private fun ImageComposeScene.touch(type: PointerEventType, x: Float, ms: Long) {
        sendPointerEvent(type, Offset(x, 20f), timeMillis = ms)
        render(ms * 1_000_000)
    }

    @Test fun sliderTapsAndDragsSetTheValueUnderTheFingerFromLeftToRight() {
        val tap = scene(ColorSliderTapHandler(change, 10f, 200f, 100, release))
        // x = 0 lies left of the track start and clamps to 0, x = 110 is half of the 200 px span
        // (50), and x = 219 lies past its end and clamps to 100; each tap fires release once.
        listOf(0f to 0, 110f to 50, 219f to 100).forEachIndexed { i, (x, want) ->
            tap.touch(PointerEventType.Press, x, i * 500L + 100)
            tap.touch(PointerEventType.Release, x, i * 500L + 150)
            assertEquals(want, value)
        }
        assertEquals(3, released)
        tap.close()

        val drag = scene(ColorSliderDragHandler(release, change, 10f, 200f, 100))
        drag.touch(PointerEventType.Press, 60f, 100)
        drag.touch(PointerEventType.Move, 90f, 120)
        drag.touch(PointerEventType.Move, 160f, 140)
        // The drag follows the finger to its last spot: (160 - 10) / 200 of 100 is 75; release
        // fires once more, at the lift.
        assertEquals(75, value)
        drag.touch(PointerEventType.Release, 160f, 160)
        assertEquals(4, released)
        drag.close()
    }

    @Test fun settingsGridRowsShareTheHeightAndPagesSliceTheGrid() {
        // Five rows over 500 px with 10 px gaps: each row is 92 px and the last one ends at the bottom.
        assertEquals(listOf(0, 102, 204, 306, 408), (0..4).map { SettingsGrid.top(it, 500, 10) })
        assertEquals(500, SettingsGrid.bottom(4, 500, 10))
        assertEquals(92, SettingsGrid.bottom(0, 500, 10, SettingsGrid.ROWS))
        // The layer picker's pages: 7 items, 3 a page.
        val items = (1..7).toList()
        assertEquals(3, Pager.pageCount(items.size, 3))
        // Asking for page 5 returns [7], the last page's items; a page size of 0 gives nothing.
        assertEquals(listOf(7), Pager.slice(items, 5, 3))
        assertEquals(emptyList<Int>(), Pager.slice(items, 0, 0))
    }

    @Test fun musicSlotsOfferFoundAndInstalledPlayersOnlineFirstLeavingHiddenOnesOut() {
        val online = PlayerChip.online(arabic = true)
        val all = PlayerChip.allPlayers(listOf("a.local", PlayerChip.VK, PlayerChip.YANDEX), setOf(PlayerChip.YT_MUSIC, "x"), online)
        // From found [a.local, VK, YANDEX] and installed {YT_MUSIC, x}, the list keeps a.local and
        // VK, adds YT_MUSIC and leaves out YANDEX and x.
        assertEquals(listOf("a.local", PlayerChip.VK, PlayerChip.YT_MUSIC), all)
        // The second slot lists online players first, YT_MUSIC then VK, and the local one last.
        assertEquals(listOf(PlayerChip.YT_MUSIC, PlayerChip.VK, "a.local"), PlayerChip.secondSlotPlayers(all, online))
    }

    @Test fun navigatorTilesFollowTheLocaleAndTheHintNotesThePackage() {
        assertEquals(NavigatorPick.TILES, NavigatorPick.tiles(arabic = false))
        assertEquals(NavigatorPick.KNOWN_ZH, NavigatorPick.tiles(arabic = true, chinese = true))
        assertEquals(listOf(true, false), listOf(NavigatorPick.YANDEX_MAPS, NavigatorPick.DGIS).map(NavigatorPick::needsPlus))
        assertEquals(listOf(true, false), listOf(NavigatorPick.WAZE, NavigatorPick.GOOGLE_MAPS).map(NavigatorPick::noHints))
    }
}
