/*
 * Reads the device's thermal state from PowerManager. Status falls back to 0 and headroom to NaN
 * when the service is missing, the API level is too low, or the call throws.
 */
package com.torravel.headswap

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.torravel.headswap.aa.ThermalSource

class PhoneThermal(ctx: Context) : ThermalSource {
    private val pm = ctx.getSystemService(PowerManager::class.java)

    override fun status(): Int = try { pm?.currentThermalStatus ?: 0 } catch (e: Exception) { 0 }

    override fun headroom(): Float {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Float.NaN
        return try { pm?.getThermalHeadroom(HEADROOM_FORECAST_S) ?: Float.NaN } catch (e: Exception) { Float.NaN }
    }

    private companion object {
        // Горизонт прогноза в секундах
        const val HEADROOM_FORECAST_S = 10
    }
}
