/*
 * Holds the launcher's state as one process-wide object. Values that Compose reads are snapshot
 * state, so writing them recomposes their readers. init must run first, because context and prefs
 * are late-initialised and the settings are copied from prefs into state there. Each choose/set
 * method writes both the state and the prefs, while the edit methods change only state until a
 * save method persists it. Getters such as visibleApps, tiles and navigatorPkg are recomputed on
 * every read from the stored values and the app catalog, which a background thread loads and
 * publishes on the main thread.
 */
package com.torravel.headswap.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.torravel.headswap.desktop.DesktopAppCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Состояние лаунчера: экран, настройки (из [LauncherPrefs]), каталог приложений и геометрия,
 * которую публикует UI. Всё, что читает Compose, лежит в snapshot-состоянии.
 */
object LauncherModel {
    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set
    /**
     * setCustomWallpaper checks whether this has been set, because it can run before any init.
     */
    private lateinit var prefs: LauncherPrefs

    /** Bumped by the per-package settings (navigator hints, map scale, plate), so readers recompose. */
    private var perPkgVer by mutableIntStateOf(0)
    /**
     * Density used to pick icon drawables; it stays at 160 until setDensityDpi is called.
     */
    private var densityDpi = 160
    /**
     * Only one remembered screen, not a stack, so back returns at most one step.
     */
    private var previous: Area? = null

    val launchDebounce = Debounce()
    val launchLock = LaunchLock()

    /**
     * Uptime milliseconds, which do not advance while the device is in deep sleep; not a
     * wall-clock time.
     */
    fun now(): Long = SystemClock.uptimeMillis()

    /** Loads the settings; a second call (another activity, the debug intent) reloads them. */
    fun init(ctx: Context) {
        // The application context is kept, so the object outlives any activity that calls init.
        context = ctx.applicationContext
        prefs = LauncherPrefs(context)
        theme = prefs.theme
        dayColors = prefs.dayColors
        nightColors = prefs.nightColors
        garlandOn = prefs.garland
        festivePreset = prefs.festivePreset
        railSize = prefs.railSize
        railStyle = prefs.railStyle
        wallpaper = prefs.wallpaper
        wallpaperBlur = prefs.wallpaperBlur
        wallpaperDim = prefs.wallpaperDim
        wallpaperVer = prefs.wallpaperVer
        mapLeftState = prefs.mapLeft
        animations = prefs.animations
        showBattery = prefs.showBattery
        hideCaller = prefs.hideCaller
        clock12h = prefs.clock12h
        dateMdy = prefs.dateMdy
        autoplay = prefs.autoplay
        aliceVoiceOnly = prefs.aliceVoiceOnly
        notifications = prefs.notifications
        hideStatusBar = prefs.hideStatusBar
        localPlayer = prefs.localPlayer
        onlinePlayer = prefs.onlinePlayer
        musicPlayer = prefs.musicPlayer
        apps = prefs.apps
        layers = prefs.layers
        homeLayout = prefs.homeLayout
        savedNavigator = prefs.navigator
        storedTiles = HomeTiles(prefs.cardView, prefs.smallView, prefs.tileApp)
        // Only the first locale counts. These flags are plain fields, so a locale change is seen
        // only after init runs again.
        val lang = context.resources.configuration.locales[0].language
        arabic = lang == "ar"
        chinese = lang == "zh"
    }

    fun setDensityDpi(dpi: Int) { densityDpi = dpi }

    // ---- Каталог приложений ----

    var catalog by mutableStateOf<List<DesktopAppCatalog.Entry>>(emptyList()); private set
    /**
     * Separates "not yet loaded" from an empty device. Until it is true, visibleApps, tiles and
     * tile changes treat every app as installed.
     */
    var catalogLoaded by mutableStateOf(false); private set
    /**
     * A new set is built from the catalog on each read.
     */
    val installedPackages: Set<String> get() = catalog.mapTo(HashSet()) { it.packageName }
    val installedNavigators: Collection<String>
        get() = NavigatorPick.known(arabic, chinese).filter { it in installedPackages }
    var arabic = false; private set
    var chinese = false; private set

    /** Launcher activities of the device, read off the main thread. */
    fun reloadCatalog() {
        val ctx = context
        Thread({
            // Any failure of the query gives an empty list, and the catalog is still marked as
            // loaded.
            val found = runCatching {
                ctx.packageManager.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
                ).mapNotNull { ri ->
                    val ai = ri.activityInfo ?: return@mapNotNull null
                    DesktopAppCatalog.Entry(ai.packageName, ai.name, ri.loadLabel(ctx.packageManager).toString(),
                        ai.enabled && ai.applicationInfo.enabled, ai.exported)
                }
            }.getOrDefault(emptyList())
            val list = DesktopAppCatalog.select(found, ctx.packageName)
            // Both state writes are posted to the main thread, so Compose sees the new catalog and
            // the loaded flag together.
            Handler(Looper.getMainLooper()).post { catalog = list; catalogLoaded = true }
        }, "launcher-catalog").start()
    }

    private fun installed(pkg: String) = pkg in installedPackages

    /** Favourite apps, without those no longer installed once the catalog is known. */
    val visibleApps: List<AppRef>
        get() = if (!catalogLoaded) apps else catalog.map { it.key }.toSet().let { keys -> apps.filter { it.key in keys } }
    private var apps by mutableStateOf<List<AppRef>>(emptyList())

    /**
     * The new list is kept in state and persisted at once.
     */
    fun addApp(ref: AppRef) { apps = AppList.add(apps, ref); prefs.apps = apps }
    fun removeApp(ref: AppRef) { apps = AppList.remove(apps, ref); prefs.apps = apps }
    var confirmRemove by mutableStateOf<AppRef?>(null)

    /**
     * Null when the activity is not in the catalog.
     */
    fun label(ref: AppRef): String? = catalog.firstOrNull { it.key == ref.key }?.label

    /**
     * Falls back from the catalog label to the package manager's label, then to the package name
     * itself.
     */
    fun packageLabel(pkg: String): String = catalog.firstOrNull { it.packageName == pkg }?.label
        ?: runCatching { context.packageManager.run { getApplicationLabel(getApplicationInfo(pkg, 0)).toString() } }
            .getOrDefault(pkg)

    // ---- Иконки ----

    private val icons = ConcurrentHashMap<String, ImageBitmap>()

    fun cachedIcon(ref: AppRef): ImageBitmap? = icons[ref.key]

    /** The activity's icon at this display's density; null when it can't be loaded. */
    fun loadIcon(ref: AppRef): ImageBitmap? = icons[ref.key] ?: runCatching {
        val pm = context.packageManager
        val ai = pm.getActivityInfo(ComponentName(ref.pkg, ref.cls), 0)
        val res = pm.getResourcesForApplication(ai.applicationInfo)
        // Tries the density-specific drawable first and falls back to the activity's default icon.
        val d = runCatching { res.getDrawableForDensity(ai.iconResource, densityDpi, null) }.getOrNull()
            ?: ai.loadIcon(pm)
        render(d)
    }.getOrNull()?.also { icons[ref.key] = it }

    /**
     * A cache hit returns at once without switching to the IO dispatcher.
     */
    suspend fun loadPackageIcon(pkg: String): ImageBitmap? =
        icons[pkg] ?: withContext(Dispatchers.IO) { packageIconBitmap(pkg) }

    fun packageIconBitmap(pkg: String): ImageBitmap? = icons[pkg] ?: runCatching {
        val pm = context.packageManager
        val ai = pm.getApplicationInfo(pkg, 0)
        // An app without an icon resource makes the density lookup fail, which leads to the
        // package manager's default icon.
        val d = runCatching { pm.getResourcesForApplication(ai).getDrawableForDensity(ai.icon, densityDpi, null) }
            .getOrNull() ?: pm.getApplicationIcon(ai)
        render(d)
    }.getOrNull()?.also { icons[pkg] = it }

    private fun render(d: android.graphics.drawable.Drawable): ImageBitmap {
        // A drawable without an intrinsic size is drawn at 96 px.
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: 96
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: 96
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            .also { d.setBounds(0, 0, w, h); d.draw(Canvas(it)) }.asImageBitmap()
    }

    // ---- Экраны ----

    var area by mutableStateOf<Area>(Area.Home)
    var settingsPage by mutableStateOf(SettingsPage.LOOK)
    var aboutLicense by mutableStateOf<Int?>(null)
    var pickerForLayers by mutableStateOf(false)
    /**
     * A plain field, so changing it does not recompose anything.
     */
    var settingsHomeScroll = 0

    /** Goes to [to], remembering the screen it leaves so [back] can return there. */
    fun go(to: Area) {
        // Going to the screen already shown keeps the remembered screen.
        if (to == area) return
        previous = BackNav.remembered(area)
        area = to
    }

    fun back() {
        val t = BackNav.target(area, previous)
        // Cleared after one use, so a second back goes to BackNav.target(area, null).
        previous = null
        area = t
    }

    /**
     * Clears the remembered screen, so back from Home has nothing stored to return to.
     */
    fun home() { previous = null; area = Area.Home }

    /** One step back inside Settings; false when the page is a root. */
    fun settingsBack(): Boolean {
        // A null step means the page is a root. Otherwise the license view is closed unless the
        // step keeps it.
        val (page, license) = BackNav.settingsStep(settingsPage, aboutLicense != null) ?: return false
        settingsPage = page
        if (!license) aboutLicense = null
        return true
    }

    var portrait by mutableStateOf(false)
    var railHidden by mutableStateOf(false)
    var appKey by mutableStateOf<String?>(null)
    var starting by mutableStateOf<String?>(null)
    /**
     * The display that autoplay last ran for; -1 means none.
     */
    var autoplayedDisplay = -1

    // ---- Геометрия от UI ----

    var areaRect by mutableStateOf<Rect?>(null)
    var navCardRect by mutableStateOf<Rect?>(null)
    var appCardRect by mutableStateOf<Rect?>(null)
    var bigTileRect by mutableStateOf<Rect?>(null)
    var smallTileRect by mutableStateOf<Rect?>(null)
    var statusBottom by mutableStateOf<Float?>(null)
    var statusBusyX by mutableStateOf<List<ClosedFloatingPointRange<Float>>>(emptyList())
    var statusSlot by mutableStateOf(false)

    // ---- Строка состояния, тема, цвета ----

    var status by mutableStateOf(StatusInfo())
    var huTheme by mutableStateOf<Int?>(null)
    var theme by mutableStateOf(ThemeChoice.DARK); private set
    fun chooseTheme(t: ThemeChoice) { theme = t; prefs.theme = t }
    val shownLight: Boolean get() = ThemeChoice.light(theme, huTheme)
    /**
     * Recomputed on each read from the shown mode and its colour set, so live colour edits show at
     * once.
     */
    val palette: LauncherPalette get() = LauncherColors.palette(shownLight, if (shownLight) dayColors else nightColors)

    var dayColors by mutableStateOf(ColorSet.DAY); private set
    var nightColors by mutableStateOf(ColorSet.NIGHT); private set
    /** Which set the colour editor changes. */
    var colorsEditDay by mutableStateOf(false)

    /**
     * The editor opens on the set that is currently shown.
     */
    fun openColors() { colorsEditDay = shownLight; settingsPage = SettingsPage.COLORS }

    /** Live edit of the set being edited; [saveColors] stores it. */
    fun editColors(set: ColorSet) { if (colorsEditDay) dayColors = set else nightColors = set }
    fun setAccentHue(set: ColorSet, v: Int) = editColors(set.copy(accentHue = v))
    fun setBgHue(set: ColorSet, v: Int) = editColors(set.copy(bgHue = v))
    fun setBgSat(set: ColorSet, v: Int) = editColors(set.copy(bgSat = v))
    fun saveColors() { prefs.dayColors = dayColors; prefs.nightColors = nightColors }
    /**
     * Restores the default of the edited set and persists both sets.
     */
    fun resetColors() { editColors(if (colorsEditDay) ColorSet.DAY else ColorSet.NIGHT); saveColors() }

    private var garlandOn by mutableStateOf(false)
    val garland: Boolean get() = garlandOn
    private var festivePreset by mutableStateOf(ColorPreset.NONE_ID)
    /** The wallpaper of the festive preset in use, shown among the choices in place of "none". */
    val festiveWallpaper: WallpaperId? get() = ColorPreset.ALL.firstOrNull { it.id == festivePreset }?.wallpaper

    fun applyPreset(p: ColorPreset) {
        nightColors = p.night; dayColors = p.day; saveColors()
        garlandOn = p.garland; prefs.garland = p.garland
        festivePreset = p.id; prefs.festivePreset = p.id
        // A preset without a wallpaper takes back a festive one it had set.
        val festive = ColorPreset.ALL.mapNotNull { it.wallpaper }
        when {
            p.wallpaper != null -> chooseWallpaper(p.wallpaper)
            wallpaper in festive -> chooseWallpaper(WallpaperId.NONE)
        }
    }

    var animations by mutableStateOf(true); private set
    fun chooseAnimations(v: Boolean) { animations = v; prefs.animations = v }
    var showBattery by mutableStateOf(true); private set
    fun chooseShowBattery(v: Boolean) { showBattery = v; prefs.showBattery = v }
    var clock12h by mutableStateOf(false); private set
    fun chooseClock12h(v: Boolean) { clock12h = v; prefs.clock12h = v }
    var dateMdy by mutableStateOf(false); private set
    fun chooseDateMdy(v: Boolean) { dateMdy = v; prefs.dateMdy = v }
    var hideStatusBar by mutableStateOf(false); private set

    /** From the phone's developer screen, where the launcher may not run: the prefs are written directly. */
    fun chooseHideStatusBar(ctx: Context, v: Boolean) {
        // Writes through a fresh LauncherPrefs, because this model's prefs may not be initialised
        // in that process.
        LauncherPrefs(ctx).hideStatusBar = v
        hideStatusBar = v
    }

    /**
     * Defaults from restore(null) hold until init copies the stored values.
     */
    var railSize by mutableStateOf(RailSize.restore(null)); private set
    fun chooseRailSize(v: RailSize) { railSize = v; prefs.railSize = v }
    var railStyle by mutableStateOf(RailStyle.restore(null)); private set
    fun chooseRailStyle(v: RailStyle) { railStyle = v; prefs.railStyle = v }

    // ---- Обои ----

    var wallpaper by mutableStateOf(WallpaperId.NONE); private set
    /** Bumped when the custom picture changes, so its bitmap is decoded again. */
    var wallpaperVer by mutableIntStateOf(0); private set
    var wallpaperBlur by mutableIntStateOf(WallpaperLogic.BLUR_DEFAULT); private set
    var wallpaperDim by mutableIntStateOf(WallpaperLogic.DIM_DEFAULT); private set

    /** [id] becomes the wallpaper; [clear] deletes the custom picture (and drops it if chosen). */
    fun chooseWallpaper(id: WallpaperId? = null, clear: Boolean = false) {
        // Deleting comes before the selection below, so chooseWallpaper(CUSTOM, clear = true)
        // drops the old picture and keeps CUSTOM selected.
        if (clear) {
            WallpaperImport.file(context).delete()
            if (wallpaper == WallpaperId.CUSTOM) { wallpaper = WallpaperId.NONE; prefs.wallpaper = wallpaper }
            // The version is bumped even when no custom picture was chosen, so any cached decode
            // is dropped.
            wallpaperVer++; prefs.wallpaperVer = wallpaperVer
        }
        if (id != null) { wallpaper = id; prefs.wallpaper = id }
    }

    /** Live edit of blur and dim; [saveWallpaper] stores them. */
    fun editWallpaper(blur: Int? = null, dim: Int? = null) {
        // Both values are clamped by WallpaperLogic before they are shown.
        blur?.let { wallpaperBlur = WallpaperLogic.clamp(it) }
        dim?.let { wallpaperDim = WallpaperLogic.clamp(it) }
    }

    fun saveWallpaper() { prefs.wallpaperBlur = wallpaperBlur; prefs.wallpaperDim = wallpaperDim }

    /** A picture was imported on the phone: it becomes the wallpaper, in the prefs and, if loaded, here. */
    fun setCustomWallpaper(ctx: Context) {
        val p = LauncherPrefs(ctx)
        p.wallpaper = WallpaperId.CUSTOM
        // The version is bumped in the prefs, so the next init or reader decodes the new picture.
        p.wallpaperVer = p.wallpaperVer + 1
        // When the model is not initialised, only the prefs change, and the next init picks them
        // up.
        if (::prefs.isInitialized) { wallpaper = WallpaperId.CUSTOM; wallpaperVer = p.wallpaperVer }
    }

    // ---- Главный экран ----

    var homeLayout by mutableStateOf(HomeLayout.QUAD); private set
    private var mapLeftState by mutableStateOf(false)
    var mapLeft: Boolean
        get() = mapLeftState
        set(v) { mapLeftState = v; prefs.mapLeft = v }

    fun chooseMapLeft(v: Boolean) { mapLeft = v }

    /** [left] is the map side (portrait: music on top). */
    fun chooseHomeLayout(layout: HomeLayout, left: Boolean = mapLeft) {
        // Without a left argument, the current map side is stored again unchanged.
        homeLayout = layout; prefs.homeLayout = layout
        mapLeft = left
    }

    private var storedTiles by mutableStateOf(HomeTiles(CardView.NAVIGATOR, CardView.MUSIC))
    /** The tiles as they can be shown: see [HomeTilesLogic.normalize]. */
    val tiles: HomeTiles
        get() = storedTiles.let { HomeTilesLogic.normalize(it, homeLayout, !catalogLoaded || installed(it.app)) }
    val tileApp: String get() = tiles.app
    /** Catalog key "pkg/cls" of the tile app; null when it isn't installed. */
    val tileAppKey: String? get() = catalog.firstOrNull { it.packageName == tileApp }?.key

    private fun saveTiles(t: HomeTiles) {
        storedTiles = t
        // Persisted as three separate preferences, mirroring the three fields that init reads
        // back.
        prefs.cardView = t.big; prefs.smallView = t.small; prefs.tileApp = t.app
    }

    /**
     * The next big tile is chosen from what is installed and from the current layers.
     */
    fun nextCardView() = saveTiles(HomeTilesLogic.nextBig(storedTiles, homeLayout, { !catalogLoaded || installed(it) }, layers))
    fun swapTiles() = saveTiles(HomeTilesLogic.swap(storedTiles, homeLayout, !catalogLoaded || installed(storedTiles.app)))

    var layers by mutableStateOf(LayerList.DEFAULT); private set
    fun addLayer(l: Layer) { layers = LayerList.add(layers, l); prefs.layers = layers }
    fun removeLayer(l: Layer) { layers = LayerList.remove(layers, l); prefs.layers = layers }

    // ---- Навигатор ----

    private var savedNavigator by mutableStateOf<String?>(null)
    /** The chosen navigator if still installed, else the first known one installed. */
    val navigatorPkg: String?
        get() = NavigatorPick.effective(savedNavigator, installedPackages, arabic, chinese)

    fun setNavigator(pkg: String?) { savedNavigator = pkg; prefs.navigator = pkg }

    /**
     * Reading perPkgVer subscribes the caller to it. prefs is not snapshot state, so the bump in
     * chooseNavHints is what makes readers recompose.
     */
    fun navHints(pkg: String): Boolean { perPkgVer; return prefs.navHints(pkg) }
    fun chooseNavHints(pkg: String, on: Boolean) { prefs.setNavHints(pkg, on); perPkgVer++ }
    fun mapScale(pkg: String): Int { perPkgVer; return prefs.mapScale(pkg) }
    fun chooseMapScale(pkg: String, step: Int) { prefs.setMapScale(pkg, step); perPkgVer++ }
    fun navPlayerPos(pkg: String): NavPlayerPlate.Pos? { perPkgVer; return prefs.navPlayerPos(pkg) }
    fun saveNavPlayerPos(pkg: String, pos: NavPlayerPlate.Pos) { prefs.setNavPlayerPos(pkg, pos); perPkgVer++ }

    // ---- Музыка ----

    /** The chosen player; null means the phone's own (local) player. */
    var musicPlayer by mutableStateOf<String?>(null); private set
    var localPlayer by mutableStateOf<String?>(null); private set
    var onlinePlayer by mutableStateOf<String?>(null); private set
    /** The player to start: the chosen one, else the local one. */
    val selectedPlayer: String? get() = musicPlayer ?: localPlayer
    val onlinePlayers: List<String> get() = PlayerChip.online(arabic)

    fun chooseMusicPlayer(pkg: String?) { musicPlayer = pkg; prefs.musicPlayer = pkg }
    fun chooseLocalPlayer(pkg: String) { localPlayer = pkg; prefs.localPlayer = pkg }
    fun chooseOnlinePlayer(pkg: String?) { onlinePlayer = pkg; prefs.onlinePlayer = pkg }

    /** Players found on the device (sessions and media browser services). */
    suspend fun onlinePlayersList(): List<String> = withContext(Dispatchers.IO) { MusicController.players(context) }

    var autoplay by mutableStateOf(true); private set
    fun chooseAutoplay(v: Boolean) { autoplay = v; prefs.autoplay = v }

    // ---- Телефон, система ----

    fun markMissedSeen() { prefs.missedSeenMs = System.currentTimeMillis() }
    var notifications by mutableStateOf(true); private set
    fun chooseNotifications(v: Boolean) { notifications = v; prefs.notifications = v }
    var hideCaller by mutableStateOf(false); private set
    fun chooseHideCaller(v: Boolean) { hideCaller = v; prefs.hideCaller = v }
    var aliceVoiceOnly by mutableStateOf(true); private set
    fun chooseAliceVoiceOnly(v: Boolean) { aliceVoiceOnly = v; prefs.aliceVoiceOnly = v }

    // ---- Ассистент и чужой рабочий стол ----

    var assistantOpen by mutableStateOf(false)
    var assistantHidden by mutableStateOf(false)
    var foreign by mutableStateOf<AppRef?>(null)
    /**
     * These fields are plain, not snapshot state, so changing them does not recompose anything.
     */
    var foreignDisplay = -1
    var foreignSeen: String? = null
    var foreignBroken: String? = null
    var recents by mutableStateOf<List<AppRef>?>(null)
    var recentsHistory: List<String> = emptyList()
    var recentsOpen by mutableStateOf(false)
}
