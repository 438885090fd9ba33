/*
 * Battery percent and charging flag; a percent of -1 means unknown.
 */
package com.torravel.headswap.launcher

data class BatteryInfo(val percent: Int = -1, val charging: Boolean = false) {
    companion object {
        val UNKNOWN = BatteryInfo()
    }
}
