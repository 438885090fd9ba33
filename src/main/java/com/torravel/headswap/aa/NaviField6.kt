/*
 * One constant per combination of icon and time flags.
 */
package com.torravel.headswap.aa

enum class NaviField6(val icon: Boolean, val time: Boolean) {
    BOTH(true, true),
    ICON(true, false),
    TIME(false, true),
    NONE(false, false);

    companion object {
        /**
         * first cannot throw, since all four combinations exist.
         */
        fun of(icon: Boolean, time: Boolean): NaviField6 =
            values().first { it.icon == icon && it.time == time }
    }
}
