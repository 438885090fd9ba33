package com.torravel.headswap

import android.content.Intent
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.stubs.HeadUnitStandIn
import com.torravel.headswap.ui.HeadswapStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The home when Android Auto's server refuses the bridge, on a phone where it never worked: a class (and so a process) of
 * its own, since a session that worked earlier in the process makes the home wait instead.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeRefusedTest {
    @Test fun refusingServerShowsTheHomesRefusedState() {
        val app = RuntimeEnvironment.getApplication()
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
            .create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 10_000
        fun until(what: String, f: () -> Boolean) { while (!f()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) } }
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        HeadUnitStandIn().start().use { hu ->
            hu.await("auth ok")
            until("refused") { AaState.status.contains("жду сервер ГУ") }
            assertEquals(app.getString(R.string.home_title_off), HeadswapStatus.current(app).title.get(app))
        }
        svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
    }
}
