package com.torravel.headswap.aa

/** Источник термальной телеметрии. */
interface ThermalSource {
    /** Термальный статус; 0 — норма. */
    fun status(): Int
    /** Thermal headroom; NaN — данных нет. */
    fun headroom(): Float

    /** Телеметрии нет вовсе: статус всегда 0, headroom NaN. */
    object NONE : ThermalSource {
        /**
         * With these values, levelFor always returns NORMAL.
         */
        override fun status(): Int = 0
        override fun headroom(): Float = Float.NaN
    }
}
