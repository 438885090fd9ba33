/*
 * Turns diagnostic action ids into button labels and into the screen or operation each id opens.
 * `run` dispatches an id through a `when` to helpers in Actions, Readiness, LogShare, Updater or
 * the host activity. `label` looks up the same ids in LABELS, so both lists have to be kept in
 * step. Failures are logged rather than thrown back to the caller.
 */
package com.torravel.headswap.diag

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.torravel.headswap.AppLog
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.ui.Actions
import com.torravel.headswap.ui.LogShare
import com.torravel.headswap.ui.Readiness
import com.torravel.headswap.ui.SettingsSection
import com.torravel.headswap.update.Updater

/**
 * Кнопки-действия под карточками диагностики. Каждое — одна понятная операция:
 * открыть нужный экран настроек, запросить разрешение, поделиться логом. Никаких
 * обходов подписи и низкоуровневых трюков — всё через штатные системные экраны.
 */
object DiagActions {

    /** Надпись кнопки по id действия; null — действия нет (кнопка не рисуется). */
    fun label(action: String): Int? = LABELS[action]

    /**
     * Runs the action for one id. On non-Xiaomi devices "autostart" opens the app details screen,
     * the same target as "app_settings".
     */
    fun run(host: MainActivity, action: String) {
        try {
            // An id that is not listed here, including an empty string, reaches the else branch
            // and only writes an error log.
            when (action) {
                "open_aa" -> Actions.openAaSettings(host)
                "battery" -> Readiness.requestIgnoreBattery(host)
                "autostart" ->
                    if (Readiness.isXiaomi()) Readiness.openXiaomiAutostart(host)
                    else Readiness.appDetails(host)
                "app_settings" -> Readiness.appDetails(host)
                "wifi" -> open(host, Settings.ACTION_WIFI_SETTINGS)
                "hotspot" -> hotspot(host)
                "bluetooth" -> Readiness.openBluetoothSettings(host)
                "audio" -> host.showSettingsSection(SettingsSection.SOUND)
                "video" -> host.showSettingsSection(SettingsSection.VIDEO)
                "onboarding" -> host.showOnboarding(true)
                "share_log" -> LogShare.shareReport(host)
                "update" -> Updater.checkAndUpdate(host)
                else -> AppLog.e("DIAG: неизвестное действие $action")
            }
        } catch (e: Exception) {
            // Any exception from an action is caught here, so a missing settings screen never
            // propagates to the calling UI code.
            AppLog.e("DIAG: действие $action не выполнилось", e)
        }
    }

    /** Настройки точки доступа. Если экран TetherSettings открыть не удалось —
     *  штатное меню беспроводных сетей. */
    private fun hotspot(ctx: Context) {
        try {
            // This names the Settings TetherSettings activity directly. If it is absent or not
            // exported, startActivity throws and the catch falls back to the wireless menu.
            ctx.startActivity(
                Intent().setComponent(ComponentName(
                    "com.android.settings", "com.android.settings.TetherSettings"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            AppLog.i("DIAG: TetherSettings не открылся (${e.javaClass.simpleName}), " +
                "открываю беспроводные сети")
            // This fallback is not guarded here, so if it also fails, the exception rises to the
            // catch in run.
            open(ctx, Settings.ACTION_WIRELESS_SETTINGS)
        }
    }

    private fun open(ctx: Context, action: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when ctx is not an Activity.
        ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * label returns null for any id that is not a key here, and then no button is drawn.
     */
    private val LABELS = mapOf(
        "open_aa" to R.string.diag_act_open_aa,
        "battery" to R.string.diag_act_battery,
        "autostart" to R.string.diag_act_autostart,
        "app_settings" to R.string.diag_act_app_settings,
        "wifi" to R.string.diag_act_wifi,
        "hotspot" to R.string.diag_act_hotspot,
        "bluetooth" to R.string.diag_act_bluetooth,
        "audio" to R.string.diag_act_audio,
        "video" to R.string.diag_act_video,
        "onboarding" to R.string.diag_act_onboarding,
        "share_log" to R.string.diag_act_share_log,
        "update" to R.string.diag_act_update
    )
}
