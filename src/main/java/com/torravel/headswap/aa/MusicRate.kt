/*
 * Lists selectable music sample rates in hertz, each with a title string resource, and maps a
 * stored name back to an entry.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.R

/**
 * Выбор частоты дискретизации музыки.
 *
 * [hz]=null ⇒ AUTO: частота не задаётся явно.
 */
enum class MusicRate(val titleRes: Int, val hz: Int?) {
    AUTO(R.string.mrate_auto, null),
    HZ48(R.string.mrate_48, 48_000),
    HZ44(R.string.mrate_44, 44_100),
    HZ32(R.string.mrate_32, 32_000),
    HZ24(R.string.mrate_24, 24_000),
    HZ22(R.string.mrate_22, 22_050);

    companion object {
        val DEFAULT = AUTO
        /**
         * Names match exactly; null or unknown names yield AUTO.
         */
        fun parse(key: String?): MusicRate = values().find { it.name == key } ?: DEFAULT
    }
}
