/*
 * Converts trip distances into whole meters and maps trip maneuver codes to car maneuver codes;
 * both are stateless lookups with no shared state or required call order.
 */
package com.torravel.headswap.carapp

import kotlin.math.roundToInt

object CarTrip {
    // Distance unit codes; anything else is treated as meters.
    const val UNIT_METERS = 1
    const val UNIT_KILOMETERS = 2
    const val UNIT_KILOMETERS_P1 = 3
    const val UNIT_MILES = 4
    const val UNIT_MILES_P1 = 5
    const val UNIT_FEET = 6
    const val UNIT_YARDS = 7

    /**
     * Multiplies value by the unit's factor and rounds to the nearest meter, e.g. 2.5 miles gives
     * 2.5 × 1609.344 = 4023.36, returned as 4023; each _P1 code converts the same as its base
     * unit.
     */
    fun meters(value: Double, unit: Int): Int {
        val meters = when (unit) {
            UNIT_KILOMETERS, UNIT_KILOMETERS_P1 -> value * 1000.0
            UNIT_MILES, UNIT_MILES_P1 -> value * 1609.344
            UNIT_FEET -> value * 0.3048
            UNIT_YARDS -> value * 0.9144
            else -> value
        }
        // NaN makes roundToInt throw, and results beyond the Int range clamp to its bounds.
        return meters.roundToInt()
    }

    // Maps a trip maneuver type code to the car maneuver type; unknown codes map to 1.
    fun turnFor(type: Int): Int {
        // Several input codes share one result, e.g. 13, 15 and 17 all give 18.
        return when (type) {
            1 -> 23
            3 -> 14
            4 -> 16
            5 -> 8
            6 -> 2
            7 -> 7
            8 -> 3
            9 -> 6
            10 -> 4
            11, 12, 19, 20 -> 5
            13, 15, 17 -> 18
            14, 16, 18 -> 19
            21, 23 -> 11
            22, 24 -> 12
            25 -> 20
            26 -> 21
            27 -> 13
            28 -> 15
            32, 33, 34, 35, 43, 45 -> 9
            37, 38, 47, 48, 49, 50 -> 29
            39, 40, 41, 42 -> 24
            44, 46 -> 10
            else -> 1
        }
    }
}
