package com.torravel.headswap

import android.content.Intent
import com.torravel.headswap.stubs.AaServerStandIn
import com.torravel.headswap.stubs.HeadUnitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private fun until(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    @Test fun plainStartWithoutAccessoryShowsTheNotificationAndStops() {
        val svc = Robolectric.buildService(BridgeService::class.java, Intent()).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertEquals("нет USB-аксессуара", CarLifeState.status)
    }

    @Test fun wirelessCarGetsAndroidAutoVideoSendsTouchesAndStopEndsIt() {
        val aa = AaServerStandIn()
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
            .create().startCommand(0, 1)
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        val hu = HeadUnitStandIn().start()
        try {
            // the placeholder (a large IDR), Android Auto's small IDR and its P frames
            hu.await("auth ok", "video \\d{4,} B nal=\\[7, 8, 5]", "video \\d{2} B nal=\\[7, 8, 5]", "nal=\\[1]")
            BridgeService.requestHuDesktop(svc.get())
            hu.await("<- GO_TO_DESKTOP")
            hu.tap(640, 360)
            until("touch at Android Auto") { aa.events.any { it.startsWith("input touch") } }
            svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
            hu.await("CMD closed")
            until("Android Auto session ended") { aa.events.any { it.startsWith("byebye") } }
            assertFalse(CarLifeState.running)
        } finally {
            hu.close(); aa.close()
        }
    }
}
