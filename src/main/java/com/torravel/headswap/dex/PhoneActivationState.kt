package com.torravel.headswap.dex

import android.content.Context
import android.content.SharedPreferences

/**
 * Phone activation state kept in shared preferences, so it survives a restart of the process.
 */
class PhoneActivationState(context: Context) {
    /**
     * The application context is used, so keeping this object does not hold on to an activity.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences("headswap_phone_activation", Context.MODE_PRIVATE)

    var paired: Boolean
        get() = prefs.getBoolean("paired", false)
        set(value) {
            prefs.edit().putBoolean("paired", value).apply()
        }

    /** Stored connect port; "0" when none is stored. */
    var connectPort: Int
        get() = prefs.getInt("connect_port", 0)
        set(value) {
            // Written with commit, unlike the apply setters, so the value is on disk when the
            // setter returns.
            prefs.edit().putInt("connect_port", value).commit()
        }

    /** Time of the last automatic re-activation start; "0" when none is recorded. */
    var autoTriedMs: Long
        get() = prefs.getLong("auto_tried", 0L)
        set(value) {
            prefs.edit().putLong("auto_tried", value).commit()
        }

    val nonce: String?
        get() = prefs.getString("nonce", null)?.takeIf(PhoneActivationPolicy::isValidNonce)

    val startedMs: Long get() = prefs.getLong("started", 0L)

    /** Whether the failure has already been checked. */
    var failureChecked: Boolean
        get() = prefs.getBoolean("failure_checked", false)
        set(value) {
            prefs.edit().putBoolean("failure_checked", value).apply()
        }

    /**
     * Stores a new nonce with the current time as the start, and clears the previous failure.
     */
    fun begin(nonce: String) {
        // Written synchronously; a failed write throws.
        check(
            prefs.edit()
                .putString("nonce", nonce)
                .putLong("started", System.currentTimeMillis())
                .putBoolean("failure_checked", false)
                .remove("failure")
                .commit(),
        ) { "Не удалось сохранить состояние активации" }
    }

    fun clear() {
        // Keeps paired, connect_port and auto_tried. The commit result is ignored, unlike in
        // begin().
        prefs.edit()
            .remove("nonce")
            .remove("started")
            .remove("failure")
            .remove("failure_checked")
            .commit()
    }

    /** Stored failure description, if any. */
    var failure: String?
        get() = prefs.getString("failure", null)
        set(value) {
            // Passing null removes the key.
            prefs.edit().putString("failure", value).apply()
        }

    /**
     * Activation progress; the start time counts as "0" when no valid nonce is stored.
     */
    fun progress(accessReady: Boolean, nowMs: Long = System.currentTimeMillis()): PhoneActivationPolicy.Progress =
        PhoneActivationPolicy.progress(
            if (nonce == null) 0L else startedMs,
            nowMs,
            accessReady,
        )
}
