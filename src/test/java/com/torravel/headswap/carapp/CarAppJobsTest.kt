package com.torravel.headswap.carapp

import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.MotionEvent
import android.view.Surface
import com.torravel.headswap.aa.AaMetaSink
import com.torravel.headswap.aa.AaNavDistance
import com.torravel.headswap.aa.AaNavTurn
import com.torravel.headswap.aa.DesktopNavHints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.navigator.NavigatorApp
import standin.navigator.NavigatorService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CarAppJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waits for IDLE before clearing the hooks, so a host that is still stopping cannot call into
     * the next test's callbacks.
     */
    @After fun stop() {
        CarAppHost.stop()
        awaitCar { CarAppHost.status == CarAppHost.Status.IDLE }
        DesktopNavHints.target = null
        CarAppHost.onRefused = null
        CarAppHost.setDumpTemplates(false)
        CarAppCatalog.verdicts.clear(NavigatorService.PACKAGE)
    }

    private fun startNavigator(): NavigatorApp {
        val nav = installNavigator(app)
        CarAppHost.start(app, CarAppCatalog.usable(app, NavigatorService.PACKAGE)!!)
        awaitCar { CarAppHost.ui is CarUi.Nav }
        return nav
    }

    @Test fun hostRunsTheNavigatorOnItsSurface() {
        // The surface is set before the app starts, and the width check below reads it back from
        // the app's side.
        CarAppHost.setSurface(Surface(SurfaceTexture(0)), 1280, 720)
        val nav = startNavigator()
        assertEquals(CarAppHost.Status.READY, CarAppHost.status)
        awaitCar { nav.visibleArea != null }
        assertEquals(listOf("handshake api 6", "create car=true dpi=160", "start", "resume"), nav.heard.take(4))
        assertEquals(1280, nav.surface!!.width)
        // The visible area is the right-hand part of the 1280x720 surface, from x 461 to 1152,
        // over the full height.
        assertEquals(Rect(461, 0, 1152, 720), nav.visibleArea)
        CarAppHost.touch(MotionEvent.ACTION_DOWN, 0, floatArrayOf(40f), floatArrayOf(30f))
        CarAppHost.touch(MotionEvent.ACTION_UP, 0, floatArrayOf(40f), floatArrayOf(30f))
        assertTrue(CarAppHost.newIntent(Intent(RouteIntent.ACTION_NAVIGATE, Uri.parse("geo:55.80,37.55"))))
        awaitCar { "route to Work" in nav.heard }
        // A DOWN then UP at 40,30 must reach the app as a map click at the same coordinates.
        assertTrue("map click 40.0,30.0" in nav.heard)
    }

    @Test fun templatesBecomeTheScreenModelAndTapsReachTheApp() {
        // Template dumping is switched on here and switched off again in @After.
        CarAppHost.setDumpTemplates(true)
        val nav = startNavigator()
        assertEquals(setOf(NavigatorService.PACKAGE), CarAppCatalog.navigators(app).keys)
        val ui = CarAppHost.ui as CarUi.Nav
        assertEquals("850 m", ui.maneuver!!.distance)
        assertEquals("5 min", ui.eta!!.time)
        assertEquals(listOf("Places", "Next turn"), ui.actions.map { it.title })
        assertEquals("Stop", ui.end!!.title)
        // send() fires the action's callback, and the first action, Places, opens a list panel.
        ui.actions[0].click!!.send()
        awaitCar { CarAppHost.ui is CarUi.Panel }
        val panel = CarAppHost.ui as CarUi.Panel
        assertEquals(listOf("Home", "Work", "Airport"), panel.rows.map { it.title })
        // Row texts arrive as the app formatted them, including the decimal comma.
        assertEquals(listOf("12,5 km"), panel.rows[0].texts)
        assertEquals(3, panel.back!!.icon!!.standard)
        panel.rows[2].click!!.send()
        awaitCar { CarAppHost.ui is CarUi.Nav }
        assertTrue("click Places" in nav.heard && "click Airport" in nav.heard)
        // click(1) taps the second action by index, which is Next turn.
        CarAppHost.click(1)
        awaitCar { "click Next turn" in nav.heard }
    }

    @Test fun anAppTooNewForTheHostIsRefusedForThatBuildOnly() {
        // minApi 99 is above the api 6 the host offers in its handshake, so this build is refused.
        installNavigator(app, versionCode = 3, minApi = 99)
        var refused: String? = null
        CarAppHost.onRefused = { refused = it }
        CarAppHost.start(app, CarAppCatalog.usable(app, NavigatorService.PACKAGE)!!)
        awaitCar { CarAppHost.status == CarAppHost.Status.REFUSED }
        assertEquals(NavigatorService.PACKAGE, refused)
        // The refusal is remembered for versionCode 3 only. Installing version 4 makes the app
        // usable again.
        assertNull(CarAppCatalog.usable(app, NavigatorService.PACKAGE))
        installNavigator(app, versionCode = 4)
        assertNotNull(CarAppCatalog.usable(app, NavigatorService.PACKAGE))
    }

    @Test fun anAppThatDiesThreeTimesInAMinuteIsRefused() {
        val nav = startNavigator()
        val conn = shadowOf(app).boundServiceConnections.single()
        val cn = ComponentName(NavigatorService.PACKAGE, NavigatorService::class.java.name)
        // Two disconnect and reconnect rounds keep the host READY. The third disconnect within the
        // minute triggers the refusal.
        repeat(2) {
            conn.onServiceDisconnected(cn)
            awaitCar { CarAppHost.ui == null }
            conn.onServiceConnected(cn, nav)
            awaitCar { CarAppHost.ui is CarUi.Nav }
        }
        assertEquals(CarAppHost.Status.READY, CarAppHost.status)
        conn.onServiceDisconnected(cn)
        awaitCar { CarAppHost.status == CarAppHost.Status.REFUSED }
        assertNull(CarAppCatalog.usable(app, NavigatorService.PACKAGE))
    }

    @Test fun tripTurnsReachTheHeadUnit() {
        val turns = CopyOnWriteArrayList<AaNavTurn>()
        val distances = CopyOnWriteArrayList<AaNavDistance>()
        val statuses = CopyOnWriteArrayList<Int>()
        DesktopNavHints.target = object : AaMetaSink {
            override fun onNavStatus(status: Int) { statuses += status }
            override fun onNavTurn(t: AaNavTurn) { turns += t }
            override fun onNavDistance(d: AaNavDistance) { distances += d }
        }
        startNavigator()
        awaitCar { distances.isNotEmpty() }
        // The first turn carries next-turn code 7, the road name, the maneuver label, and no
        // roundabout exit.
        assertEquals(listOf(7, "Main street", "CARAPP/7", null), turns[0].run { listOf(nextTurn, road, maneuver, roundaboutExit) })
        assertEquals(listOf(850, 85, 2450, "Station square"),
            distances[0].run { listOf(meters, timeSeconds, destinationMeters, currentRoad) })
        (CarAppHost.ui as CarUi.Nav).actions[1].click!!.send()
        awaitCar { turns.size == 2 }
        assertEquals(listOf(9, "Ring road", 2), turns[1].run { listOf(nextTurn, road, roundaboutExit) })
        CarAppHost.stop()
        // Stopping the host ends navigation, so the status goes from 1 to 0.
        awaitCar { statuses == listOf(1, 0) }
    }
}
