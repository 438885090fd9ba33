/*
 * Exercises the accessibility-driven server start, with AaSettingsStandIn playing the Android Auto
 * settings screens. It covers the start from the home action, the fallback when no service is
 * connected, and the start the bridge makes before and after each session. AutoServer,
 * AaServerCheck and CarLifeState are process-wide, and the work runs off the test thread, so tests
 * poll them with until.
 */
package com.torravel.headswap.autosrv

import android.content.Intent
import android.provider.Settings
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.aa.AaServerCheck
import com.torravel.headswap.stubs.AaSettingsStandIn
import com.torravel.headswap.stubs.HeadUnitStandIn
import com.torravel.headswap.ui.Actions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoServerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls every 50 ms for up to 15 s and fails with what as the message.
     */
    private fun until(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!f()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    /**
     * Builds and creates the service, then calls its non-public onServiceConnected by reflection,
     * standing in for the system's call when the service connects.
     */
    private fun connected() = Robolectric.buildService(AutoServerService::class.java).create().also {
        AutoServerService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
    }

    @Test fun homeStartActionStartsTheServerInAndroidAutoAndBringsTheAppBack() {
        val ctl = connected()
        AaSettingsStandIn(ctl.get()).use { aa ->
            Actions.startServerFromUi(app)
            // launched fills once the automation brings the app back. It must hold one intent
            // aimed at MainActivity that carries the front command.
            until("app not brought back") { aa.launched.isNotEmpty() }
            assertNotNull(aa.server)
            assertEquals(MainActivity::class.java.name, aa.launched.single().component?.className)
            assertEquals("front", aa.launched.single().getStringExtra(MainActivity.EXTRA_CMD))
            until("run not finished") { AutoServer.lastTrigger == Trigger.BUTTON }
            assertEquals(AutoResult.OK, AutoServer.last?.result)
            // After the run, the home screen's auto check must find the server up.
            AaServerCheck.wantAuto()
            AaServerCheck.autoTick(app)
            until("server check still busy") { !AaServerCheck.autoBusy }
            assertEquals(true, AaServerCheck.autoServerRunning)
        }
        ctl.destroy()
    }

    @Test fun withoutTheServiceTheStartActionOpensAndroidAutoSettings() {
        Actions.startServerFromUi(app)
        // With no connected service, the action opens Android Auto's settings activity directly.
        assertEquals(AccessibilityServerUi.AA_SETTINGS_ACTIVITY, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun bridgeStartsTheServerBeforeAndroidAutoAndAgainAfterEachSession() {
        // Lists the AutoServer component in secure settings as an enabled accessibility service,
        // so the service counts as enabled for this test.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            AutoServer.component(app).flattenToString())
        val ctl = connected()
        AaSettingsStandIn(ctl.get(), byeAfterMs = 1_500).use { aa ->
            val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
                .create().startCommand(0, 1)
            until("listener") { CarLifeState.carNet == "жду ГУ" }
            HeadUnitStandIn().start().use {
                until("first session") { aa.server?.events?.any { it.startsWith("video focus") } == true }
                val first = aa.server
                // Starting the server again replaces the server object, and the identity check
                // tells the new one apart from the first.
                until("server restarted") { aa.server.let { it != null && it !== first } }
                until("second session") { aa.server?.events?.any { it.startsWith("video focus") } == true }
                assertEquals(Trigger.AFTER_SESSION, AutoServer.lastTrigger)
                svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
            }
        }
        ctl.destroy()
    }
}
