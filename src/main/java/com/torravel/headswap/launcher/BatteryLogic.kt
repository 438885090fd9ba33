package com.torravel.headswap.launcher

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.roundToInt

/**
 * Состояние батареи.
 */
object BatteryLogic {

    /** Целый процент, -1 если данных нет. */
    fun percent(level: Int, scale: Int): Int {
        // -1 is the getIntExtra default for a missing extra. Scale 0 would divide by zero.
        if (level < 0 || scale <= 0) return -1
        // Level 50 of scale 200 gives 25. The clamp keeps a level above scale at 100.
        return (level * 100f / scale).roundToInt().coerceIn(0, 100)
    }

    /**
     * Заполнение батареи, 0..1 ступеньками n/8. Любой ненулевой процент даёт хотя бы 1/8.
     */
    fun fill(percent: Int): Float {
        // Zero and the unknown -1 both show an empty battery.
        if (percent <= 0) return 0f
        // 30% → 2.4 → 2 → 0.25. 5% → 0.4 → 0, raised to 1/8.
        return (percent.coerceAtMost(100) * 8 / 100f).roundToInt().coerceAtLeast(1) / 8f
    }

    /** BATTERY_CHANGED-интент → процент и зарядка; null → UNKNOWN. */
    fun parse(i: Intent?): BatteryInfo {
        if (i == null) return BatteryInfo.UNKNOWN
        return BatteryInfo(
            percent = percent(
                i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                i.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
            ),
            charging = charging(
                i.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
            ),
        )
    }

    /** Заряжается, либо полностью заряжена и подключена к питанию. */
    fun charging(status: Int, plugged: Int): Boolean =
        status == BatteryManager.BATTERY_STATUS_CHARGING ||
            (status == BatteryManager.BATTERY_STATUS_FULL && plugged != 0)

    /**
     * Разовое чтение последнего BATTERY_CHANGED без регистрации приёмника;
     * при ошибке — UNKNOWN.
     */
    fun read(ctx: Context): BatteryInfo =
        runCatching { parse(ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))) }
            .getOrDefault(BatteryInfo.UNKNOWN)
}
