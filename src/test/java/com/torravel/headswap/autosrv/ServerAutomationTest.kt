/*
 * Unit tests for ServerAutomation, AutoServerText and AutoServerPolicy that run without an Android
 * runtime. The Settings fake answers ServerUi from plain fields: clickMore opens the menu, and
 * clicking a Stop or Start entry flips running and closes the menu. sleep only advances a fake
 * clock, so every wait in the automation costs no real time.
 */
package com.torravel.headswap.autosrv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerAutomationTest {
    /** Android Auto's settings as the automation sees them: a screen, and a menu behind «More options». */
    private class Settings(var running: Boolean, val locked: Boolean = false, val consent: Boolean = false) : ServerUi {
        var clock = 0L
        var menuOpen = false
        var starts = 0
        var back = false
        var returned = false
        override fun prepareScreen() = !locked to (if (locked) "телефон заблокирован" else "interactive=true")
        override fun openAaSettings() = true
        /**
         * The settings screen counts as visible only after 400 ms of fake sleep, so the automation
         * has to wait before acting.
         */
        override fun aaVisible() = clock >= 400
        override fun clickMore(): Boolean { menuOpen = true; return true }
        /**
         * The consent text takes priority over everything else. Entries appear only while the menu
         * is open, and the start label carries a double space and a no-break space to exercise
         * normalization.
         */
        override fun texts(): List<String> = when {
            consent -> listOf("Welcome to Android Auto")
            !menuOpen -> listOf("Настройки разработчика")
            running -> listOf("Stop head unit server", "Help")
            else -> listOf("Start  head unit\u00A0server", "Help")
        }
        override fun viewIds(): List<String> = emptyList()
        override fun clickText(match: (CharSequence?) -> Boolean): Boolean {
            val hit = texts().firstOrNull { match(it) } ?: return false
            menuOpen = false
            // Only a Start hit increments starts, so a restart shows exactly one.
            if (hit.startsWith("Stop")) running = false else if (hit.startsWith("Start")) { running = true; starts++ }
            return true
        }
        override fun back() { back = true }
        override fun returnToApp() { returned = true }
        override fun dump() = texts().joinToString()
        override fun now() = clock
        override fun sleep(ms: Long) { clock += ms }
    }

    @Test fun restartStopsARunningServerThenStartsItAndReturnsToTheApp() {
        val ui = Settings(running = true)
        var started = 0
        // The trailing lambda counts its calls, and a successful restart must call it once.
        val out = ServerAutomation(ui, {}) { started++ }.restart()
        assertEquals(AutoResult.OK, out.result)
        assertTrue(ui.running && ui.returned)
        assertEquals(1, ui.starts)
        assertEquals(1, started)
    }

    @Test fun lockedScreenConsentAndMissingEntryEndTheRunWithoutStarting() {
        assertEquals(AutoResult.LOCKED, ServerAutomation(Settings(false, locked = true), {}) {}.restart().result)
        assertEquals(AutoResult.CONSENT, ServerAutomation(Settings(false, consent = true), {}) {}.restart().result)
        // Delegates every ServerUi call to a stopped Settings but shows only Help, so no server
        // entry can be found. The trailing lambda throws if it is ever called.
        val noEntry = object : ServerUi by Settings(false) {
            override fun texts() = listOf("Help")
        }
        assertEquals(AutoResult.NOT_FOUND, ServerAutomation(noEntry, {}) { error("not started") }.restart().result)
    }

    @Test fun textsMatchAfterNormalizing() {
        // Trims, lowercases, and collapses runs of ordinary and no-break spaces into one space.
        assertEquals("start head unit server", AutoServerText.norm("  Start\u00A0 head  unit server "))
        assertTrue(AutoServerText.isMore("More options…"))
        assertTrue(AutoServerText.isMore("Ещё"))
        assertFalse(AutoServerText.isMore(""))
        // Labels added here live in shared state, so the test resets them to empty lists before it
        // ends.
        AutoServerText.setAaLabels(emptyList(), emptyList(), listOf("Weitere Optionen..."))
        assertTrue(AutoServerText.isMore("weitere optionen"))
        AutoServerText.setAaLabels(emptyList(), emptyList(), emptyList())
    }

    /**
     * Each case fixes the five positional flags and checks for a reason text or for null. The same
     * flags can give different answers under different triggers, as USB_ATTACH and RETRY show.
     */
    @Test fun skipReasonsFollowTheTrigger() {
        assertEquals("служба спецвозможностей не подключена",
            AutoServerPolicy.skipReason(Trigger.BUTTON, true, false, true, false, false))
        assertNull(AutoServerPolicy.skipReason(Trigger.BUTTON, false, true, false, true, false, consentHold = true))
        assertEquals("жива тёплая AA-сессия, не трогаю",
            AutoServerPolicy.skipReason(Trigger.USB_ATTACH, true, true, true, true, false))
        assertEquals(AutoServerPolicy.CONSENT_SKIP,
            AutoServerPolicy.skipReason(Trigger.AFTER_SESSION, true, true, true, false, false, consentHold = true))
        assertEquals("прошлая попытка не упёрлась в блокировку",
            AutoServerPolicy.skipReason(Trigger.RETRY, true, true, true, false, false))
        // With every other flag as in the case above, RETRY is allowed only when the last flag is
        // true.
        assertNull(AutoServerPolicy.skipReason(Trigger.RETRY, true, true, true, false, true))
    }
}
