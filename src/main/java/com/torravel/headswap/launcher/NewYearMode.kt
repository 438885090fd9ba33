package com.torravel.headswap.launcher

import android.annotation.SuppressLint
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Сезонный режим «Новый год»:
 *  - 31 дек с 23:00 до полуночи: обратный отсчёт ММ:СС
 *  - 1–5 января: поздравление
 *  - иначе [None] — обычная панель
 */
sealed interface NewYearMode {
    /** Обычный режим без оверлея. */
    data object None : NewYearMode

    /** Последний час: [remainingSec] до полуночи. */
    data class Countdown(val remainingSec: Long) : NewYearMode {
        /**
         * For example, 3600 gives "60:00" and 61 gives "01:01".
         */
        val text: String
            @SuppressLint("DefaultLocale")
            get() = String.format("%02d:%02d", remainingSec / 60, remainingSec % 60)

        /** 0 за час до полуночи, растёт к 1 у полуночи */
        val progress: Float
            get() = (1f - remainingSec / 3600f).coerceIn(0f, 1f)
    }

    /** 1–5 января. */
    data class Greeting(val year: Int) : NewYearMode

    companion object {
        const val COUNTDOWN_FROM_HOUR = 23
        const val GREETING_LAST_DAY = 5

        /**
         * @param t локальное время
         */
        fun at(t: LocalDateTime): NewYearMode = when {
            t.monthValue == 12 && t.dayOfMonth == 31 && t.hour >= COUNTDOWN_FROM_HOUR -> {
                val tomorrowMidnight = t.toLocalDate().plusDays(1L).atStartOfDay()
                // Truncating to whole seconds makes 23:59:59.5 give 1, not 0. 23:00:00 gives 3600.
                val rem = Duration.between(t.withNano(0), tomorrowMidnight).seconds
                Countdown(rem)
            }

            // The year comes from t, so it is the year that has just begun.
            t.monthValue == 1 && t.dayOfMonth in 1..GREETING_LAST_DAY -> Greeting(t.year)

            else -> None
        }

        /**
         * ms до следующего тика: в обратном отсчёте — до следующей секунды,
         * иначе — до следующей минуты.
         */
        fun nextTickMs(t: LocalDateTime): Long {
            val sub = t.nano / 1_000_000L
            // Outside the countdown, 12:00:45.300 gives (60-45)*1000-300 = 14700 ms. Inside it,
            // the same fraction gives 700 ms.
            return if (at(t) is Countdown) 1_000L - sub else (60L - t.second) * 1_000L - sub
        }

        /** Время ЧЧ:ММ:СС; в 12-часовом формате час без ведущего нуля */
        fun timeWithSeconds(t: LocalTime, twelveHour: Boolean): String {
            // Hours 0 and 12 both show as 12. For example, 13:05:09 in 12-hour mode gives
            // "1:05:09".
            val h = if (twelveHour) (t.hour % 12).let { if (it == 0) 12 else it } else t.hour
            return if (twelveHour) "%d:%02d:%02d".format(h, t.minute, t.second)
            else "%02d:%02d:%02d".format(h, t.minute, t.second)
        }
    }
}
