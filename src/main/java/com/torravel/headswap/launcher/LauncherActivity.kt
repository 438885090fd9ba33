/*
 * Runs the launcher on a secondary (DeX) display and closes itself on the main display or when no
 * display is attached. onCreate connects shared objects to each other: LauncherModel,
 * LauncherActions, EmbedHost, CarAppHost and DesktopKeys. It then sets up Compose content that
 * reads `connected`. Each onResume sets `connected` from ownsDisplay and starts the awaitOwnership
 * poll on the main handler, and onPause cancels it. The poll either marks the display as connected
 * or finishes the activity when the deadline passes. onDestroy undoes the phone watch, the screen
 * receiver and any pending callbacks.
 */
package com.torravel.headswap.launcher

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.torravel.headswap.AppLocale
import com.torravel.headswap.AppLog
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.desktop.DesktopAppCatalog
import com.torravel.headswap.dex.DesktopKeys
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.dex.PhoneAssistant

/**
 * Лаунчер на дополнительном (DeX) дисплее. На основном дисплее
 * (id <= 0) сразу закрывается.
 */
class LauncherActivity : ComponentActivity() {

    /**
     * Main-looper handler used only to schedule awaitOwnership; onDestroy clears everything still
     * queued on it.
     */
    private val main = Handler(Looper.getMainLooper())

    private var visible = false        // между onResume и onPause
    /**
     * Compose state passed to LauncherRoot in setContent, so each assignment recomposes the UI.
     */
    private var connected by mutableStateOf(false)  // на нашем ли DeX display
    private var routeCatcher = false   // запущен перехват маршрутов
    /**
     * Measured in elapsedRealtime, so wall-clock changes do not move it; a resume at 5000 ms gives
     * a deadline of 15000.
     */
    private var ownershipDeadline = 0L // срок ожидания владения дисплеем

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Не на дополнительном дисплее — сразу закрываемся.
        if (currentDisplayId() <= 0) { finish(); return }

        AppLog.init(this)  // журнал — первым

        // Показываемся поверх лок-экрана.
        setShowWhenLocked(true)

        // Журнал событий экрана.
        ContextCompat.registerReceiver(this, screenEvents, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)

        LauncherModel.init(this)
        LauncherActions.startRouteCatcher(applicationContext)
        // Set only after startRouteCatcher runs, so an activity that finished early on the main
        // display never calls stopPhoneWatch in onDestroy.
        routeCatcher = true
        ForeignActions.reload(this, currentDisplayId(), false)

        // Плотность этого дисплея, ограниченная диапазоном 96..1280 dpi.
        val densityDpi = resources.displayMetrics.densityDpi.coerceIn(96, 1280)
        // The clamped value is shared with LauncherModel and EmbedHost; for example 80 dpi becomes
        // 96, while 640 stays 640.
        LauncherModel.setDensityDpi(densityDpi)
        EmbedHost.densityDpi = densityDpi
        EmbedHost.appContext = applicationContext
        // The window host reports back to the launcher, and asks it per navigator.
        EmbedHost.onGone = LauncherActions::embedGone
        EmbedHost.onAssistantOpened = LauncherActions::assistantOpened
        EmbedHost.mapScaleFor = LauncherModel::mapScale
        CarAppHost.allowFor = LauncherModel::navHints

        // Контент рисуется под системными панелями.
        @Suppress("DEPRECATION")
        window.setDecorFitsSystemWindows(false)

        // Кнопка «назад» перехватывается и уходит в LauncherActions.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = LauncherActions.hardwareBack()
        })
        // Reading `connected` inside this lambda lets recomposition follow every later change to
        // it.
        setContent { LauncherRoot(connected) }
        // Both key targets point at the same LauncherKnob object.
        DesktopKeys.sink = LauncherKnob
        DesktopKeys.rail = LauncherKnob
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Unlike onCreate and onResume, this returns without finishing on the main display.
        if (currentDisplayId() <= 0) return
        AppLog.i("LAUNCHER onNewIntent: HOME или смена лаунчера", false)
        // Passes true here, unlike the calls in onCreate and onResume.
        ForeignActions.reload(this, currentDisplayId(), true)
    }

    override fun onResume() {
        super.onResume()
        // Не на дополнительном дисплее — закрываемся.
        if (currentDisplayId() <= 0) { finish(); return }

        ForeignActions.reload(this, currentDisplayId(), false)

        visible = true
        // May be false at this point; awaitOwnership switches it to true once ownership appears.
        connected = ownsDisplay()
        LauncherKnob.resumed(this)
        AppLog.i(
            "LAUNCHER активность на экране, дисплей=${currentDisplayId()} " +
                "окно=${if (Build.VERSION.SDK_INT >= 30)
                    runCatching { windowManager.currentWindowMetrics.bounds.flattenToString() }.getOrNull()
                else null} multiWindow=$isInMultiWindowMode",
            false
        )
        LauncherModel.reloadCatalog()
        window.insetsController?.let {
            it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Ждём, пока дисплей станет нашим; awaitOwnership опрашивает до срока.
        ownershipDeadline = SystemClock.elapsedRealtime() + OWNERSHIP_KEEP_MS
        // Removing before posting keeps at most one polling chain when onResume repeats.
        main.removeCallbacks(awaitOwnership)
        main.post(awaitOwnership)
    }

    override fun onPause() {
        AppLog.i("LAUNCHER активность ушла с экрана (onPause), дисплей=${currentDisplayId()}", false)
        visible = false
        LauncherKnob.paused(this)
        // A run already in progress still stops, because the runnable checks `visible` first.
        main.removeCallbacks(awaitOwnership)
        super.onPause()
    }

    override fun onDestroy() {
        if (routeCatcher) PhoneAssistant.stopPhoneWatch()
        // If onCreate finished early the receiver was never registered, and unregisterReceiver
        // would then throw IllegalArgumentException.
        try { unregisterReceiver(screenEvents) } catch (_: Throwable) {}
        LauncherKnob.paused(this)
        // A null token removes every pending callback and message.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Каждые 100 мс проверяет, стал ли дисплей нашим; вне дополнительного
     * дисплея или по истечении срока закрывает активность.
     */
    private val awaitOwnership = object : Runnable {
        override fun run() {
            if (!visible || isDestroyed) return
            // Ownership is checked before the deadline, so a display that becomes ours late still
            // connects. With a deadline of 15000, a check at 14950 reschedules, and the check at
            // about 15050 finishes the activity.
            when {
                ownsDisplay() -> connected = true
                currentDisplayId() <= 0 -> finish()
                SystemClock.elapsedRealtime() < ownershipDeadline ->
                    main.postDelayed(this, 100L)
                else -> finish()
            }
        }
    }

    /**
     * Пишет в журнал события экрана вместе с состоянием keyguard.
     */
    private val screenEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val keyguard = getSystemService(KeyguardManager::class.java)
                ?.isKeyguardLocked
            AppLog.i(
                "SCREEN ${intent.action?.substringAfterLast('.')} keyguard=$keyguard " +
                    "дисплей=${currentDisplayId()} активность=${if (visible) "видна" else "не видна"} " +
                    "подключён=$connected",
                false
            )
        }
    }

    /**
     * Returns -1 when no display is attached, which every `<= 0` check treats like the main
     * display.
     */
    private fun currentDisplayId(): Int = display?.displayId ?: -1

    /**
     * Compares this activity's display with DexState.displayId.
     */
    private fun ownsDisplay(): Boolean = DesktopAppCatalog.ownsDisplay(currentDisplayId(), DexState.displayId)

    /** Сколько ждать владения дисплеем после onResume (мс). */
    companion object {
        // At 100 ms per poll this allows about 100 checks.
        private const val OWNERSHIP_KEEP_MS = 10_000L
    }
}
