/*
 * Immutable status-bar snapshot whose defaults, such as -1 for signal and battery, apply to any
 * field not supplied.
 */
package com.torravel.headswap.launcher

data class StatusInfo(
    val time: String = "--:--",
    val date: String = "",
    val net: String = "нет",
    val pm: Boolean = false,
    val signal: Int = -1,
    val bluetooth: Boolean = false,
    val wifi: Boolean = false,
    val volume: Int = 0,
    val battery: Int = -1,
    val charging: Boolean = false
)
