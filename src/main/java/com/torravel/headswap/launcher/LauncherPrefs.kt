/*
 * Keeps the launcher's settings in one private SharedPreferences file, with one key per property.
 * Each getter reads from the file on every access and falls back to a default. Each setter writes
 * with apply(), so the new value is visible to later reads at once and reaches disk in the
 * background. Enum-like and list values pass through their own restore/decode and encode helpers.
 * A few settings are kept per navigator, with the package name appended to the key after a colon.
 */
package com.torravel.headswap.launcher

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.view.View

import com.torravel.headswap.AppLocale

/** Настройки лаунчера в SharedPreferences. */
class LauncherPrefs(private val context: Context) {
    /**
     * Any LauncherPrefs built from any Context reaches the same file by this name, so separate
     * instances see one another's writes.
     */
    private val prefs = context.getSharedPreferences("headswap_launcher", Context.MODE_PRIVATE)
    /**
     * The whole app list lives under one string key. AppList.decode receives null before the first
     * save, and every assignment re-encodes and replaces the full list.
     */
    var apps: List<AppRef>
        get() = AppList.decode(prefs.getString("apps", null))
        set(value) = prefs.edit().putString("apps", AppList.encode(value)).apply()
    /**
     * Stored by enum name, and ThemeChoice.restore receives null when nothing has been saved yet.
     * railSize, railStyle, cardView and homeLayout use the same name/restore pairing.
     */
    var theme: ThemeChoice
        get() = ThemeChoice.restore(prefs.getString("theme", null))
        set(value) = prefs.edit().putString("theme", value.name).apply()
    /**
     * Night and day colour sets use separate keys, and each decode is given its built-in set
     * (NIGHT or DAY) as the fallback.
     */
    var nightColors: ColorSet
        get() = ColorSet.decode(prefs.getString("colors_night", null), ColorSet.NIGHT)
        set(value) = prefs.edit().putString("colors_night", value.encode()).apply()
    var dayColors: ColorSet
        get() = ColorSet.decode(prefs.getString("colors_day", null), ColorSet.DAY)
        set(value) = prefs.edit().putString("colors_day", value.encode()).apply()
    var garland: Boolean
        /* Новогодняя гирлянда — по умолчанию выключена. */
        get() = prefs.getBoolean("garland", false)
        set(value) = prefs.edit().putBoolean("garland", value).apply()
    var festivePreset: String
        /* И сам наряд — по умолчанию «выключено». */
        get() = prefs.getString("festive_preset", null) ?: "none"
        set(value) = prefs.edit().putString("festive_preset", value).apply()
    var railSize: RailSize
        get() = RailSize.restore(prefs.getString("rail_size", null))
        set(value) = prefs.edit().putString("rail_size", value.name).apply()
    var railStyle: RailStyle
        get() = RailStyle.restore(prefs.getString("rail_style", null))
        set(value) = prefs.edit().putString("rail_style", value.name).apply()
    /**
     * Saved by the id's key rather than an enum name, and turned back into an id through
     * WallpaperId.restore.
     */
    var wallpaper: WallpaperId
        get() = WallpaperId.restore(prefs.getString("wallpaper", null))
        set(value) = prefs.edit().putString("wallpaper", value.key).apply()
    /**
     * Clamped on write and again on read, so a stored value or a default outside
     * WallpaperLogic.clamp's range still reads back inside it. wallpaperDim follows the same rule.
     */
    var wallpaperBlur: Int
        get() = WallpaperLogic.clamp(prefs.getInt("wallpaper_blur", WallpaperLogic.BLUR_DEFAULT))
        set(value) = prefs.edit().putInt("wallpaper_blur", WallpaperLogic.clamp(value)).apply()
    var wallpaperDim: Int
        get() = WallpaperLogic.clamp(prefs.getInt("wallpaper_dim", WallpaperLogic.DIM_DEFAULT))
        set(value) = prefs.edit().putInt("wallpaper_dim", WallpaperLogic.clamp(value)).apply()
    /**
     * A plain integer with 0 as its default. LauncherRoot passes it to rememberWallpaper next to
     * the wallpaper id.
     */
    var wallpaperVer: Int
        get() = prefs.getInt("wallpaper_ver", 0)
        set(value) = prefs.edit().putInt("wallpaper_ver", value).apply()
    /**
     * Until a value is saved, the default is computed on every read: true when the locale-wrapped
     * context lays out right-to-left, false otherwise.
     */
    var mapLeft: Boolean
        get() = prefs.getBoolean("map_left", AppLocale.wrap(context).resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        set(value) = prefs.edit().putBoolean("map_left", value).apply()
    var animations: Boolean
        get() = prefs.getBoolean("animations", true)
        set(value) = prefs.edit().putBoolean("animations", value).apply()
    var showBattery: Boolean
        get() = prefs.getBoolean("show_battery", true)
        set(value) = prefs.edit().putBoolean("show_battery", value).apply()
    var hideCaller: Boolean
        get() = prefs.getBoolean("hide_caller", false)
        set(value) = prefs.edit().putBoolean("hide_caller", value).apply()
    /**
     * Until a value is saved, this follows the system clock setting: a device set to 24-hour gives
     * false, and one set to 12-hour gives true.
     */
    var clock12h: Boolean
        get() = prefs.getBoolean("clock_12h", !DateFormat.is24HourFormat(context))
        set(value) = prefs.edit().putBoolean("clock_12h", value).apply()
    var dateMdy: Boolean
        get() = prefs.getBoolean("date_mdy", false)
        set(value) = prefs.edit().putBoolean("date_mdy", value).apply()
    var autoplay: Boolean
        get() = prefs.getBoolean("autoplay", true)
        set(value) = prefs.edit().putBoolean("autoplay", value).apply()
    var aliceVoiceOnly: Boolean
        get() = prefs.getBoolean("alice_voice_only", true)
        set(value) = prefs.edit().putBoolean("alice_voice_only", value).apply()
    var notifications: Boolean
        get() = prefs.getBoolean("notifications", true)
        set(value) = prefs.edit().putBoolean("notifications", value).apply()

    /** Прятать строку состояния. */
    var hideStatusBar: Boolean
        get() = prefs.getBoolean("hide_status_bar", false)
        set(value) = prefs.edit().putBoolean("hide_status_bar", value).apply()
    /**
     * Assigning null passes null to putString, which removes the key, so the getter returns null
     * again. onlinePlayer, navigator, musicPlayer and the last-played keys behave the same way.
     */
    var localPlayer: String?
        get() = prefs.getString("local_player", null)
        set(value) = prefs.edit().putString("local_player", value).apply()
    var onlinePlayer: String?
        get() = prefs.getString("online_player", null)
        set(value) = prefs.edit().putString("online_player", value).apply()
    /**
     * No explicit default is passed here, so CardView.restore chooses it; smallView below passes
     * MUSIC instead.
     */
    var cardView: CardView
        get() = CardView.restore(prefs.getString("card_view", null))
        set(value) = prefs.edit().putString("card_view", value.name).apply()

    /** Что показывать в уменьшенном виде. */
    var smallView: CardView
        get() = CardView.restore(prefs.getString("small_view", null), CardView.MUSIC)
        set(value) = prefs.edit().putString("small_view", value.name).apply()
    /**
     * Layer order is kept as one encoded string. As with apps, each assignment overwrites the
     * whole list.
     */
    var layers: List<Layer>
        get() = LayerList.decode(prefs.getString("layer_list", null))
        set(value) = prefs.edit().putString("layer_list", LayerList.encode(value)).apply()
    var tileApp: String
        /* Плитка по умолчанию — видеоплеер. */
        get() = prefs.getString("tile_app", null) ?: "com.google.android.youtube"
        set(value) = prefs.edit().putString("tile_app", value).apply()
    var homeLayout: HomeLayout
        get() = HomeLayout.restore(prefs.getString("home_layout", null))
        set(value) = prefs.edit().putString("home_layout", value.name).apply()
    var navigator: String?
        get() = prefs.getString("navigator", null)
        set(value) = prefs.edit().putString("navigator", value).apply()

    /**
     * Масштаб карты у каждого навигатора свой. Ключ — имя пакета.
     */
    fun mapScale(pkg: String): Int = prefs.getInt("map_scale:$pkg", 1)
    /**
     * Per-navigator keys append the package name after a colon, so each package gets its own
     * entry. Reads default to step 1.
     */
    fun setMapScale(pkg: String, step: Int) = prefs.edit().putInt("map_scale:$pkg", step).apply()

    /** Где плашка источника звука висит на карте — у каждого навигатора свой край. */
    fun navPlayerPos(pkg: String): NavPlayerPlate.Pos? =
        NavPlayerPlate.Pos.restore(prefs.getString("nav_player_pos:$pkg", null))

    /**
     * Stored as the position's own save() string and read back through Pos.restore, which yields
     * null when this package has no entry.
     */
    fun setNavPlayerPos(pkg: String, pos: NavPlayerPlate.Pos) {
        prefs.edit().putString("nav_player_pos:$pkg", pos.save()).apply()
    }

    /** Подсказки — у каждого навигатора свои, по умолчанию по NavigatorPick. */
    fun navHints(pkg: String): Boolean = prefs.getBoolean("nav_hints:$pkg", NavigatorPick.hintsDefault(pkg))
    /**
     * Setting an explicit value overrides the NavigatorPick default for that package only.
     */
    fun setNavHints(pkg: String, on: Boolean) = prefs.edit().putBoolean("nav_hints:$pkg", on).apply()

    var musicPlayer: String?
        get() = prefs.getString("music_player", null)
        set(value) = prefs.edit().putString("music_player", value).apply()

    /** Чем последним играло. */
    var lastOnlinePlayer: String?
        get() = prefs.getString("last_online_player", null)
        set(value) = prefs.edit().putString("last_online_player", value).apply()
    var lastLocalPlayer: String?
        get() = prefs.getString("last_local_player", null)
        set(value) = prefs.edit().putString("last_local_player", value).apply()

    /** Момент просмотра пропущенных звонков. */
    var missedSeenMs: Long
        get() = prefs.getLong("missed_seen", 0L)
        set(value) = prefs.edit().putLong("missed_seen", value).apply()
}
