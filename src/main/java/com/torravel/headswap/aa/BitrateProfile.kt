package com.torravel.headswap.aa

/**
 * Профиль адаптивного битрейта под тип канала к ГУ: задаёт темп маневров [BitratePolicy].
 */
data class BitrateProfile(
    val name: String,
    /** Старт = [startFraction] × потолок, но не ниже нижнего предела [BitratePolicy.floorBps]. */
    val startFraction: Double,
    /**
     * Шаг резки при переполнении очереди: ×[downStep] к текущему битрейту. При 1.0 шаг не применяется,
     * режем только по дренажу.
     */
    val downStep: Double,
    /**
     * Можно ли снижать битрейт, когда дренаж нулевой: [true] — да, [false] — без дренажа не режем.
     */
    val downWithoutDrain: Boolean,
    /** Множитель роста вверх. */
    val upFactor: Double,
    /** Сколько мс очередь должна оставаться спокойной, прежде чем повышать. */
    val upWaitMs: Long,
    /** Минимум между двумя повышениями. */
    val upIntervalMs: Long,
    /** Сколько мс без снижений ждём, прежде чем поднимать битрейт выше старта. */
    val aboveStartAfterMs: Long,
) {
    /**
     * WIFI starts at 75% of the ceiling. A cut from 6,000,000 gives 4,200,000, then 10 s of calm
     * is needed before raises of ×1.2 every 5 s, capped at start for 60 s after the cut.
     */
    companion object {
        /**
         * USB starts at the ceiling, so it only rises after a cut, and then straight back toward
         * the ceiling. Cuts follow only the drain, and with no drain there are none.
         */
        val USB = BitrateProfile(
            name = "usb",
            startFraction = 1.0, // старт на потолке
            downStep = 1.0, // шаг не применяется, резка только по дренажу
            downWithoutDrain = false, // без дренажа не режем
            upFactor = BitratePolicy.UP_FACTOR,
            upWaitMs = BitratePolicy.UP_WAIT_MS,
            upIntervalMs = 10_000L,
            aboveStartAfterMs = 0L,
        )

        // Wi-Fi: старт ниже потолка, резка шагом и без дренажа, выше старта — после минуты без снижений.
        val WIFI = BitrateProfile(
            name = "wifi",
            startFraction = 0.75, // старт на 75% потолка
            downStep = 0.70, // ×0.70 за шаг вниз
            downWithoutDrain = true,
            upFactor = 1.2,
            upWaitMs = BitratePolicy.UP_WAIT_MS,
            upIntervalMs = 5_000L,
            aboveStartAfterMs = 60_000L,
        )
    }
}
