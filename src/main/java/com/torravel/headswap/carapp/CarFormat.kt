package com.torravel.headswap.carapp

import com.torravel.headswap.launcher.ClockFormat
import kotlin.math.abs
import kotlin.math.roundToInt

object CarFormat {

    /** A distance with its unit suffix; [unit] picks the unit and whether one decimal is shown. */
    fun distance(value: Double, unit: Int, u: CarUnits): String {
        // The kilometre, mile, foot and yard codes pick their unit; any other code gives whole metres.
        val (number, suffix) = when (unit) {
            CarTrip.UNIT_KILOMETERS -> whole(value) to u.km
            CarTrip.UNIT_KILOMETERS_P1 -> oneDecimal(value) to u.km
            CarTrip.UNIT_MILES -> whole(value) to u.mi
            CarTrip.UNIT_MILES_P1 -> oneDecimal(value) to u.mi
            CarTrip.UNIT_FEET -> whole(value) to u.ft
            CarTrip.UNIT_YARDS -> whole(value) to u.yd
            else -> whole(value) to u.m
        }
        return "$number $suffix"
    }

    private fun whole(v: Double) = v.roundToInt().toString()
    private fun oneDecimal(v: Double): String {
        // Rounded through integer tenths; a zero tenth is dropped, a comma separates the decimal.
        val tenths = (v * 10.0).roundToInt()
        // 12.34 gives 123 tenths, shown as "12,3"; 7.96 gives 80 tenths, shown as "8".
        val whole = tenths / 10
        val frac = tenths % 10
        return if (frac == 0) "$whole" else "$whole,${abs(frac)}"
    }

    /** Remaining route time in hours and minutes; empty for a negative time. */
    fun duration(seconds: Long, u: CarUnits): String {
        if (seconds < 0) return ""
        // Rounded up to whole minutes, at least one.
        val m = ((seconds + 59) / 60).coerceAtLeast(1)
        return when {
            m < 60 -> "$m ${u.min}"
            // Whole hours leave out the minutes: 120 min shows as "2 h".
            m % 60 == 0L -> "${m / 60} ${u.h}"
            else -> "${m / 60} ${u.h} ${m % 60} ${u.min}"
        }
    }

    /** The time of day at [epochMillis] in the zone [zoneOffsetSeconds] from UTC. */
    fun clock(epochMillis: Long, zoneOffsetSeconds: Int, twelveHour: Boolean = false): String {
        // floorMod keeps the result in 0..86399 even when the offset goes below zero.
        val secondsInDay = Math.floorMod(epochMillis / 1000 + zoneOffsetSeconds, 86400L)
        return ClockFormat.format((secondsInDay / 3600).toInt(), (secondsInDay % 3600 / 60).toInt(), twelveHour)
    }

}
