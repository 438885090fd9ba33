/*
 * Persists the chosen wireless mode and box flags in private shared preferences, each read
 * straight from storage. When a mode switch crosses into or out of BOX while a car profile is set,
 * the car pairing is forgotten before the new mode is stored.
 */
package com.torravel.headswap.link.car

import android.content.Context

/**
 * Chosen wireless mode + box pick state.
 * Switching into or out of BOX forgets the current pairing via CarPairing.forget.
 */
class WlModePrefs(ctx: Context) {
    private val app = ctx.applicationContext
    private val sp = app.getSharedPreferences("wl_mode", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name falls back to NONE.
     */
    val mode: WlMode get() = WlMode.entries.firstOrNull { it.name == sp.getString("mode", null) } ?: WlMode.NONE
    var boxMuted: Boolean
        get() = sp.getBoolean("boxMuted", false)
        set(v) { sp.edit().putBoolean("boxMuted", v).apply() }
    var carMuted: Boolean
        get() = sp.getBoolean("carMuted", false)
        set(v) { sp.edit().putBoolean("carMuted", v).apply() }
    var boxSeenMs: Long
        get() = sp.getLong("boxSeenMs", 0L)
        set(v) { sp.edit().putLong("boxSeenMs", v).apply() }
    var boxFlashed: Boolean
        get() = sp.getBoolean("boxFlashed", false)
        set(v) { sp.edit().putBoolean("boxFlashed", v).apply() }
    var boxFlashedName: String?
        get() = sp.getString("boxFlashedName", null)
        set(v) { sp.edit().putString("boxFlashedName", v).apply() }

    /** Backfill: a box already picked in BOX mode counts as flashed. */
    fun flashed(): Boolean {
        // The flag is written once, so later calls stay true even after leaving BOX mode.
        if (!boxFlashed && mode == WlMode.BOX && CarProfile(app).isSet()) boxFlashed = true
        return boxFlashed
    }

    fun set(new: WlMode) {
        val old = mode
        // Re-selecting the current mode returns early, so a no-op switch never forgets the
        // pairing.
        if (old == new) return
        if (WlPolicy.forgetOnSwitch(old, new) && CarProfile(app).isSet()) {
            CarPairing.forget(app)
        }
        sp.edit().putString("mode", new.name).apply()
    }
}
