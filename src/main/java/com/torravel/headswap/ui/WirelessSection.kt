/*
 * Draws the wireless-link part of settings into the given layout and wires up its buttons.
 * WlScreenLogic.screen computes a verdict from the stored mode, the choosing flag, the link stage,
 * the stored car and network, btNear, the hotspot and the flashed flag. That verdict decides which
 * parts appear: the chooser, the status line, the setup steps, the device card, the step list and
 * the action buttons. Every action changes prefs or starts something, then calls rebuild, which
 * draws the whole section again. A one-second poll also calls rebuild when the verdict or the
 * stored car changes. choosing and btNear live at file level so that they survive these redraws.
 */
package com.torravel.headswap.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.link.bt.CarBtState
import com.torravel.headswap.link.car.AclCmd
import com.torravel.headswap.link.car.CarAutoStart
import com.torravel.headswap.link.car.CarPairing
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.CarWifi
import com.torravel.headswap.link.car.WlDot
import com.torravel.headswap.link.car.WlKind
import com.torravel.headswap.link.car.WlMain
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.link.car.WlScreen
import com.torravel.headswap.link.car.WlScreenLogic
import com.torravel.headswap.link.car.WlSecondary
import com.torravel.headswap.link.car.WlStep
import com.torravel.headswap.link.car.WlStepState
import com.torravel.headswap.link.car.WlTitle
import com.torravel.headswap.link.wifi.HotspotDetect

/** «Change» was tapped: the chooser stays until a mode is picked. */
private var choosing = false
/** The paired car's last Bluetooth answer ([CarBtState.check]). */
private var btNear = false

/** Mode → icon, title, subtitle; NONE is the cable. */
private val MODES = listOf(
    Triple(WlMode.P2P, R.drawable.ic_wifi, R.string.wl_mode_p2p to R.string.wl_mode_p2p_sub),
    Triple(WlMode.CAR_WIFI, R.drawable.ic_car_wifi, R.string.wl_mode_cw to R.string.wl_mode_cw_sub),
    Triple(WlMode.HOTSPOT, R.drawable.ic_share, R.string.wl_mode_hotspot to R.string.wl_mode_hotspot_sub),
    Triple(WlMode.BOX, R.drawable.ic_plug, R.string.wl_mode_box to R.string.wl_mode_box_sub),
    Triple(WlMode.NONE, R.drawable.ic_car_usb, R.string.wl_cable_title to R.string.wl_cable_sub),
)

/**
 * Titles for the kinds that have no fixed title of their own. A WlTitle missing from this map
 * falls back to the waiting text.
 */
private val TITLES = mapOf(
    WlTitle.WAITING_CAR to R.string.wl_t_waiting, WlTitle.CONNECTED to R.string.wl_t_connected,
    WlTitle.CONNECTING to R.string.wl_t_connecting, WlTitle.HOTSPOT_OFF to R.string.wl_t_hotspot_off,
    WlTitle.NO_BOX_WIFI to R.string.wl_t_no_box_wifi,
)

/**
 * stepRow reads this map with getValue, which throws on a missing key. So every WlStep that can
 * reach the step list needs an entry here.
 */
private val STEPS = mapOf(
    WlStep.BT_CAR to R.string.wl_st_bt_car, WlStep.WIFI_DIRECT to R.string.wl_st_wifi_direct,
    WlStep.JOIN_CAR_WIFI to R.string.wl_st_join_cw, WlStep.HOTSPOT to R.string.wl_st_hotspot,
    WlStep.CAR_IN_NET to R.string.wl_st_car_in_net, WlStep.BT_BOX to R.string.wl_st_bt_box,
    WlStep.WIFI_BOX to R.string.wl_st_wifi_box, WlStep.CAR_LIVE to R.string.wl_st_car_live,
)

/** Setup instructions of each mode. */
private val SETUP_STEPS = mapOf(
    WlMode.P2P to listOf(R.string.wl_p2p_s1, R.string.wl_p2p_s2, R.string.wl_p2p_s3),
    WlMode.HOTSPOT to listOf(R.string.wl_hs_s1, R.string.wl_hs_s2),
    WlMode.BOX to listOf(R.string.wl_box_s1, R.string.wl_box_s2, R.string.wl_box_s4),
)

/**
 * The wireless section: [WlScreenLogic.screen] over the chosen mode ([WlModePrefs]), the paired car
 * or box ([CarProfile]), the car's network ([CarWifi]) and the link stage ([CarLifeState.wlStage]),
 * with its actions. [rebuild] redraws the section; it is called after each action and when the
 * verdict or the paired car changes.
 */
fun Context.wirelessSection(host: MainActivity, body: LinearLayout, rebuild: () -> Unit) {
    val ctx = this
    val prefs = WlModePrefs(this)
    val profile = CarProfile(this)
    val net = CarWifi(this)
    // verdict is a local function so that the poll below can recompute it from fresh values. The
    // hotspot is probed only in HOTSPOT mode, because && skips HotspotDetect.isUp for any other
    // mode.
    fun verdict() = WlScreenLogic.screen(prefs.mode, choosing, CarLifeState.wlStage, profile.isSet(), net.isSet(),
        btNear, prefs.mode == WlMode.HOTSPOT && HotspotDetect.isUp(ctx), prefs.flashed())
    // s is the verdict this drawing shows. The poll rebuilds once a later verdict is not equal to
    // it.
    val s = verdict()
    val root = vbox(12)
    body.addView(root, lp(MATCH_PARENT, WRAP_CONTENT))
    fun add(v: View) = root.addView(v)
    fun note(res: Int) = add(text(getString(res), 14f, 400, clr(R.color.on2)).apply { setLineHeight(dp(20)) })
    // Every button runs its click and then rebuild, so the section is redrawn even when the click
    // only changed a pref.
    fun button(label: Int, primary: Boolean = true, click: () -> Unit) = add(
        (if (primary) primaryButton(getString(label), heightDp = 52, sp = 16f)
        else outlineButton(getString(label), heightDp = 52, sp = 16f)).apply { setOnClickListener { click(); rebuild() } })

    // In the chooser, tapping a card stores the mode, leaves the chooser, asks for that mode's
    // permissions and redraws. The return skips the rest of the section while choosing.
    if (s.kind == WlKind.CHOOSE) {
        add(sectionTitle(getString(R.string.wl_choose_title)))
        for ((m, icon, texts) in MODES) add(modeCard(icon, getString(texts.first), getString(texts.second),
            emptyList(), m == prefs.mode) { prefs.set(m); choosing = false; askLinkPermissions(host, m); rebuild() })
        note(R.string.wl_note)
        return
    }

    // first requires s.mode to be one of the MODES entries, or it throws.
    val modeTexts = MODES.first { it.first == s.mode }.third
    add(hbox(12).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(vbox(2).apply {
            addView(text(getString(R.string.wl_mode_label), 13f, 400, clr(R.color.on2)))
            addView(text(getString(modeTexts.first), 17f, 600))
        }, lp(0, WRAP_CONTENT, 1f))
        // Change only sets choosing and redraws. The stored mode stays as it is until a card is
        // picked.
        addView(linkButton(getString(R.string.wl_change)).apply { setOnClickListener { choosing = true; rebuild() } }, lp(WRAP_CONTENT, dp(48)))
    })

    // SETUP, READY and BOX_WAIT take their title from the kind. BOX_WAIT also depends on whether a
    // stop is offered. Every other kind maps s.title through TITLES.
    val title = when (s.kind) {
        WlKind.SETUP -> R.string.wl_setup_title
        WlKind.READY -> R.string.wl_state_auto
        WlKind.BOX_WAIT -> if (s.stop) R.string.wl_t_box_wait else R.string.wl_t_box_auto
        else -> TITLES[s.title] ?: R.string.wl_t_waiting
    }
    add(hbox(10).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(View(ctx).apply { background = oval(clr(when (s.dot) { WlDot.OK -> R.color.ok; WlDot.WARN -> R.color.warn; WlDot.PRI -> R.color.pri })) },
            lp(dp(12), dp(12)))
        addView(text(getString(title), 20f, 600), lp(0, WRAP_CONTENT, 1f))
    })

    // Only modes listed in SETUP_STEPS get numbered instructions. CAR_WIFI shows just its note,
    // and BOX shows both its list and the Android Auto hint.
    if (s.kind == WlKind.SETUP) {
        SETUP_STEPS[s.mode]?.let { add(numberedList(it.map { r -> getString(r) })) }
        if (s.mode == WlMode.CAR_WIFI) note(R.string.wl_cw_note)
        if (s.mode == WlMode.BOX) note(R.string.wl_box_aa_hint)
    }
    if (s.deviceRow || s.flashedRow) add(deviceCard(host, s, profile, net, rebuild))
    // If the Bluetooth answer arrives after the next line runs, the hint uses the previous btNear
    // value. btNear feeds the verdict, so the poll redraws the section once the answer changes it.
    if (WlScreenLogic.needsBt(s.mode, profile.isSet(), CarLifeState.wlStage)) {
        CarBtState.check(this, profile.btMac) { near -> btNear = near }
        if (!btNear) add(stepHint(getString(R.string.wl_bt_hint_title) + "\n" + getString(R.string.wl_bt_hint_text)))
    }
    // One row per step, each 40dp high, with the icon and colour set by the step's state.
    if (s.steps.isNotEmpty()) add(card().apply {
        pad(ctx, 16, 8, 16, 8)
        for ((step, state) in s.steps) addView(stepRow(step, state), lp(MATCH_PARENT, dp(40)))
    })

    when (s.main) {
        // Picking needs CarPairing.available. Without it, a note takes the place of the button.
        WlMain.PICK_CAR, WlMain.PICK_BOX ->
            if (CarPairing.available(this)) button(if (s.main == WlMain.PICK_BOX) R.string.wl_box_pick else R.string.wl_car_pick) {
                CarPairing.start(host)
            } else note(R.string.wl_car_unavailable)
        // The app holds no flasher: the box is flashed apart, then marked with ALREADY_FLASHED.
        WlMain.FLASH_BOX -> note(R.string.wl_box_sflash)
        // netForm returns its views as a list so that each one is added directly into root.
        WlMain.SAVE_NET -> netForm(net, rebuild).forEach(::add)
        // Starting by hand first clears carMuted, which undoes an earlier manual stop, and then
        // sends CAR_AUTO to BridgeService with the reason "ui".
        WlMain.WAIT_WIFI -> button(R.string.wl_start) { askLinkPermissions(host, s.mode); prefs.carMuted = false; CarAutoStart.send(ctx, AclCmd.CAR_AUTO, "ui") }
        // The box counterpart: it clears boxMuted, then sends BOX_AUTO.
        WlMain.CONNECT_BOX -> button(R.string.wl_btn_connect) { askLinkPermissions(host, s.mode); prefs.boxMuted = false; CarAutoStart.send(ctx, AclCmd.BOX_AUTO, "ui") }
        // Turning on the hotspot is left to the system's wireless settings. The poll picks up the
        // change through HotspotDetect.
        WlMain.HOTSPOT_ON -> button(R.string.wl_btn_hotspot_on) { startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
        WlMain.OPEN_WIFI -> button(R.string.wl_btn_open_wifi) { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
        WlMain.NONE -> {}
    }
    // After this sets boxFlashed, the rebuild that follows every button recomputes the verdict
    // with prefs.flashed().
    if (s.secondary == WlSecondary.ALREADY_FLASHED) button(R.string.wl_box_already, primary = false) { prefs.boxFlashed = true }
    // A stop by hand also keeps the app's own auto-start off until the next start.
    if (s.stop) button(R.string.wl_btn_stop, primary = false) {
        // Mutes only the auto-start that matches the mode: BOX sets boxMuted, and every other mode
        // sets carMuted. CarAutoStart.onOpen reads these flags.
        if (s.mode == WlMode.BOX) prefs.boxMuted = true else prefs.carMuted = true
        Actions.stopBridge(ctx)
    }

    // The stage, the hotspot and the paired car change outside this screen: redraw when the verdict or the car does.
    val car = profile.btName ?: profile.btMac
    // Each drawing starts its own chain of one-second checks. A chain ends as soon as its root has
    // no parent.
    root.postDelayed(object : Runnable {
        override fun run() {
            if (root.parent == null) return
            // A changed verdict or a changed car rebuilds and ends this chain. Otherwise the check
            // schedules itself again in one second.
            if (verdict() != s || (profile.btName ?: profile.btMac) != car) rebuild() else root.postDelayed(this, 1_000)
        }
    }, 1_000)
}

/** The run-time permissions of [mode]'s links not yet given: the car's or box's Bluetooth ([CarBtState], the probe, the
 *  box's bond) in every mode that pairs one, Wi-Fi Direct's nearby devices in P2P. */
private fun Context.askLinkPermissions(host: MainActivity, mode: WlMode) {
    // Asks for BLUETOOTH_CONNECT in every mode except NONE and HOTSPOT, and for
    // NEARBY_WIFI_DEVICES only in P2P. Permissions already granted are dropped, and nothing is
    // requested when none remain. Example: P2P with Bluetooth already granted asks only for
    // NEARBY_WIFI_DEVICES.
    val need = listOfNotNull(Manifest.permission.BLUETOOTH_CONNECT.takeIf { mode != WlMode.NONE && mode != WlMode.HOTSPOT },
        Manifest.permission.NEARBY_WIFI_DEVICES.takeIf { mode == WlMode.P2P })
        .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (need.isNotEmpty()) host.requestPermissions(need.toTypedArray(), 44)
}

/** The paired car or box with its forget or pick, the car's network in CAR_WIFI, the flashed box. */
private fun Context.deviceCard(host: MainActivity, s: WlScreen, profile: CarProfile, net: CarWifi, rebuild: () -> Unit) = card().apply {
    val ctx = this@deviceCard
    // Every row after the first gets a divider above it. The action link appears only when action
    // is given, and it runs click and then rebuild.
    fun row(label: Int, value: String, action: Int?, click: () -> Unit = {}) {
        if (childCount > 0) addView(divider())
        addView(hbox(12).apply {
            gravity = Gravity.CENTER_VERTICAL
            pad(ctx, 16, 8, 8, 8)
            minimumHeight = dp(56)
            addView(vbox(2).apply {
                addView(text(getString(label), 13f, 400, clr(R.color.on2)))
                addView(text(value, 16f, 500))
            }, lp(0, WRAP_CONTENT, 1f))
            if (action != null) addView(linkButton(getString(action)).apply { setOnClickListener { click(); rebuild() } }, lp(WRAP_CONTENT, dp(48)))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
    }
    // The network row appears only in CAR_WIFI. Forget clears the stored network, which the
    // verdict reads through net.isSet().
    if (s.deviceRow && s.mode == WlMode.CAR_WIFI) row(R.string.wl_row_net, net.ssid.orEmpty(), R.string.wl_cw_forget) { net.clear() }
    val box = s.mode == WlMode.BOX
    // The row shows the stored name, or the MAC when there is no name.
    val name = profile.btName ?: profile.btMac
    if (s.deviceRow) {
        // With a stored device, the row offers forget. Without one, it offers picking, worded for
        // a box or a car.
        if (name != null) row(if (box) R.string.wl_row_box else R.string.wl_row_car, name, R.string.wl_forget) { CarPairing.forget(ctx) }
        else row(if (box) R.string.wl_row_box else R.string.wl_row_car, getString(R.string.wl_car_none),
            if (box) R.string.wl_box_pick else R.string.wl_car_pick) { CarPairing.start(host) }
    }
    // The flashed row has no action. When the box has no stored name, it shows a fixed text
    // instead.
    if (s.flashedRow) row(R.string.wl_row_flashed, WlModePrefs(ctx).boxFlashedName ?: getString(R.string.wl_row_flashed_noname), null)
}

private fun Context.stepRow(step: WlStep, state: WlStepState) = hbox(12).apply {
    gravity = Gravity.CENTER_VERTICAL
    // The icon and tint follow the state: a check for DONE, a refresh for ACTIVE, a minus for WAIT
    // and an alert for ERROR.
    val (iconRes, tint) = when (state) {
        WlStepState.DONE -> R.drawable.ic_check to R.color.ok
        WlStepState.ACTIVE -> R.drawable.ic_refresh to R.color.pri
        WlStepState.WAIT -> R.drawable.ic_minus to R.color.on2
        WlStepState.ERROR -> R.drawable.ic_alert to R.color.err
    }
    addView(icon(iconRes, 20, clr(tint)))
    // HOTSPOT has a separate label once it is done. Every other step, and HOTSPOT in any other
    // state, uses its STEPS label.
    val label = if (step == WlStep.HOTSPOT && state == WlStepState.DONE) R.string.wl_st_hotspot_on else STEPS.getValue(step)
    addView(text(getString(label), 15f, if (state == WlStepState.ACTIVE) 600 else 400,
        clr(if (state == WlStepState.WAIT) R.color.on2 else R.color.on)), lp(0, WRAP_CONTENT, 1f))
}

/** The car network's name and password; saving needs a name. */
private fun Context.netForm(net: CarWifi, rebuild: () -> Unit): List<View> {
    // A single-line text field at 18sp. The password variation masks what is typed in the second
    // field.
    fun field(hint: Int, password: Boolean) = EditText(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTextColor(clr(R.color.on))
        setHintTextColor(clr(R.color.on2))
        typeface = sans(500)
        background = shape(clr(R.color.surf2), 14)
        pad(this@netForm, 16, 0, 16, 0)
        setSingleLine(true)
        setHint(hint)
        inputType = InputType.TYPE_CLASS_TEXT or (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0)
    }
    // The SSID field starts with the stored name. The password field always starts empty, so a
    // save stores whatever is typed there, even nothing.
    val ssid = field(R.string.wl_cw_ssid_hint, false).apply { setText(net.ssid.orEmpty()) }
    val pass = field(R.string.wl_cw_pass_hint, true)
    // Stays hidden until a save with a blank name.
    val error = text(getString(R.string.wl_cw_need_ssid), 14f, 400, clr(R.color.err)).apply { visibility = View.GONE }
    fun column(label: Int, field: EditText) = vbox(4).apply {
        addView(text(getString(label), 13f, 400, clr(R.color.on2)))
        addView(field, lp(MATCH_PARENT, dp(52)))
    }
    val save = primaryButton(getString(R.string.wl_cw_save), heightDp = 52, sp = 16f).apply {
        setOnClickListener {
            // Only the name is trimmed, and the password is saved exactly as typed. A blank name
            // only shows the error. rebuild runs only after a successful save, so the error stays
            // on screen.
            val name = ssid.text.toString().trim()
            if (name.isEmpty()) error.visibility = View.VISIBLE
            else { net.save(name, pass.text.toString()); rebuild() }
        }
    }
    return listOf(column(R.string.wl_cw_ssid_label, ssid), column(R.string.wl_cw_pass_label, pass), error, save)
}
