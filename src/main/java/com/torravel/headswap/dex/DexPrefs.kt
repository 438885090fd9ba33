/*
 * Stores the DeX desktop settings in a private SharedPreferences file and cleans up each value on
 * read, so stale or malformed entries fall back to defaults instead of failing. Setters run a
 * policy check where one exists, then write with apply(), which persists asynchronously. One flag
 * lives in the separate "aa" file. effectiveLimitedRange() combines the stored range mode with a
 * car preset.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.content.SharedPreferences
import com.torravel.headswap.aa.CarPreset
import com.torravel.headswap.aa.DesktopGeometryPolicy
import com.torravel.headswap.aa.FpsSetting

class DexPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("headswap_dex", Context.MODE_PRIVATE)
    private val aaPrefs: SharedPreferences = context.getSharedPreferences("aa", Context.MODE_PRIVATE)

    var desktopMode: Int
        // Any stored value other than ANDROID_DESKTOP falls back to it.
        get() = prefs.getInt("desktop_mode", DesktopModePolicy.ANDROID_DESKTOP)
            .let { if (it == DesktopModePolicy.ANDROID_DESKTOP) it else DesktopModePolicy.ANDROID_DESKTOP }
        set(value) {
            // Throws before anything is written when DesktopModePolicy rejects the mode.
            DesktopModePolicy.requireMode(value)
            prefs.edit().putInt("desktop_mode", value).apply()
        }

    var desktopDensity: Int
        // 0 means "use the default density".
        get() = prefs.getInt("desktop_density", 0)
            .let { if (it == 0) it else it.coerceIn(96, 640) }
        set(value) {
            // Zero skips validation so the default can be stored again.
            if (value != 0) DesktopGeometryPolicy.requireDensity(value)
            prefs.edit()
                .putInt("desktop_density", value)
                .apply()
        }

    /**
     * DesktopPick::isComponent filters both reads and writes. A rejected value is written as null,
     * which removes the key.
     */
    var desktopComponent: String?
        get() = prefs.getString("desktop_component", null)?.takeIf(DesktopPick::isComponent)
        set(value) = prefs.edit()
            .putString("desktop_component", value?.takeIf(DesktopPick::isComponent))
            .apply()

    var hideFromRecents: Boolean
        get() = prefs.getBoolean("hide_from_recents", false)
        set(value) = prefs.edit().putBoolean("hide_from_recents", value).apply()

    var autoReactivate: Boolean
        get() = prefs.getBoolean("auto_reactivate", false)
        set(value) = prefs.edit().putBoolean("auto_reactivate", value).apply()

    var vdmHostOnAndroid16: Boolean
        get() = prefs.getBoolean("vdm_host_android16", false)
        set(value) = prefs.edit().putBoolean("vdm_host_android16", value).apply()

    /**
     * Matched by enum name, so a missing or unknown entry reads as FPS30.
     */
    internal var desktopFps: FpsSetting
        get() = prefs.getString("desktop_fps", null)
            .let { stored -> FpsSetting.entries.firstOrNull { it.name == stored } }
            ?: FpsSetting.FPS30
        set(value) = prefs.edit().putString("desktop_fps", value.name).apply()

    /**
     * Uses the same name lookup, falling back to AUTO.
     */
    var videoRangeMode: VideoRangeMode
        get() = prefs.getString("video_range_mode", null)
            .let { stored -> VideoRangeMode.entries.firstOrNull { it.name == stored } }
            ?: VideoRangeMode.AUTO
        set(value) = prefs.edit().putString("video_range_mode", value.name).apply()

    /**
     * Kept in the "aa" preferences under the key usbAudio, and reads as true when unset.
     */
    var usbPlaybackAudio: Boolean
        get() = aaPrefs.getBoolean("usbAudio", true)
        set(value) = aaPrefs.edit().putBoolean("usbAudio", value).apply()

    fun effectiveLimitedRange(car: CarPreset?): Boolean = when (videoRangeMode) {
        VideoRangeMode.LIMITED -> true
        VideoRangeMode.FULL -> false
        // AUTO follows the preset, giving false when the car, its settings or the flag is null.
        VideoRangeMode.AUTO -> car?.settings?.limitedRange == true
    }
}
