package com.torravel.headswap.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.torravel.headswap.BridgeService
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.link.diag.WLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job W1: the wireless section follows the chosen mode and starts the wireless bridge. */
@RunWith(RobolectricTestRunner::class)
class WirelessSectionTest {
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.tap(label: String) {
        var v: View = texts().first { it.text == label }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    @Test fun choosingHotspotShowsItsSetupAndStartsTheBridge() {
        WLog.sink = {}
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val body = LinearLayout(act)
        lateinit var draw: () -> Unit
        draw = { body.removeAllViews(); act.wirelessSection(act, body, draw) }
        draw()
        assertTrue(body.texts().any { it.text == act.getString(R.string.wl_choose_title) })

        body.tap(act.getString(R.string.wl_mode_hotspot))
        assertEquals(WlMode.HOTSPOT, WlModePrefs(act).mode)
        assertTrue(body.texts().any { it.text == act.getString(R.string.wl_setup_title) })

        // Laid out, the mode's name has its width beside "Change", and the buttons keep their height.
        body.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        body.layout(0, 0, 1080, body.measuredHeight)
        assertTrue(body.texts().first { it.text == act.getString(R.string.wl_mode_hotspot) }.width > 0)
        assertEquals(act.dp(52), (body.texts().first { it.text == act.getString(R.string.wl_start) }.parent as View).height)

        body.tap(act.getString(R.string.wl_start))
        assertEquals(BridgeService.ACTION_WIFI_B_AUTO, shadowOf(act.application).nextStartedService.action)
    }
}
