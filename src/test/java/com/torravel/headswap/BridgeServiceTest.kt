package com.torravel.headswap

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.aa.MetaRelay
import com.torravel.headswap.stubs.AaServerStandIn
import com.torravel.headswap.ui.HeadswapStatus
import com.torravel.headswap.stubs.HeadUnitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    private val app = RuntimeEnvironment.getApplication()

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

    /** The head unit on Wi-Fi with no Android Auto server; [check] while the car is connected. */
    private fun carWithout(check: () -> Unit) {
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
            .create().startCommand(0, 1)
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        HeadUnitStandIn().start().use { it.await("auth ok"); check() }
        svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
    }

    @Test fun refusingServerShowsTheHomesRefusedState() = carWithout {
        until("refused") { AaState.status.contains("жду сервер ГУ") }
        assertEquals(app.getString(R.string.home_title_off), HeadswapStatus.current(app).title.get(app))
    }

    @Test fun headUnitCertificateThatFailsToLoadIsTheHomesSetupErrorAndStopsTheBridge() {
        AaPrefs(app).certSet = "none"
        carWithout {
            until("stop asked") { shadowOf(app).peekNextStartedService()?.action == BridgeService.ACTION_STOP }
            assertEquals("нет (none)", AaState.cert)
            assertNotNull(AaState.setupError)
        }
    }

    @Test fun wirelessCarGetsAndroidAutoVideoSendsTouchesAndStopEndsIt() {
        val aa = AaServerStandIn()
        AaPrefs(app).progressSeconds = true
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
            .create().startCommand(0, 1)
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        val hu = HeadUnitStandIn().start()
        try {
            // the placeholder (a large IDR), Android Auto's small IDR and its P frames
            hu.await("auth ok", "video \\d{4,} B nal=\\[7, 8, 5]", "video \\d{2} B nal=\\[7, 8, 5]", "nal=\\[1]")
            // It listens on every interface; Settings reads the link, the notification the home's state.
            assertTrue(ShadowLog.getLogs().any { it.msg.contains("WL tcp bind ") && it.msg.contains("addr=0:0:0:0:0:0:0:0") })
            assertEquals(1, MetaRelay.PROGRESS_UNIT)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(app.getString(R.string.wl_state_connected), CarLifeState.wireless)
            val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals(listOf(app.getString(R.string.home_title_ok), HeadswapStatus.current(app).notifText.get(app)),
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it).toString() })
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
