/*
 * Drives the wireless section that wirelessSection builds inside a real MainActivity under
 * Robolectric, tapping its labels and checking what each mode choice saves, shows and starts. Each
 * test draws into one LinearLayout through draw, which the section also gets as its redraw
 * callback, so a tap that changes state rebuilds the tree the next lookup walks. Lookups use
 * texts, a depth-first walk of the TextViews, and tap climbs from the matched label to the first
 * clickable view.
 */
package com.torravel.headswap.ui

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.torravel.headswap.BridgeService
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.link.car.CarWifi
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.link.diag.WLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job W1: the wireless section follows the chosen mode and starts the wireless bridge. */
@RunWith(RobolectricTestRunner::class)
class WirelessSectionTest {
    /**
     * TextViews come in depth-first order, children by index; EditText is a TextView, so input
     * fields are included, which the car network test relies on when it indexes the first two.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.tap(label: String) {
        // Matches the exact text and throws NoSuchElementException when no label has it.
        var v: View = texts().first { it.text == label }
        // The label may sit inside a larger view that takes the click, so the walk goes up through
        // parents until one is clickable.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /**
     * WLog.sink is set to an empty lambda before the activity is built, so logging during setup
     * does nothing; lazy builds one activity per test instance.
     */
    private val act by lazy { WLog.sink = {}; Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val body by lazy { LinearLayout(act) }
    /**
     * removeAllViews first keeps a single copy of the section in body when the section calls
     * ::draw again after a choice.
     */
    private fun draw() { body.removeAllViews(); act.wirelessSection(act, body, ::draw) }

    @Test fun choosingHotspotShowsItsSetupAndStartsTheBridge() {
        draw()
        assertTrue(body.texts().any { it.text == act.getString(R.string.wl_choose_title) })

        body.tap(act.getString(R.string.wl_mode_hotspot))
        assertEquals(WlMode.HOTSPOT, WlModePrefs(act).mode)
        assertTrue(body.texts().any { it.text == act.getString(R.string.wl_setup_title) })

        // Laid out, the mode's name has its width beside "Change", and the buttons keep their height.
        body.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Measuring at an exact 1080 px width with unbounded height, then laying out at the
        // measured height, gives the views real sizes to assert on.
        body.layout(0, 0, 1080, body.measuredHeight)
        assertTrue(body.texts().first { it.text == act.getString(R.string.wl_mode_hotspot) }.width > 0)
        // The Start label's parent view must be exactly act.dp(52) tall after layout.
        assertEquals(act.dp(52), (body.texts().first { it.text == act.getString(R.string.wl_start) }.parent as View).height)

        body.tap(act.getString(R.string.wl_start))
        // Robolectric records started services instead of running them, so the test reads the
        // intent BridgeService would receive.
        assertEquals(BridgeService.ACTION_WIFI_B_AUTO, shadowOf(act.application).nextStartedService.action)
    }

    @Test fun choosingWifiDirectAsksForBluetoothAndNearbyDevices() {
        draw()
        body.tap(act.getString(R.string.wl_mode_p2p))
        // Both permissions must be asked for in one request, in this order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES),
            shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun carNetworkNeedsANameBeforeItIsSaved() {
        draw()
        body.tap(act.getString(R.string.wl_mode_cw))
        body.tap(act.getString(R.string.wl_cw_save))
        // Saving with no name must make the need-SSID message visible and leave CarWifi unset.
        assertTrue(body.texts().any { it.text == act.getString(R.string.wl_cw_need_ssid) && it.visibility == View.VISIBLE })
        assertFalse(CarWifi(act).isSet())
        // The first two EditTexts in tree order get the name and the second value before saving
        // again.
        body.texts().filterIsInstance<EditText>().let { it[0].setText("HeadUnit"); it[1].setText("carlife88") }
        body.tap(act.getString(R.string.wl_cw_save))
        assertEquals("HeadUnit", CarWifi(act).ssid)
    }
}
