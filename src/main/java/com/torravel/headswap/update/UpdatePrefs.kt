package com.torravel.headswap.update

import android.content.Context
import com.torravel.headswap.update.UpdateLogic.Release

/**
 * Persists the user's update preference, the time of the last check, which version they dismissed,
 * and the last known release, in a separate "update" SharedPreferences file.
 */
class UpdatePrefs(ctx: Context) {
    /**
     * A file of its own, so these keys cannot clash with other preferences.
     */
    private val sp = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)

    /** Whether to check for updates at all (default on). */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", true)
        set(v) { sp.edit().putBoolean("enabled", v).apply() }

    /** Epoch-ms of the last successful check (see [UpdateLogic.shouldCheck]); 0 = never. */
    var lastCheck: Long
        get() = sp.getLong("lastCheck", 0L)
        set(v) { sp.edit().putLong("lastCheck", v).apply() }

    /** The version the user dismissed; "" = none. */
    var dismissed: String
        get() = sp.getString("dismissed", "") ?: ""
        set(v) { sp.edit().putString("dismissed", v).apply() }

    /** Base URL of the update server in place of the release host's; null = the release host. */
    var server: String?
        get() = sp.getString("server", null)
        set(v) { sp.edit().putString("server", v).apply() }

    /** Caches the given release so it can be read back with [release]. */
    fun save(r: Release) {
        // One editor and one apply, so all fields are committed together. A null sha256 removes
        // that key, so it reads back as null.
        sp.edit()
            .putString("version", r.version).putString("tag", r.tag).putString("url", r.apkUrl)
            .putLong("size", r.size).putString("sha256", r.sha256).putString("notes", r.notes)
            .putString("page", r.page)
            .apply()
    }

    fun release(): Release? {
        // Version and url are required; without either there is nothing to offer, so no release is
        // returned.
        val version = sp.getString("version", null) ?: return null
        val url = sp.getString("url", null) ?: return null
        return Release(
            version = version,
            tag = sp.getString("tag", "") ?: "",
            apkUrl = url,
            size = sp.getLong("size", -1L),
            sha256 = sp.getString("sha256", null),
            notes = sp.getString("notes", "") ?: "",
            page = sp.getString("page", "") ?: "",
        )
    }
}
