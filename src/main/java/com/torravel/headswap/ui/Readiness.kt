/*
 * Decides whether each onboarding step is finished, and opens the system screens that the steps
 * point to. isDone uses auto for an answer from permissions, power, location, developer settings,
 * a car preset or desktop access. When auto returns null it cannot tell, and the manual mark
 * stored through UiPrefs decides instead. info finds a step's StepInfo in STEPS first, then in
 * EXTRA_STEPS. The launch helpers add FLAG_ACTIVITY_NEW_TASK because ctx need not be an Activity,
 * and all of them except appDetails catch launch failures, falling back to a broader screen or
 * only logging.
 */
package com.torravel.headswap.ui

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.torravel.headswap.AppLog
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.dex.DelegatedDesktopAccess

/**
 * STEPS — единый список шагов онбординга в порядке прохождения.
 *
 * Названия, подзаголовки и списки инструкций берутся из strings.xml
 * (ключи step_*).
 *
 * Каждый шаг знает, КАК определить, что он выполнен:
 *   - «авто» — система умеет отдать ответ сама (разрешения, подключение);
 *   - «ручной» — система ответа не даёт, приложение верит одному тапу.
 * auto() возвращает null, если автопроверка для шага недоступна.
 */
object Readiness {

    /**
     * If the id is in neither list, find returns null on STEPS and first then throws
     * NoSuchElementException on EXTRA_STEPS, so every StepId passed here must appear in one of the
     * two lists.
     */
    fun info(id: StepId): StepInfo =
        STEPS.find { it.id == id } ?: EXTRA_STEPS.first { it.id == id }

    /** Телефон Xiaomi/Redmi/POCO — определяется по производителю */
    fun isXiaomi(): Boolean {
        // The name is lowercased before matching and matched by substring, so "Xiaomi", "Redmi" or
        // "POCO" all match, as does any manufacturer string that contains one of these words.
        val m = Build.MANUFACTURER.lowercase()
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")
    }

    /** автопроверка шага; null — система ответа не даёт */
    fun auto(ctx: Context, id: StepId): Boolean? = when (id) {
        // Notifications count only when the app's notifications are enabled and, from API 33 where
        // POST_NOTIFICATIONS is a runtime permission, that permission is granted too; below 33
        // only the first half is checked.
        StepId.NOTIF -> ctx.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < 33
                || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        StepId.MIC -> ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Through auto, BACKGROUND reflects only the battery exemption; isDone checks this step
        // separately and adds the Xiaomi rule.
        StepId.BACKGROUND -> batteryOk(ctx)
        // A saved car preset marks the step done. Without one it returns null rather than false,
        // so isDone falls back to the manual mark.
        StepId.CAR -> if (AaPrefs(ctx).carPreset != null) true else null
        // Unlike CAR, these branches always return a definite true or false, so a manual mark can
        // never override a false answer for them.
        StepId.DEVMODE -> devSettingsEnabled(ctx)
        StepId.ACTIVATE -> DelegatedDesktopAccess.isReady(ctx)
        StepId.LOCATION -> try {
            ctx.getSystemService(LocationManager::class.java)!!.isLocationEnabled
        } catch (_: Exception) { null }  // службы геолокации нет — считаем шаг недоступным
        else -> null   // остальные шаги — ручные, без автопроверки
    }

    /** включены ли параметры разработчика */
    fun devSettingsEnabled(ctx: Context): Boolean =
        android.provider.Settings.Global.getInt(
            ctx.contentResolver, android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    /** исключено ли приложение из оптимизации батареи */
    fun batteryOk(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(ctx.packageName)

    /** выполнен ли шаг: автопроверка, иначе ручная отметка; фон на MIUI требует ещё и ручной отметки */
    fun isDone(ctx: Context, id: StepId): Boolean {
        val ui = UiPrefs(ctx)
        if (id == StepId.BACKGROUND)
            // On Xiaomi-family phones the battery exemption is not enough: the step must also be
            // marked by hand. Example: exempt but unmarked gives false on a Redmi and true on any
            // other brand.
            return batteryOk(ctx) && (!isXiaomi() || ui.isManualDone(id.key))
        // A non-null automatic answer wins even when it is false; only null lets the manual mark
        // stored under id.key decide.
        return auto(ctx, id) ?: ui.isManualDone(id.key)
    }

    // ── действия, на которые бьёт стрелка у шага ───────────────────────

    fun appDetails(ctx: Context) {
        // Opens this package's system details page through a package: URI; there is no catch here,
        // so a launch failure propagates to the caller.
        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** если запрос не открылся — общий список исключений, затем карточка приложения */
    fun requestIgnoreBattery(ctx: Context) {
        try {
            // Asks the system directly to exempt this package from battery optimizations.
            ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            com.torravel.headswap.AppLog.e("не открыть запрос исключения из оптимизации батареи", e)
            // Fallback chain: first the general battery-optimization exemption list, and if that
            // also fails to launch, the app details page.
            try { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (_: Exception) { appDetails(ctx) }
        }
    }

    /** экран автозапуска MIUI; если не открылся — карточка приложения */
    fun openXiaomiAutostart(ctx: Context) {
        try {
            // Targets an explicit activity in the MIUI security center; where that component is
            // absent, startActivity throws and the catch opens the app details page instead.
            ctx.startActivity(Intent().setComponent(ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            com.torravel.headswap.AppLog.i(
                "автозапуск Xiaomi не открылся (${e::class.java.simpleName}), открываю карточку приложения")
            // The fallback is guarded as well, so if both screens fail, the failures end in the
            // log instead of reaching the caller.
            try { appDetails(ctx) } catch (e2: Exception) {
                com.torravel.headswap.AppLog.e("не открыть карточку приложения", e2)
            }
        }
    }

    /** экраны настроек; ошибка открытия только пишется в лог */
    fun openLocationSettings(ctx: Context) =
        openSettings(ctx, Settings.ACTION_LOCATION_SOURCE_SETTINGS)

    fun openBluetoothSettings(ctx: Context) =
        openSettings(ctx, Settings.ACTION_BLUETOOTH_SETTINGS)

    fun openDeviceInfo(ctx: Context) =
        openSettings(ctx, Settings.ACTION_DEVICE_INFO_SETTINGS)

    /**
     * Shared launcher for the plain settings actions. A launch failure is logged with the action
     * name and swallowed, so the caller gets no signal that nothing opened.
     */
    private fun openSettings(ctx: Context, action: String) {
        try {
            ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            com.torravel.headswap.AppLog.e("не открыть $action", e)
        }
    }

    /**
     * дополнительные шаги вне основного списка
     */
    val EXTRA_STEPS = listOf(
        StepInfo(
            StepId.MODE, R.string.step_mode_title, null, R.string.step_mode_subtitle, null,
            R.string.step_mode_primary, null, R.string.onb_back, R.string.step_mode_short),
        StepInfo(
            StepId.DEVMODE, R.string.step_devmode_title, R.array.step_devmode_list, null,
            R.string.step_devmode_hint, R.string.step_devmode_primary, null,
            R.string.onb_already_done, R.string.step_devmode_short),
        StepInfo(
            StepId.ACTIVATE, R.string.pa_title, R.array.step_activate_list, null,
            R.string.step_activate_hint, R.string.pa_button, null,
            R.string.onb_later, R.string.step_activate_short),
    )

    // основные шаги в порядке прохождения
    val STEPS = listOf(
        StepInfo(
            StepId.AA_DEV,
            R.string.step_aa_dev_title, R.array.step_aa_dev_list, null, null,
            R.string.step_aa_dev_primary, null,
            R.string.onb_already_done, R.string.step_aa_dev_short),
        StepInfo(
            StepId.AA_UNKNOWN,
            R.string.step_aa_unknown_title, R.array.step_aa_unknown_list, null,
            R.string.step_aa_unknown_hint, R.string.step_aa_unknown_primary, null,
            R.string.onb_already_done, R.string.step_aa_unknown_short),
        StepInfo(
            StepId.AUTOSTART,
            R.string.step_autostart_title, R.array.step_autostart_list, null,
            R.string.step_autostart_hint, R.string.step_autostart_primary, null,
            R.string.onb_got_it, R.string.step_autostart_short),
        StepInfo(
            StepId.NOTIF,
            R.string.step_notif_title, R.array.step_notif_list, null,
            R.string.step_notif_hint, R.string.onb_allow, null,
            R.string.onb_later, R.string.step_notif_short),
        StepInfo(
            StepId.BACKGROUND,
            R.string.step_background_title, R.array.step_background_list, null, null,
            R.string.step_background_primary, R.string.step_background_extra,
            R.string.onb_already_done, R.string.step_background_short),
        StepInfo(
            StepId.MIC,
            R.string.step_mic_title, R.array.step_mic_list, null,
            R.string.step_mic_hint, R.string.onb_allow, null,
            R.string.onb_later, R.string.step_mic_short),
        StepInfo(
            StepId.BLUETOOTH,
            R.string.step_bluetooth_title, R.array.step_bluetooth_list, null,
            R.string.step_bluetooth_hint, R.string.step_bluetooth_primary, null,
            R.string.onb_already_done, R.string.step_bluetooth_short),
        StepInfo(
            StepId.LOCATION,
            R.string.step_location_title, R.array.step_location_list, null,
            R.string.step_location_hint, R.string.step_location_primary, null,
            R.string.onb_already_done, R.string.step_location_short),
        StepInfo(
            StepId.FIRST,
            R.string.step_first_title, R.array.step_first_list, null,
            R.string.step_first_hint, R.string.step_first_primary, null,
            R.string.onb_back, R.string.step_first_short),
        StepInfo(
            StepId.CAR,
            R.string.step_car_title, null, R.string.step_car_body, null,
            R.string.car_apply, null,
            R.string.onb_skip, R.string.step_car_short),
    )
}
