/*
 * Applies launcher settings from optional intent extras. It initialises LauncherModel on the
 * calling thread, then does all other work in one block posted to the main looper, in a fixed
 * order: theme, map side, layout, swap, settings page, desktop, screen, shade, clock shift and
 * colour preset, and finally a log line. Missing extras are skipped, and values that match nothing
 * are ignored without any message.
 */
package com.torravel.headswap.launcher

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.torravel.headswap.AppLog
import com.torravel.headswap.BridgeService
import com.torravel.headswap.dex.DesktopPick
import com.torravel.headswap.dex.DexPrefs
import java.time.Duration
import java.time.LocalDateTime

/** Управление лаунчером из консоли через extras интента. */
object LauncherDebug {
    fun apply(ctx: Context, intent: Intent) {
        LauncherModel.init(ctx)
        // Posting makes apply return before any change is made, so the caller sees none of the
        // changes until the main thread runs this block.
        Handler(Looper.getMainLooper()).post {
            // The match ignores letter case against the enum names, so a value that differs only
            // in case still selects the entry, and an unknown name leaves the theme as it is.
            intent.getStringExtra("theme")?.let { value ->
                ThemeChoice.entries.firstOrNull { it.name.equals(value, true) }
                    ?.let(LauncherModel::chooseTheme)
            }
            // Any value other than exactly "left", including "right" or an empty string, calls
            // chooseMapLeft(false).
            intent.getStringExtra("map")?.let { LauncherModel.chooseMapLeft(it == "left") }
            intent.getStringExtra("layout")?.let { value ->
                HomeLayout.entries.firstOrNull { it.name.equals(value, true) }
                    ?.let(LauncherModel::chooseHomeLayout)
            }
            // The absent extra defaults to false, so the tiles are swapped only when the extra is
            // explicitly true.
            if (intent.getBooleanExtra("swap", false)) LauncherModel.swapTiles()
            intent.getStringExtra("page")?.let { value ->
                SettingsPage.entries.firstOrNull { it.name.equals(value, true) }
                    ?.let { LauncherModel.settingsPage = it }
            }
            // A value that is neither "own" nor a component accepted by DesktopPick does nothing:
            // the preference is not written and no desktop home is requested.
            intent.getStringExtra("desktop")?.let { value ->
                // "own" сбрасывает выбор, иначе ожидается имя компонента.
                if (value == "own" || DesktopPick.isComponent(value)) {
                    DexPrefs(ctx).desktopComponent = if (value == "own") null else value
                    BridgeService.requestDesktopHome(ctx)
                }
            }
            // Переход на экран: nav / apps / home / settings.
            intent.getStringExtra("area")?.let { value ->
                when (value) {
                    "nav" -> LauncherActions.openNavigator()
                    "apps" -> LauncherModel.go(Area.AllApps)
                    "home" -> LauncherActions.home()
                    "settings" -> LauncherModel.go(Area.Settings)
                }
            }
            // Шторка уведомлений: open / close.
            intent.getStringExtra("shade")?.let { value ->
                when (value) {
                    "open" -> NotificationsRepo.openShade()
                    "close" -> NotificationsRepo.closeShade()
                }
            }
            // Сдвиг часов до указанной даты-времени (ISO), "off" или ошибка разбора — без сдвига.
            intent.getStringExtra("now")?.let { value ->
                NewYearClock.shiftMs = if (value == "off") 0L
                else runCatching {
                    // Duration.between(now, target) is positive for a future target. For example,
                    // a time two hours ahead gives a shift of 7,200,000 ms, and a past time gives
                    // a negative shift.
                    Duration.between(
                        LocalDateTime.now(),
                        LocalDateTime.parse(value),
                    ).toMillis()
                }.getOrDefault(0L)
            }
            // Unlike the enum extras above, the preset id must match exactly, including letter
            // case.
            intent.getStringExtra("preset")?.let { value ->
                ColorPreset.ALL.firstOrNull { it.id == value }
                    ?.let(LauncherModel::applyPreset)
            }
            // The log runs at the end of the same posted block, so it shows the state after every
            // step above.
            AppLog.i(
                "LAUNCHER debug: экран=${LauncherModel.area} раздел=${LauncherModel.settingsPage} " +
                    "тема=${LauncherModel.theme} карта слева=${LauncherModel.mapLeft}",
                false,
            )
        }
    }
}
