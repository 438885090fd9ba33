/*
 * Throttle steps in ascending severity; a null fpsCap leaves fps uncapped.
 */
package com.torravel.headswap.aa

enum class ThermalLevel(val fpsCap: Int?, val bitrateFraction: Double) {
    NORMAL(null, 1.0),
    WARM(20, 0.75),
    HOT(15, 0.5),
}
