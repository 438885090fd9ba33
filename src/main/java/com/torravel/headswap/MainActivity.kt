/*
 * Hosts the app's whole UI as a stack of Screen objects shown one at a time inside a single
 * FrameLayout, with the home screen kept at the bottom. A parallel list of string keys is saved so
 * the stack can be rebuilt after process death. Intents reaching onCreate or onNewIntent go
 * through handleIntent, which either runs a one-shot "cmd" extra from an accepted set or logs a
 * USB accessory attach and starts Actions.scan. While resumed, a 500 ms main-thread tick drives
 * the top screen, and permission and activity results are forwarded to it. USB permission replies
 * arrive through a non-exported receiver that starts the bridge when permission is granted.
 */
package com.torravel.headswap

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.Toast
import com.torravel.headswap.aa.AaCreds
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaProbe
import com.torravel.headswap.aa.AaShadowNav
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.dex.DexPrefs
import com.torravel.headswap.dex.PhoneActivation
import com.torravel.headswap.launcher.EmbedHost
import com.torravel.headswap.launcher.LauncherModel
import com.torravel.headswap.launcher.PhoneController
import com.torravel.headswap.launcher.WallpaperImport
import com.torravel.headswap.link.car.CarAutoStart
import com.torravel.headswap.link.car.CarPairing
import com.torravel.headswap.link.diag.NetProbe
import com.torravel.headswap.ui.AboutScreen
import com.torravel.headswap.ui.Actions
import com.torravel.headswap.ui.DevScreen
import com.torravel.headswap.ui.DiagScreen
import com.torravel.headswap.ui.HomeScreen
import com.torravel.headswap.ui.OnboardingScreen
import com.torravel.headswap.ui.Screen
import com.torravel.headswap.ui.SettingsScreen
import com.torravel.headswap.ui.SettingsSection
import com.torravel.headswap.ui.SettingsSectionScreen
import com.torravel.headswap.ui.StepId
import com.torravel.headswap.ui.UiPrefs
import com.torravel.headswap.ui.Upgrade30Notice
import com.torravel.headswap.ui.Upgrade40Notice
import com.torravel.headswap.ui.UpgradeNotice
import com.torravel.headswap.update.Updater

class MainActivity : Activity() {

  companion object {
    /**
     * Action permReceiver is registered for in onCreate; onReceive ignores broadcasts with any
     * other action.
     */
    const val ACTION_PERMISSION = "com.torravel.headswap.USB_PERMISSION"
    /**
     * Intent extra naming a command; handleIntent removes it after reading so the same intent does
     * not run the command again.
     */
    const val EXTRA_CMD = "cmd"
    /**
     * Request codes route results: REQ_LOCAL_NETWORK and REQ_PHONE_STATE in
     * onRequestPermissionsResult, REQ_WALLPAPER in onActivityResult. That method tests
     * REQ_WALLPAPER and CarPairing.REQ_CAR_PAIR in separate ifs, so the two must differ or both
     * branches would run.
     */
    private const val REQ_LOCAL_NETWORK = 37
    const val REQ_PHONE_CARD = 41
    private const val REQ_PHONE_STATE = 40
    private const val REQ_WALLPAPER = 43
    /**
     * Bundle key under which onSaveInstanceState stores the keys list read back by restoreScreens.
     */
    private const val STATE_SCREENS = "screens"

    /** Команды из intent, которые принимаются и в release. */
    private val RELEASE_CMDS = setOf(
      "phone_card_perm", // запрос рантайм-прав PhoneController
      "wallpaper_pick",  // открыть системный выбор картинки для обоев лаунчера
      "front",           // возврат из настроек AA после запуска сервера ГУ (AccessibilityServerUi)
    )

    /** Описание аксессуара для логов; serial без разрешения бросает SecurityException — ловим. */
    fun describe(a: UsbAccessory): String {
      // Reading serial can throw SecurityException, so it is formatted on its own and replaced by
      // a placeholder when refused; the other fields are read directly.
      val serial = try {
        "\"${a.serial}\""
      } catch (e: SecurityException) {
        "(нет разрешения)"
      }
      // Null fields are interpolated as the text null inside the quotes, so the result is always a
      // single log line.
      return "manufacturer=\"${a.manufacturer}\" model=\"${a.model}\" " +
        "description=\"${a.description}\" version=\"${a.version}\" uri=\"${a.uri}\" serial=$serial"
    }
  }

  /**
   * Set only between onResume and onPause; push and back check it so screens get onShow/onHide
   * only while visible, and those two callbacks cover the top screen themselves.
   */
  private var resumed = false
  private lateinit var root: FrameLayout
  // стэк экранов (кнопка «Назад» внутри приложения). home — постоянно на дне.
  // Параллельно keys[] — стабильные идентификаторы экранов для onSaveInstanceState
  // (сами View на смерть процесса не переживают, восстанавливаются из ключей).
  private val stack = ArrayList<Screen>()
  /**
   * keys[i] identifies stack[i]; push and back always add or remove one entry in both lists, so
   * their sizes stay equal.
   */
  private val keys = ArrayList<String>()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Re-posts itself every 500 ms; onResume posts it and onPause removes it, so the top screen is
   * ticked only while the activity is resumed.
   */
  private val refresh = object : Runnable {
    override fun run() {
      current()?.tick()
      handler.postDelayed(this, 500)
    }
  }

  override fun attachBaseContext(base: Context) {
    // The locale wrapper is applied to the base context first and the theme wrapper around that
    // result, before any resources are read.
    super.attachBaseContext(AppTheme.wrap(AppLocale.wrap(base)))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Сначала тема — до super.onCreate.
    if (AppTheme.medium) setTheme(R.style.Theme_Headswap_Medium)
    super.onCreate(savedInstanceState)
    AppLog.init(this)
    // AA-пульт: миграция настроек на 3.0.
    AaPrefs(this).migrateTo30()
    root = FrameLayout(this)
    // edge-to-edge: приложение рисует под системными барами, отступы root — по их вставкам.
    if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
    // With decor fitting turned off on API 30+, root pads itself by the system bar insets so
    // screens are not drawn under the bars; the insets are returned unchanged.
    root.setOnApplyWindowInsetsListener { v, insets ->
      if (Build.VERSION.SDK_INT >= 30) {
        val m = insets.getInsets(WindowInsets.Type.systemBars())
        v.setPadding(m.left, m.top, m.right, m.bottom)
      } else {
        @Suppress("DEPRECATION")
        v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                     insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
      }
      insets
    }
    setContentView(root)
    // На API 33+ приёмнику обязателен явный флаг экспорта. Принимаем результат
    // requestPermission() для USB-аксессуара.
    registerReceiver(permReceiver, IntentFilter(ACTION_PERMISSION), 4 /* NOT_EXPORTED */)
    AppLog.i("MainActivity.onCreate action=${intent?.action} SDK=${Build.VERSION.SDK_INT} " +
      "${Build.MANUFACTURER} ${Build.MODEL}")
    // Runs before handleIntent so screen commands act on a stack that already holds home and any
    // restored screens.
    restoreScreens(savedInstanceState)

    // Both flags suppress the one-time version notices; only hasCmd also suppresses the self-test,
    // so a USB-attach launch still runs it.
    val hasCmd = intent?.getStringExtra(EXTRA_CMD) != null
    val boot = intent?.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED

    // Разовые карточки по версиям — только при обычном первом запуске
    // (без команды и без USB-интента).
    fun launchPreOnboarding() {
      val first = savedInstanceState == null && !hasCmd && !boot
      if (!first) return
      val prefs = UiPrefs(this)
      // без поддержки desktop карточка v40 не нужна
      if (!BridgeMode.desktopSupported(Build.VERSION.SDK_INT))
        // Marks the v40 card as shown before UpgradeNotice.onLaunch reads the flags, so the flag
        // it receives already says shown on such devices.
        prefs.v40NoticeShown = true
      // UpgradeNotice.onLaunch picks at most one action from the four flags; each branch stores
      // the shown flag for what it displays.
      when (UpgradeNotice.onLaunch(
          prefs.onboardingDone, prefs.v30NoticeShown, prefs.a11yNoticeShown,
          prefs.v40NoticeShown)) {
        UpgradeNotice.Launch.ONBOARDING -> {
          showOnboarding()
          // полный обзор покрыл все карточки — не показывать их следом
          prefs.a11yNoticeShown = true
          prefs.v30NoticeShown = true
          prefs.v40NoticeShown = true
        }
        UpgradeNotice.Launch.NOTICE_30 -> {
          prefs.v30NoticeShown = true
          Upgrade30Notice.show(this)
        }
        UpgradeNotice.Launch.NOTICE -> {
          prefs.a11yNoticeShown = true
          UpgradeNotice.show(this)
        }
        UpgradeNotice.Launch.NOTICE_40 -> {
          prefs.v40NoticeShown = true
          Upgrade40Notice.show(this)
        }
        UpgradeNotice.Launch.NONE -> {}
      }
    }
    launchPreOnboarding()

    // reason is passed through unchanged to Actions.scan when no command is present.
    handleIntent(intent, "старт activity")
    // фоновый самотест AaCreds при обычном запуске
    if (savedInstanceState == null && !hasCmd)
      // The self-test runs on its own named thread, off the main thread, only on a fresh start
      // without a command.
      Thread({ AaCreds.selfTest(this) }, "aa-selftest").start()
  }

  // Команда может прийти, пока активити уже открыта — доставляется сюда.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes getIntent return this one; handleIntent then strips its
    // cmd extra.
    setIntent(intent)
    AppLog.i("MainActivity.onNewIntent action=${intent.action}")
    handleIntent(intent, "новый intent")
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    // The top screen gets onShow before the tick loop starts; the updater, recents flag,
    // auto-reactivation and car auto-start are then run on every resume.
    current()?.onShow()
    handler.post(refresh)
    Updater.maybeCheck(this)
    applyHideFromRecents()
    PhoneActivation.maybeAutoReactivate(this)
    CarAutoStart.onOpen(this)
  }

  /** «Скрыть из недавних» — переключение на лету для текущей task (если она найдена). */
  fun applyHideFromRecents() {
    val exclude = DexPrefs(this).hideFromRecents
    val am = getSystemService(ActivityManager::class.java)!!
    // Only the app task whose id equals this activity's taskId is changed; if none matches,
    // nothing happens.
    am.appTasks.firstOrNull { it.taskInfo?.taskId == taskId }
      ?.setExcludeFromRecents(exclude)
  }

  override fun onPause() {
    // resumed is cleared first, so any push or back during pause no longer calls onShow/onHide.
    resumed = false
    handler.removeCallbacks(refresh)
    current()?.onHide()
    super.onPause()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Only keys are saved; views are rebuilt from them in restoreScreens.
    outState.putStringArrayList(STATE_SCREENS, keys)
  }

  override fun onDestroy() {
    // unregisterReceiver throws if the receiver is not registered; any exception here is ignored
    // so onDestroy still completes.
    try { unregisterReceiver(permReceiver) } catch (_: Exception) {}
    super.onDestroy()
  }

  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    // The top screen may consume Back; otherwise one screen is popped, and only at home does the
    // default behaviour run.
    if (current()?.onBack() == true) return
    if (stack.size > 1) back() else super.onBackPressed()
  }

  // результаты requestPermissions: перепроверяем разрешения в логе
  @Suppress("DEPRECATION")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
      grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Every permission result reaches the top screen whatever the code. For REQ_PHONE_STATE only
    // the first grant result is read, and an empty array counts as denied.
    current()?.onPermissionResult()
    if (requestCode == REQ_LOCAL_NETWORK) {
      AppLog.i("ACCESS_LOCAL_NETWORK: " + NetProbe.localNetworkGranted(this))
    }
    if (requestCode == REQ_PHONE_STATE) {
      val granted = grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED
      AppLog.i("звонки: READ_PHONE_STATE ${if (granted) "выдано" else "отказано"}")
    }
  }

  // Результат сканера авто делегируется CarPairing; выбор фото обоев — импорт в фоне.
  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The car scanner result goes to CarPairing, then the top screen is told the result was
    // handled.
    if (requestCode == CarPairing.REQ_CAR_PAIR) {
      CarPairing.onResult(this, resultCode, data)
      current()?.onActivityResultDone()
    }
    // выбор фото обоев лаунчера: импорт в фоне, затем обновление фона лаунчера и Toast
    if (requestCode == REQ_WALLPAPER) {
      val uri = data?.data
      // A cancelled pick or missing uri does nothing. Strings are resolved on the main thread
      // first, the thread keeps only the application context, and the outcome is posted back
      // through handler for the launcher update and Toast.
      if (resultCode == Activity.RESULT_OK && uri != null) {
        val ctx = applicationContext
        val okMsg = getString(R.string.l_wallpaper_set)
        val failMsg = getString(R.string.l_wallpaper_failed)
        Thread({
          val ok = WallpaperImport.run(ctx, uri)
          handler.post {
            if (ok) LauncherModel.setCustomWallpaper(ctx)
            Toast.makeText(ctx, if (ok) okMsg else failMsg, Toast.LENGTH_SHORT).show()
          }
        }, "headswap-wallpaper").start()
      }
    }
  }

  // локальная сеть: рантайм-разрешение есть только с API 37
  private fun requestLocalNetwork() {
    // Below that level nothing is requested; the log records that no permission is needed.
    if (Build.VERSION.SDK_INT < 37) {
      AppLog.i("ACCESS_LOCAL_NETWORK: API ${Build.VERSION.SDK_INT}, " +
        "разрешения нет, локальная сеть открыта")
      return
    }
    requestPermissions(arrayOf("android.permission.ACCESS_LOCAL_NETWORK"),
      REQ_LOCAL_NETWORK)
  }

  private val permReceiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
      if (intent.action != ACTION_PERMISSION) return
      // A missing extra reads as false, so only an explicit grant starts the bridge.
      val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
      AppLog.i("результат requestPermission: granted=$granted")
      if (granted) Actions.startBridge(this@MainActivity)
    }
  }

  /**
   * Null only before restoreScreens pushes home in onCreate.
   */
  private fun current(): Screen? = stack.lastOrNull()

  /**
   * The new screen's view replaces whatever root held and fills it; the previous top is hidden
   * first and the new one shown only while resumed.
   */
  private fun push(key: String, s: Screen) {
    if (resumed) current()?.onHide()
    stack.add(s); keys.add(key)
    root.removeAllViews()
    root.addView(s.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    if (resumed) s.onShow()
  }

  /**
   * With only home left this is a no-op, so home can never be popped.
   */
  fun back() {
    if (stack.size > 1) {
      if (resumed) current()?.onHide()
      stack.removeAt(stack.size - 1)
      keys.removeAt(keys.size - 1)
      val below = stack.last()
      root.removeAllViews()
      root.addView(below.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      if (resumed) below.onShow()
    }
  }

  /** Возврат к home: home всегда остаётся на дне стека. */
  private fun toHome() {
    // Example: stack [home, settings, dev] gives two back() calls, leaving [home]; home is pushed
    // only if the stack is empty.
    while (stack.size > 1) back()
    if (stack.isEmpty()) push("home", HomeScreen(this))
  }

  fun showSettings() = push("settings", SettingsScreen(this))
  /** Подэкран настроек по ключу раздела. */
  fun showSettingsSection(s: SettingsSection) =
    push("settings:${s.key}", SettingsSectionScreen(this, s))
  fun showDev() = push("dev", DevScreen(this))
  fun showDiag() = push("diag", DiagScreen(this))
  fun showAbout() = push("about", AboutScreen(this))
  /**
   * checklist takes priority over rerun when choosing the key. startAt is not part of the key, so
   * a restored onboarding screen is rebuilt with startAt null.
   */
  fun showOnboarding(rerun: Boolean = false, checklist: Boolean = false,
      startAt: StepId? = null) {
    // ключи спасённого стека различают режимы
    val key = when {
      checklist -> "checklist"
      rerun -> "onboarding_all"
      else -> "onboarding"
    }
    push(key, OnboardingScreen(this, rerun, checklist, startAt))
  }

  // home всегда из кода; остальные экраны восстанавливаются по сохранённым ключам
  private fun restoreScreens(saved: Bundle?) {
    push("home", HomeScreen(this))
    // Without saved state only home remains. drop(1) skips the saved home key since home is
    // already pushed; for ["home","settings","settings:x"] this calls showSettings, then looks up
    // section "x". A key with no match is skipped.
    val keys = saved?.getStringArrayList(STATE_SCREENS) ?: return
    for (k in keys.drop(1)) when (k) {
      "settings" -> showSettings()
      "onboarding" -> showOnboarding()
      "checklist" -> showOnboarding(checklist = true)
      "onboarding_all" -> showOnboarding(rerun = true)
      "diag" -> showDiag()
      "about" -> showAbout()
      "dev" -> showDev()
      else -> SettingsSection.byKey(k.removePrefix("settings:"))?.let { showSettingsSection(it) }
    }
  }

  private fun handleIntent(intent: Intent?, reason: String) {
    val cmd = intent?.getStringExtra(EXTRA_CMD)
    if (intent != null && cmd != null) {
      // Stripping the extra before running means a re-read of this intent sees no command.
      intent.removeExtra(EXTRA_CMD) // команда исполняется один раз, не на каждый resume
      // release: принимаем ТОЛЬКО команды из RELEASE_CMDS
      if (cmd in RELEASE_CMDS) {
        AppLog.i("команда из intent: $cmd")
        when (cmd) {
          "aa_selftest" -> Actions.aaSelftest(this)
          "aa_probe" -> AaProbe.run(this)
          "net_probe" -> NetProbe.run(this,
            intent.getIntExtra("seconds", 20), intent.getStringExtra("to"))
          "net_perm" -> requestLocalNetwork()
          "transcode_test" -> Actions.transcodeTest(this,
            intent.getStringExtra("opts").orEmpty())
          "open_aa" -> Actions.openAaSettings(this)
          "car_auto" -> startForegroundService(Intent(this, BridgeService::class.java)
            .setAction("com.torravel.headswap.WIFI_B_AUTO"))
          "car_auto_off" -> startForegroundService(Intent(this, BridgeService::class.java)
            .setAction("com.torravel.headswap.WIFI_B_AUTO_OFF"))
          "phone_card_perm" -> {
            // запрашиваем только ещё не выданные права
            val missing = PhoneController.PERMISSIONS.filter {
              // Only permissions not yet granted are requested; if all are granted no dialog
              // appears.
              checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_PHONE_CARD)
          }
          "wallpaper_pick" -> try {
            // The picker result arrives in onActivityResult under REQ_WALLPAPER; if starting it
            // throws, the error is logged and the failure Toast shown.
            @Suppress("DEPRECATION")
            startActivityForResult(
              Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*"),
              REQ_WALLPAPER)
          } catch (e: Exception) {
            AppLog.i("обои: выбор фото не открылся: ${e.javaClass.simpleName}")
            Toast.makeText(this, R.string.l_wallpaper_failed, Toast.LENGTH_LONG).show()
          }
          "screen_main" -> toHome()
          "screen_settings" -> {
            // Settings is opened on top of home, then a section if the "section" extra names one
            // byKey finds; otherwise settings stays on top.
            toHome(); showSettings()
            SettingsSection.byKey(intent.getStringExtra("section"))
              ?.let { showSettingsSection(it) }
          }
          "screen_dev" -> { toHome(); showDev() }
          "a11y_notice" -> UpgradeNotice.show(this)
          "v30_notice" -> Upgrade30Notice.show(this)
          "v40_notice" -> Upgrade40Notice.show(this)
          "onboarding" -> {
            toHome()
            // The "step" extra is matched against each StepId key; no match gives null, and
            // onboarding starts with startAt null.
            val start = StepId.values().firstOrNull { it.key == intent.getStringExtra("step") }
            showOnboarding(rerun = true, startAt = start)
          }
          "checklist" -> { toHome(); showOnboarding(checklist = true) }
          // mode = тема приложения; recreate применяет её
          "theme" -> { AppTheme.set(this, intent.getStringExtra("mode") ?: "system"); recreate() }
          "shadow_dump" -> AaShadowNav.dump()
          "shadow_nav" -> AaShadowNav.start(this)
          "shadow_nav_video" -> AaShadowNav.start(this, true)
          "shadow_proj" -> {
            // The projection flag is set before start, and reproject is called afterwards.
            AaShadowNav.projection = true
            AaShadowNav.start(this, true)
            EmbedHost.reproject()
          }
          "shadow_nav_off" -> AaShadowNav.stop()
          "shadow_proj_off" -> { AaShadowNav.projection = false; EmbedHost.reproject() }
          "car_host", "car_host_off" -> {
            // One branch serves both commands: the name alone decides whether the car host is
            // enabled, then EmbedHost reprojects.
            CarAppHost.setEnabled(cmd == "car_host")
            EmbedHost.reproject()
          }
          "car_dump" -> CarAppHost.setDumpTemplates(intent.getBooleanExtra("on", true))
          "car_click" -> CarAppHost.click(intent.getIntExtra("i", -1))
          "car_back" -> CarAppHost.back()
          "car_scale" -> CarAppHost.setScale(intent.getFloatExtra("v", 1f))
          "car_navigate" -> CarAppHost.newIntent(
            Intent("androidx.car.app.action.NAVIGATE",
              Uri.parse(intent.getStringExtra("geo") ?: "")))
          "car_night" -> CarAppHost.setNight(
            when (intent.getStringExtra("v")) { "yes" -> true; "no" -> false; else -> null })
          "mic_test" -> Actions.micTest(this)
          "shadow_tap" -> AaShadowNav.tap(
            intent.getIntExtra("x", 0), intent.getIntExtra("y", 0))
          "update_check" -> Updater.check(this, true)
          "front" -> {} // REORDER_TO_FRONT already brought the activity up
          else -> AppLog.i("неизвестная команда '$cmd' (есть aa_selftest, aa_probe, net_probe, net_perm, mic_test, transcode_test, open_aa, car_auto, car_auto_off, a11y_notice, v30_notice, v40_notice)")
        }
        // прокрутка текущего экрана
        if (intent.hasExtra("scroll_y")) current()?.scrollTo(intent.getIntExtra("scroll_y", 0))
        // Commands return here so an intent carrying one never triggers the USB log or
        // Actions.scan; scroll_y is applied after the command.
        return
      } else {
        // A rejected command also returns without scanning.
        AppLog.i("команда из intent отклонена (release): $cmd")
        return
      }
    }

    // Reached only when there is no cmd extra; an accessory attach is logged, and Actions.scan
    // runs for every such intent, including plain launches.
    if (intent != null && intent.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED) {
      val fromIntent = accessoryFromIntent(intent)
      AppLog.i("== USB_ACCESSORY_ATTACHED, в intent: " +
        if (fromIntent != null) describe(fromIntent) else "аксессуара нет")
    }
    Actions.scan(this, reason)
  }

  private fun accessoryFromIntent(intent: Intent): UsbAccessory? =
    if (Build.VERSION.SDK_INT >= 33) {
      // From API 33 the typed getter is used; older releases use the deprecated untyped one.
      intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
    } else {
      @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY)
    }

}
