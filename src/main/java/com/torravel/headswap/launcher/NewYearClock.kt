package com.torravel.headswap.launcher

import java.time.LocalDateTime

/**
 * Часы сезонного режима. shiftMs — отладочный сдвиг текущего времени;
 * при 0 — реальное время.
 */
object NewYearClock {
    /**
     * Volatile, so a shift written on one thread is seen by readers on other threads.
     */
    @Volatile
    var shiftMs: Long = 0L

    fun now(): LocalDateTime = LocalDateTime.now().plusNanos(shiftMs * 1_000_000L)
}
