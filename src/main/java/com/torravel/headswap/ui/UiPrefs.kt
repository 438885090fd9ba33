/*
 * Keeps UI flags, the theme choice and checklist ticks in the private "ui" SharedPreferences file.
 * Every getter reads the file directly and every setter writes with apply(), which updates memory
 * at once and saves to disk in the background, so no state is cached in this object.
 */
package com.torravel.headswap.ui

import android.content.Context

/** Persisted UI state: onboarding flags, theme override, manual-setup checklist. */
class UiPrefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * Each flag reads as false until it has been written.
     */
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboardingDone", false)
        set(v) { sp.edit().putBoolean("onboardingDone", v).apply() }

    var a11yNoticeShown: Boolean
        get() = sp.getBoolean("a11yNoticeShown", false)
        set(v) { sp.edit().putBoolean("a11yNoticeShown", v).apply() }

    var v30NoticeShown: Boolean
        get() = sp.getBoolean("v30NoticeShown", false)
        set(v) { sp.edit().putBoolean("v30NoticeShown", v).apply() }

    var v40NoticeShown: Boolean
        get() = sp.getBoolean("v40NoticeShown", false)
        set(v) { sp.edit().putBoolean("v40NoticeShown", v).apply() }

    /** Defaults to "system". */
    var theme: String
        get() = sp.getString("theme", "system") ?: "system"
        set(v) { sp.edit().putString("theme", v).apply() }

    /**
     * Checklist items are stored under "manual_" plus the id, so any unknown id reads as not done.
     */
    fun isManualDone(id: String) = sp.getBoolean("manual_$id", false)
    fun setManualDone(id: String, v: Boolean) = sp.edit().putBoolean("manual_$id", v).apply()
}
