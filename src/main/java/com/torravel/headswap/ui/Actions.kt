package com.torravel.headswap.ui

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.torravel.headswap.AppLocale
import com.torravel.headswap.AppLog
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaCreds
import com.torravel.headswap.aa.AaServerCheck
import com.torravel.headswap.aa.ManualServerCheck
import com.torravel.headswap.aa.PhoneMicCapture
import com.torravel.headswap.aa.ProbeResult
import com.torravel.headswap.aa.TranscodeSelfCheck
import com.torravel.headswap.autosrv.AutoServer
import com.torravel.headswap.autosrv.AutoServerPolicy
import com.torravel.headswap.autosrv.Trigger

/**
 * Действия, которые дёргают экраны: сканирование/разрешение USB, запуск/стоп
 * моста, диагностические тесты, открытие Настроек Android Auto.
 */
object Actions {
    /** Пакет Android Auto. */
    private const val AA_PACKAGE = "com.google.android.projection.gearhead"

    /** Активность «Настройки» Android Auto. */
    private const val AA_SETTINGS_ACTIVITY =
        "com.google.android.projection.gearhead.companion.settings.DefaultSettingsActivity"

    /**
     * Перечитывает список USB‑аксессуаров; если на первый из них уже есть
     * разрешение — сразу запускает мост, иначе просит разрешение.
     */
    fun scan(ctx: Context, reason: String) {
        val usb = ctx.getSystemService(UsbManager::class.java)!!
        AppLog.i("сканирование ($reason)")
        val list = usb.accessoryList
        // Null and empty lists both count as "no accessory"; the log line tells the two apart.
        if (list.isNullOrEmpty()) {
            AppLog.i("аксессуар не найден (getAccessoryList=${if (list == null) "null" else "[]"})")
            CarLifeState.accessory = "не найден"
            CarLifeState.status = "ждём аксессуар"
            return
        }
        for ((i, a) in list.withIndex()) {
            AppLog.i("аксессуар[$i]: ${MainActivity.describe(a)} hasPermission=${usb.hasPermission(a)}")
            // This match is only logged and does not affect which accessory is used.
            val baidu = a.manufacturer == "Baidu" && a.model == "CarLife"
            AppLog.i("  строки Baidu/CarLife: ${if (baidu) "да" else "НЕТ (другие строки, смотри выше)"}")
        }
        // Only the first accessory is used, even when several are listed.
        val acc = list[0]
        CarLifeState.accessory = MainActivity.describe(acc)
        if (usb.hasPermission(acc)) startBridge(ctx)
        else {
            AppLog.i("прошу разрешение на аксессуар")
            // The system fills extras into this PendingIntent, so it must be mutable. setPackage
            // keeps the broadcast inside this app. Request code 0 with FLAG_UPDATE_CURRENT means
            // repeated scans reuse one PendingIntent.
            usb.requestPermission(
                acc,
                PendingIntent.getBroadcast(
                    ctx,
                    0,
                    Intent(MainActivity.ACTION_PERMISSION).setPackage(ctx.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ),
            )
        }
    }

    /** Запускает foreground‑сервис моста ([BridgeService]). */
    fun startBridge(ctx: Context) {
        AppLog.i("запускаю сервис")
        ctx.startForegroundService(Intent(ctx, BridgeService::class.java))
    }

    /** Просит сервис моста остановиться (действие STOP). */
    fun stopBridge(ctx: Context) {
        AppLog.i("кнопка Стоп")
        // Stop also goes through startForegroundService. The platform still expects the service to
        // call startForeground soon after this start.
        ctx.startForegroundService(Intent(ctx, BridgeService::class.java).setAction("com.example.headswap.STOP"))
    }

    /** Запускает [AaCreds.selfTest] в фоновом потоке «aa-selftest». */
    fun aaSelftest(ctx: Context) {
        // The application context keeps the background thread from holding on to the activity.
        val app = ctx.applicationContext
        Thread({ AaCreds.selfTest(app) }, "aa-selftest").start()
    }

    /** Самопроверка транскодера ([TranscodeSelfCheck]) с параметрами [opts]. */
    fun transcodeTest(ctx: Context, opts: String) {
        TranscodeSelfCheck.run(ctx, opts)
    }

    /** Открывает Настройки Android Auto; при ошибке — запись в Лог и тост. */
    fun openAaSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent()
                    .setComponent(ComponentName(AA_PACKAGE, AA_SETTINGS_ACTIVITY))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            AppLog.i("открыты настройки Android Auto")
        } catch (e: Exception) {
            AppLog.e("не открыть настройки Android Auto", e)
            Toast.makeText(
                ctx,
                AppLocale.wrap(ctx).getString(
                    R.string.act_open_aa_failed,
                    "${e.javaClass.simpleName}: ${e.message}",
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Отмечает запрос сервера ([HeadswapStatus.markServerRequested]) и запускает его через службу
     * спецвозможностей ([AutoServer]); без неё открывает «Настройки» Android Auto.
     */
    fun startServerFromUi(ctx: Context) {
        // The request is marked before opening settings, so it stays marked even if opening fails.
        HeadswapStatus.markServerRequested()
        val skip = AutoServerPolicy.skipReason(Trigger.BUTTON, true, AutoServer.isConnected, false, false,
            AutoServer.lastLocked)
        if (skip == null) AutoServer.start(Trigger.BUTTON) else { AutoServer.log("${Trigger.BUTTON.label}: $skip"); openAaSettings(ctx) }
    }

    /**
     * Диагностическая проверка сервера через [AaServerCheck]: вердикт пробы
     * или причина отказа показываются тостом на главном потоке.
     */
    fun checkServer(ctx: Context) {
        val app = ctx.applicationContext
        // The callback may arrive on any thread, so toasts are posted to the main looper.
        val main = Handler(Looper.getMainLooper())
        val loc = AppLocale.wrap(app)

        // Длинный тост с [s] на главном потоке.
        fun toast(s: String): Boolean = main.post {
            Toast.makeText(app, s, Toast.LENGTH_LONG).show()
        }

        val refusal = AaServerCheck.start(app) { verdict, detail ->
            toast(when (verdict) {
                ProbeResult.ALIVE -> loc.getString(R.string.dev_check_server_alive)
                ProbeResult.REFUSED -> loc.getString(R.string.dev_check_server_refused)
                ProbeResult.HUNG -> loc.getString(R.string.dev_check_server_hung)
                ProbeResult.ERROR -> loc.getString(R.string.dev_check_server_error, detail ?: "?")
            })
        }
        // A non-null result is shown as a refusal message.
        refusal?.let { r ->
            toast(loc.getString(when (r) {
                ManualServerCheck.Refusal.BRIDGE -> R.string.dev_check_server_bridge
                ManualServerCheck.Refusal.USB -> R.string.dev_check_server_usb
                ManualServerCheck.Refusal.RUNNING -> R.string.dev_check_server_running
            }))
        }
    }

    /**
     * Тест микрофона телефона: запускает [PhoneMicCapture] на 2 секунды и пишет
     * в Лог, стартовал ли захват, есть ли разрешение RECORD_AUDIO и сколько байт
     * получено (ожидается около 64000).
     */
    fun micTest(ctx: Context) {
        val app = ctx.applicationContext
        Thread({
            val cap = PhoneMicCapture(app)
            var bytes = 0L
            // The capture callback adds each chunk's size to bytes.
            val ok = cap.start { bytes += it.size }
            // RECORD_AUDIO is only reported here, never requested.
            AppLog.i("mic_test: старт=$ok (RECORD_AUDIO ${if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) "есть" else "НЕТ"})")
            if (ok) {
                Thread.sleep(2_000)
                cap.stop()
                // This short pause lets late callbacks land after stop before bytes is read.
                Thread.sleep(300)
                // 64000 bytes over 2 s is 32000 bytes per second.
                AppLog.i("mic_test: за 2 с получено $bytes Б (ждём около 64000)")
            }
        }, "mic-test").start()
    }
}
