package com.torravel.headswap.autosrv

import com.torravel.headswap.MainActivity
import com.torravel.headswap.aa.AaServerCheck
import com.torravel.headswap.stubs.AaSettingsStandIn
import com.torravel.headswap.ui.Actions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoServerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun until(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!f()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    @Test fun homeStartActionStartsTheServerInAndroidAutoAndBringsTheAppBack() {
        val ctl = Robolectric.buildService(AutoServerService::class.java).create()
        AutoServerService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(ctl.get())
        AaSettingsStandIn(ctl.get()).use { aa ->
            Actions.startServerFromUi(app)
            until("app not brought back") { aa.launched.isNotEmpty() }
            assertNotNull(aa.server)
            assertEquals(MainActivity::class.java.name, aa.launched.single().component?.className)
            assertEquals("front", aa.launched.single().getStringExtra(MainActivity.EXTRA_CMD))
            until("run not finished") { AutoServer.lastTrigger == Trigger.BUTTON }
            assertEquals(AutoResult.OK, AutoServer.last?.result)
            AaServerCheck.wantAuto()
            AaServerCheck.autoTick(app)
            until("server check still busy") { !AaServerCheck.autoBusy }
            assertEquals(true, AaServerCheck.autoRunning)
        }
        ctl.destroy()
    }
}
