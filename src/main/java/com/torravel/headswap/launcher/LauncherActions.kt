package com.torravel.headswap.launcher

import android.app.ActivityManager.RunningTaskInfo
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import android.view.KeyEvent

import com.torravel.headswap.AppLog
import com.torravel.headswap.BridgeService
import com.torravel.headswap.MainActivity
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.RouteIntent
import com.torravel.headswap.dex.DesktopKeys
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.dex.PhoneAssistant

/** Действия верхнего уровня: навигация, плеер, окно Навигатора и панель ассистента. */
object LauncherActions {

    private var lastAppBackAt = 0L

    private val model get() = LauncherModel

    fun logo() {
        // The logo toggles: from Home it opens All Apps, from anywhere else it returns home.
        if (model.area == Area.Home) model.go(Area.AllApps) else home()
    }

    fun home() {
        // "Домой" возвращает активную иностранную РМ на её родной рабочий стол.
        if (model.foreign != null) { ForeignActions.home(); return }
        model.home()
    }

    fun huDesktop() = BridgeService.requestHuDesktop(model.context)

    fun openPicker() { model.pickerForLayers = false; model.go(Area.Picker) }

    fun openLayerPicker() { model.pickerForLayers = true; model.go(Area.Picker) }

    /** Добавляет слой без замены текущих. Режим выбора слоёв сбрасываем сразу после выбора. */
    fun addLayer(l: Layer) { model.addLayer(l); model.pickerForLayers = false; model.back() }

    fun openSettings() {
        if (model.area == Area.Settings) { model.back(); return }
        // Settings always open on the LOOK page with no license shown. A second press while in
        // Settings goes back instead.
        model.settingsPage = SettingsPage.LOOK
        model.aboutLicense = null
        model.go(Area.Settings)
    }

    fun openCalls() {
        model.markMissedSeen()
        model.go(Area.Calls)
    }

    /** Перезвон с карточки неотвеченных: то же окно антидребезга,
     *  пропущенные помечаем просмотренными. */
    fun callBack(number: String) {
        if (!model.launchDebounce.allow(model.now())) return
        model.markMissedSeen()
        PhoneController.dial(model.context, number)
    }

    /** Переключает вид карточки по циклу. */
    fun cycleCardView() = model.nextCardView()

    /**
     * Меняет громкость через сессию рабочего стола; без сессии только пишет в лог.
     */
    fun adjustVolume(steps: Int) {
        val adjust = DesktopKeys.adjustVolume
        if (adjust == null) {
            AppLog.i("LAUNCHER громкость ${if (steps > 0) "+" else ""}$steps: " +
                    "нет сессии рабочего стола", false)
            return
        }
        adjust(steps)
    }

    fun swapTiles() = model.swapTiles()

    fun openTileApp() {
        val key = model.tileAppKey ?: return
        AppRef.parse(key)?.let { openApp(it) }
    }

    /** Открывает на телефоне экран запроса разрешений карточки «Телефон». */
    fun openPhoneRequest() {
        if (!model.launchDebounce.allow(model.now())) return
        val ctx = model.context
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra("cmd", "phone_card_perm")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Launching on the default display puts the screen on the phone, not on the desktop
        // display.
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY)
        runCatching { ctx.startActivity(intent, options.toBundle()) }
            .onSuccess { AppLog.i("LAUNCHER запрос разрешений карточки «Телефон» открыт на телефоне", false) }
            .onFailure { AppLog.i("LAUNCHER запрос разрешений на телефоне: " +
                    "${it.javaClass.simpleName}: ${it.message}", false) }
    }

    /** Открывает на телефоне выбор обоев. */
    fun openWallpaperPicker() {
        if (!model.launchDebounce.allow(model.now())) return
        val ctx = model.context
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra("cmd", "wallpaper_pick")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY)
        runCatching { ctx.startActivity(intent, options.toBundle()) }
            .onSuccess { AppLog.i("LAUNCHER выбор обоев открыт на телефоне", false) }
            .onFailure { AppLog.i("LAUNCHER выбор обоев на телефоне: " +
                    "${it.javaClass.simpleName}: ${it.message}", false) }
    }

    /**
     * Открывает системные настройки приложения на дисплее телефона.
     */
    fun openAppSettings(pkg: String) {
        if (!model.launchDebounce.allow(model.now())) return
        val ctx = model.context
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", pkg, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY)
        runCatching { ctx.startActivity(intent, options.toBundle()) }
            .onSuccess { AppLog.i("LAUNCHER настройки $pkg открыты на телефоне", false) }
            .onFailure { AppLog.i("LAUNCHER настройки $pkg на телефоне: " +
                    "${it.javaClass.simpleName}: ${it.message}", false) }
    }

    fun addApp(ref: AppRef) { model.addApp(ref); home() }

    /**
     * The pending removal is cleared even when there was nothing to remove.
     */
    fun confirmRemove() { model.confirmRemove?.let { model.removeApp(it) }; model.confirmRemove = null }

    fun openApp(ref: AppRef) {
        val now = model.now()
        // Антидребезг и блокировка на время запуска: повторные тапы не
        // запускают приложение ещё раз.
        if (!model.launchDebounce.allow(now) || model.launchLock.isLocked(now)) return
        if (ref.pkg == model.navigatorPkg) {
            openNavigatorWindow()
            return
        }
        if (model.area == Area.App(ref)) {
            // То же приложение уже открыто: только обновляем его окно.
            EmbedHost.refresh(EmbedHost.app)
            return
        }
        // The lock is taken only for a real launch, not for the navigator or a refresh of the same
        // app.
        model.launchLock.begin(ref.key, now)
        model.starting = model.label(ref) ?: ref.pkg
        model.appKey = ref.key
        model.go(Area.App(ref))
    }

    /**
     * Открывает приложение текущего или выбранного плеера; если плеера нет,
     * ничего не делает.
     */
    fun openMusicApp() {
        val pkg = MusicController.state.pkg ?: model.selectedPlayer ?: return
        openPlayerApp(pkg)
    }

    /**
     * Открывает приложение плеера, если оно есть в каталоге.
     */
    fun openPlayerApp(pkg: String) {
        // A package not in the catalog is ignored without any message.
        val entry = model.catalog.firstOrNull { it.packageName == pkg } ?: return
        openApp(AppRef(entry.packageName, entry.className))
    }

    /** Выбор плеера. */
    fun openPlayers() = model.go(Area.Players)

    private fun installedPackage(pkg: String): Boolean = runCatching {
        // getApplicationInfo throws when the package is missing, and runCatching turns that into
        // false.
        model.context.packageManager.getApplicationInfo(pkg, 0)
    }.isSuccess

    /** Сбрасывает выбранный плеер. */
    fun choosePhonePlayer() = model.chooseMusicPlayer(null)

    private val ALICE_PACKAGES = listOf("com.yandex.searchapp", "ru.yandex.searchplugin")
    private const val ALICE_CLASS = "ru.yandex.searchplugin.AssistantActivityAlias"

    /** Gemini используется, только если Алиса не установлена, а приложение Google есть. */
    internal fun gemini(): Boolean =
        ALICE_PACKAGES.none(::installedPackage) &&
            installedPackage("com.google.android.googlequicksearchbox")

    internal fun aliceKey(): String =
        if (gemini()) "com.google.android.googlequicksearchbox/com.google.android.voicesearch.handsfree.HandsFreeActivity"
        else "${ALICE_PACKAGES.firstOrNull(::installedPackage) ?: ALICE_PACKAGES[0]}/$ALICE_CLASS"

    fun toggleAssistant() {
        if (voiceOnlyMode) { voiceOnly(); return }
        if (model.assistantOpen) closeAssistant("повторная кнопка голоса") else openAssistant()
    }

    /**
     * Recomputed on each read, and each read queries the package manager through gemini().
     */
    private val voiceOnlyMode: Boolean get() = model.aliceVoiceOnly || gemini()

    private val hiddenHandler = Handler(Looper.getMainLooper())
    private val hiddenClose = Runnable { closeAssistant("скрытая Алиса: время вышло") }
    private val hiddenIndicatorOff = Runnable { if (model.assistantHidden) DesktopKeys.voiceStatus?.invoke(false) }

    /** Когда Gemini вызвали в последний раз (uptime). */
    private var geminiAt = 0L

    private const val GEMINI_MUSIC_MS = 60_000L
    private const val YANDEX_MUSIC = "ru.yandex.music"
    private const val HIDDEN_MS = 120_000L

    private fun voiceOnly() {
        // A repeated press while the panel is open closes it first, so the voice session and the
        // Alice display start over.
        if (model.assistantOpen) {
            AppLog.i("ASSIST скрытая Алиса: повторное нажатие, панель заново", false)
            closeAssistant("скрытая Алиса: повторное нажатие")
        }
        model.assistantHidden = true
        openAssistant()
        val gem = gemini()
        AliceVoice.start(model.context, gem)
        if (gem) {
            // Gemini: фоном закрываем на телефоне Карты и YouTube Music,
            // затем шлём клавишу голосового помощника.
            geminiAt = SystemClock.uptimeMillis()
            val a = model.context.applicationContext
            // Runs on its own thread so the key below is sent without waiting for the phone apps
            // to close.
            Thread({
                PhoneAssistant.closePhonePackage(a, "com.google.android.apps.maps")
                PhoneAssistant.closePhonePackage(a, "com.google.android.apps.youtube.music")
            }, "assist-maps").start()
            val key = DesktopKeys.injectKey
            AppLog.i("ASSIST Gemini: клавиша помощника" +
                (if (key == null) " - нет шлюза ввода" else ""), false)
            key?.invoke(KeyEvent.KEYCODE_VOICE_ASSIST)
        }
        // Removing the pending timeout first keeps only one 120-second close in flight, so each
        // repeated press restarts the full interval.
        hiddenHandler.removeCallbacks(hiddenClose)
        hiddenHandler.removeCallbacks(hiddenIndicatorOff)
        hiddenHandler.postDelayed(hiddenClose, HIDDEN_MS)
        // The indicator goes off after 10 seconds while the hidden panel stays open until the
        // 120-second timeout; the check skips this if the panel was already closed or shown
        // normally.
        hiddenHandler.postDelayed(hiddenIndicatorOff, 10_000L)
    }

    /** Следим за задачами телефона: маршруты Алисы и музыка от Gemini. */
    fun startRouteCatcher(ctx: Context) {
        val main = Handler(Looper.getMainLooper())
        // Both callbacks are moved to the main thread. Routes are taken here only in voice-only
        // mode, otherwise assistantOpened handles them.
        PhoneAssistant.watchPhone(ctx, RouteIntent::geoFor,
            { t, geo -> main.post { if (voiceOnlyMode) routeFromAlice(t, geo) } },
            { t -> main.post { musicFromGemini(t) } })
    }

    /** Gemini запустил YouTube Music: если Gemini звали недавно и выбран другой
     *  плеер, закрываем задачу YouTube Music и включаем выбранный плеер. */
    private fun musicFromGemini(t: RunningTaskInfo) {
        // Order of preference: the music player, then the local one, then Yandex Music, but only
        // if it is installed and the arabic flag is off.
        val target = model.musicPlayer ?: model.localPlayer
            ?: YANDEX_MUSIC.takeIf { installedPackage(it) && !model.arabic }
        // The window counts from the last Gemini call. Example: called at uptime 100000 and
        // YouTube Music seen at 150000 gives 50000 ≤ 60000, so it is handled; seen at 170000, it
        // is left alone.
        val fresh = SystemClock.uptimeMillis() - geminiAt <= GEMINI_MUSIC_MS
        // If the target is YouTube Music itself, closing and restarting it would only interrupt
        // playback.
        if (!fresh || target == null || target == "com.google.android.apps.youtube.music") {
            AppLog.i("ASSIST YouTube Music не трогаем (Gemini не звали или плеер " +
                "${target ?: "не выбран"})", false)
            return
        }
        AppLog.i("ASSIST музыка от Gemini: YouTube Music -> $target", false)
        val a = model.context.applicationContext
        // The task id is copied before the thread starts, so the thread does not keep a reference
        // to the task info.
        val taskId = t.taskId
        Thread({ PhoneAssistant.removeTask(taskId) }, "assist-music").start()
        // Повторные паузы: YouTube Music может начать играть с задержкой.
        MusicController.pausePackage(a, "com.google.android.apps.youtube.music")
        MusicController.playPackage(a, target)
        // Pauses at 1.5 and 4 seconds after the switch, in addition to the immediate one.
        longArrayOf(1_500, 4_000).forEach {
            hiddenHandler.postDelayed({ MusicController.pausePackage(a, "com.google.android.apps.youtube.music") }, it)
        }
    }

    fun openAssistant() {
        if (!model.assistantOpen) {
            AppLog.i("ASSIST панель открыта, экран=${model.area}", false)
            model.assistantOpen = true
            DesktopKeys.voiceStatus?.invoke(true)
        }
    }

    fun closeAssistant(why: String) {
        if (!model.assistantOpen) return
        AppLog.i("ASSIST панель закрыта: $why", false)
        model.assistantOpen = false
        model.assistantHidden = false
        AliceVoice.stop()
        hiddenHandler.removeCallbacks(hiddenClose)
        DesktopKeys.voiceStatus?.invoke(false)
        PhoneAssistant.stopWatch()
        // Фоном чистим дисплей Алисы, затем на главном потоке заново
        // запрашиваем её окно или обновляем его, если панель уже снова открыта.
        val a = model.context.applicationContext
        Thread({
            PhoneAssistant.clearDisplay(a, EmbedHost.aliceDisplayId())
            // The post runs after the display is cleared, and it reads assistantOpen then. A panel
            // reopened meanwhile gets a refresh instead of a new window request.
            Handler(Looper.getMainLooper()).post {
                if (!model.assistantOpen) EmbedHost.want(EmbedHost.alice, null, 0, 0) else EmbedHost.refresh(EmbedHost.alice)
            }
        }, "assist-close").start()
    }

    /** Приложение открылось на телефоне, пока открыта панель ассистента. */
    internal fun assistantOpened(t: RunningTaskInfo) {
        if (!model.assistantOpen) return
        val pkg = t.topActivity?.packageName ?: return
        val data = t.baseIntent?.dataString
        val geo = RouteIntent.geoFor(data)
        // Скрытая Алиса открыла навигатор без маршрута: задачу закрываем фоном.
        if (geo == null && model.assistantHidden && pkg == model.navigatorPkg) {
            AppLog.i("ASSIST скрытая Алиса открыла $pkg без маршрута: задачу закрываем", false)
            val taskId = t.taskId
            Thread({ PhoneAssistant.removeTask(taskId) }, "assist-navi").start()
            return
        }
        if (geo == null) { AppLog.i("ASSIST $pkg не маршрут ($data), остаётся в панели", false); return }
        routeFromAlice(t, geo)
    }

    /** Маршрут от Алисы: задачу на телефоне убираем, маршрут уходит в машинную
     *  часть навигатора, если она подключена, иначе в окно навигатора.
     *  Панель ассистента закрываем. */
    private fun routeFromAlice(t: RunningTaskInfo, geo: String) {
        val pkg = t.topActivity?.packageName
            ?: t.baseIntent?.component?.packageName ?: return
        val nav = Intent("androidx.car.app.action.NAVIGATE", Uri.parse(geo))
        // Машинную часть используем, только если подключён выбранный навигатор.
        val carPkg = CarAppHost.pkg.takeIf { it == model.navigatorPkg }
        val target = carPkg?.let { "машинная часть $it" } ?: "окно навигатора ${model.navigatorPkg}"
        AppLog.i("ASSIST маршрут от Алисы $geo -> $target", false)
        // Задачу убираем всегда; маршрут в окно открываем, только если машинной части нет.
        val taskId = t.taskId
        val a = model.context.applicationContext
        val navPkg = model.navigatorPkg
        Thread({
            PhoneAssistant.removeTask(taskId)
            if (carPkg == null && navPkg != null) {
                PhoneAssistant.openRoute(a, navPkg, geo, EmbedHost.navDisplayId())
            }
            // Остальные задачи пакета на телефоне закрываем, кроме навигатора,
            // в окно которого только что ушёл маршрут.
            if (carPkg != null || navPkg != pkg) PhoneAssistant.closePhoneTasks(a, pkg)
        }, "assist-route").start()
        // Closing here also stops the phone watch, so a second route from the same task is not
        // caught.
        closeAssistant("маршрут -> навигатор")
        if (voiceOnlyMode) AliceVoice.route()
        if (model.navigatorPkg != null && model.area != Area.Navigator) model.go(Area.Navigator)
        if (carPkg != null) CarAppHost.newIntent(nav)
    }

    /** Открывает плеер, если он есть в каталоге, иначе выбор плеера. */
    fun openMusic() {
        val pkg = MusicController.state.pkg ?: model.selectedPlayer
        // openMusicApp does nothing for a package missing from the catalog, so in that case the
        // player list is shown.
        if (pkg != null && model.catalog.any { it.packageName == pkg })
            openMusicApp() else openPlayers()
    }

    /** Автозапуск музыки один раз на каждый новый дисплей рабочего стола:
     *  продолжаем текущую сессию или запускаем выбранный плеер. */
    fun autoplay() {
        val did = DexState.displayId
        // A negative id means there is no desktop display, and nothing is started.
        if (!model.autoplay || did < 0 || did == model.autoplayedDisplay) return
        // Recorded before the playing check, so a display where music was already playing is not
        // retried later.
        model.autoplayedDisplay = did
        val st = MusicController.state
        val sel = model.selectedPlayer
        AppLog.i("LAUNCHER автозапуск музыки: ${if (st.playing) "уже играет" else st.pkg ?: sel ?: "плеера нет"}", false)
        if (st.playing) return
        if (st.hasSession) {
            // Прежде всего командуем реально существующую сессию.
            MusicController.playPause(model.context, null)
        } else sel?.let { MusicController.startPlayer(model.context, it) }
    }

    fun choosePlayer(pkg: String) {
        rememberPlayer(pkg)
        MusicController.startPlayer(model.context, pkg)
        home()
    }

    /** Заигравший плеер становится выбранным. */
    fun adoptPlayer(pkg: String) {
        val prev = model.selectedPlayer
        AppLog.i("LAUNCHER плеер: заиграл $pkg - выбор с ${prev ?: "нет"} на него", false)
        rememberPlayer(pkg)
    }

    private fun rememberPlayer(pkg: String) {
        model.chooseMusicPlayer(pkg)
        // Online players become the selected player but never replace the local player.
        if (pkg in PlayerChip.ONLINE || pkg == model.onlinePlayer) return
        // Онлайн-плееры не запоминаем как локальные.
        model.chooseLocalPlayer(pkg)
    }

    /**
     * Кнопка навигатора: без выбранного навигатора - выбор в настройках,
     * на открытом навигаторе - домой, иначе окно навигатора.
     */
    fun openNavigator() {
        if (!model.launchDebounce.allow(model.now())) return
        if (model.navigatorPkg == null) { openNavigatorChoice(); return }
        if (model.area == Area.Navigator) { home(); return }
        openNavigatorWindow()
    }

    /** Открыть окно навигатора или обновить уже открытое. */
    private fun openNavigatorWindow() {
        // If the navigator is already on screen, its window is refreshed instead of navigating
        // again.
        if (model.area == Area.Navigator) { EmbedHost.refresh(EmbedHost.nav); return }
        model.go(Area.Navigator)
    }

    /**
     * Выбор навигатора в настройках.
     */
    fun openNavigatorChoice() {
        model.settingsPage = SettingsPage.NAVIGATOR
        model.aboutLicense = null
        model.go(Area.Settings)
    }

    /**
     * Кнопка «Назад» на рейке: закрывает панель ассистента, шлёт Назад во
     * встроенное окно или возвращает на предыдущий экран.
     */
    fun embeddedBack() {
        AppLog.i("LAUNCHER Назад на рейке: экран=${model.area}", false)
        // A hidden panel is not closed by Back, so Back still reaches the open screen.
        if (model.assistantOpen && !model.assistantHidden) {
            closeAssistant("Назад"); return
        }
        when (model.area) {
            is Area.App -> {
                // Двойной Назад: сразу на главный, приложение остаётся в фоне.
                val now = SystemClock.uptimeMillis()
                if (DoubleBack.isDouble(lastAppBackAt, now)) {
                    // Resetting to 0 means a third quick press starts a new pair instead of
                    // counting as another double.
                    lastAppBackAt = 0L
                    AppLog.i("LAUNCHER двойное Назад: на главный, приложение в фоне", false)
                    backClosed(EmbedHost.app)
                } else {
                    lastAppBackAt = now
                    // Одинарный Назад уходит в приложение; если окно закрылось,
                    // возвращаемся на главный.
                    EmbedHost.back(EmbedHost.app) { backClosed(EmbedHost.app) }
                }
            }
            Area.Navigator -> EmbedHost.back(EmbedHost.nav) { backClosed(EmbedHost.nav) }
            // На главном Назад ничего не делает.
            Area.Home -> Unit
            // В настройках Назад сначала возвращает к корню страницы,
            // из корня - на предыдущий экран.
            Area.Settings -> if (!model.settingsBack()) model.back()
            else -> model.back()
        }
    }

    /** Окно закрылось: если это окно текущего экрана, возвращаем главный. */
    private fun backClosed(slot: EmbedSlot) {
        val area = model.area
        val wasOurs = (slot == EmbedHost.app && area is Area.App) ||
            (slot == EmbedHost.nav && area == Area.Navigator)
        AppLog.i("LAUNCHER Back закрыл ${slot.name}, экран=$area" +
            if (wasOurs) ", возврат на главный" else ", экран уже другой", false)
        // Releases the launch lock and clears the "starting" label. Otherwise the next openApp
        // would be blocked until the lock runs out.
        if (wasOurs) { model.launchLock.finish(); model.starting = null; home() }
    }

    /**
     * Встроенное окно пропало: панель Алисы закрываем, при иностранной РМ
     * сообщаем ей, иначе обрабатываем как закрытие по Назад.
     */
    internal fun embedGone(slot: EmbedSlot) {
        if (slot == EmbedHost.alice) {
            closeAssistant("задача Алисы исчезла")
            return
        }
        if (model.foreign != null) {
            // Иностранной РМ важна только пропажа окна приложения.
            if (slot == EmbedHost.app) ForeignActions.gone()
            return
        }
        backClosed(slot)
    }

    /** Аппаратная кнопка «Назад». */
    fun hardwareBack() {
        AppLog.i("LAUNCHER аппаратный Back: экран=${model.area}", false)
        // При иностранной РМ Back отдаём её сессии.
        if (model.foreign != null) ForeignActions.press(ForeignDesktop.NavKey.BACK)
        else embeddedBack()
    }
}
