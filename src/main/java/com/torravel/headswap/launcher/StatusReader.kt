package com.torravel.headswap.launcher

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.torravel.headswap.AppLocale
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

// Builds the status-bar snapshot: time, date, cellular network and signal,
// Bluetooth / Wi-Fi state, music volume and battery.
object StatusReader {
    /**
     * Locale.ROOT keeps the digits and dot separator the same whatever the device locale is.
     */
    private val dateDm = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT)
    private val dateMd = DateTimeFormatter.ofPattern("MM.dd", Locale.ROOT)

    // "11.07" (DD.MM) or "07.11" (MM.DD) -- the user's date-format pick
    fun formatDate(now: LocalDateTime, mdy: Boolean): String = now.format(if (mdy) dateMd else dateDm)

    /**
     * Every field comes from the single `now`, so time, AM/PM and date always agree, even around
     * midnight.
     */
    fun read(ctx: Context, twelveHour: Boolean = false, dateMdy: Boolean = false,
             now: LocalDateTime = LocalDateTime.now()): StatusInfo {
        // Battery is read once, so percent and charging describe the same reading.
        val b = BatteryLogic.read(ctx)
        val time = ClockFormat.format(now, twelveHour)
        // Taken from the 24-hour hour: 12:00 through 23:59 count as PM.
        val isPm = now.hour >= 12
        val dow = now.dayOfWeek
        // weekday follows the app language, not the device locale
        val day = weekday(dow, appLocale(ctx)) + " " + formatDate(now, dateMdy)
        val net = network(ctx)
        val signal = signal(ctx)
        // Any failure while reading these counts as off.
        val bt = runCatching { ctx.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true }.getOrDefault(false)
        val wifi = runCatching { ctx.getSystemService(WifiManager::class.java)?.isWifiEnabled == true }.getOrDefault(false)
        // STREAM_MUSIC volume
        val vol = runCatching { ctx.getSystemService(AudioManager::class.java)?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0 }.getOrDefault(0)
        return StatusInfo(time, day, net, isPm, signal, bt, wifi, vol, b.percent, b.charging)
    }

    // locale of the language chosen in the app (AppLocale.wrap), not the device's
    private fun appLocale(ctx: Context): Locale =
        AppLocale.wrap(ctx).resources.configuration.locales[0]

    // "Wed", "Ср", "水" -- short weekday name for dow in this locale, first
    // letter capitalized
    private fun weekday(dow: DayOfWeek, locale: Locale): String =
        dow.getDisplayName(TextStyle.SHORT, locale).replaceFirstChar { it.uppercase() }

    /**
     * Top of the range that signal() clamps to; VIco.signal draws this many bars.
     */
    private const val SIGNAL_MAX = 4

    private fun network(ctx: Context): String = NetLabel.cellular(cellularType(ctx))

    // signal level 0..4, or -1 when unknown
    private fun signal(ctx: Context): Int =
        runCatching { ctx.getSystemService(TelephonyManager::class.java)?.signalStrength?.level }
            .getOrNull()
            ?.coerceIn(0, SIGNAL_MAX) ?: -1

    @SuppressLint("MissingPermission")  // checked via checkSelfPermission first
    private fun cellularType(ctx: Context): Int? {
        // Without READ_PHONE_STATE, the network type is passed on as null instead of read.
        if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return null
        // A thrown error or a missing service also yields null.
        return runCatching { ctx.getSystemService(TelephonyManager::class.java)?.dataNetworkType }.getOrNull()
    }
}
