/*
 * Microphone modes, each with a stored key and a display label.
 */
package com.torravel.headswap.aa

enum class MicMode(val key: String, val label: String) {
    CAR("car", "машина"),
    PHONE("phone", "телефон"),
    AUTO("auto", "авто");

    companion object {
        /**
         * Null or unknown keys yield AUTO.
         */
        fun parse(key: String?): MicMode = values().firstOrNull { it.key == key } ?: AUTO
    }
}
