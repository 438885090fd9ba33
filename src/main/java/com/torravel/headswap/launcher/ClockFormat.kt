package com.torravel.headswap.launcher

import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import java.util.Locale

/**
 * Clock text in 24-h ("HH:mm") or 12-h ("h:mm") form. The 12-h form uses no
 * leading zero ("7:05").
 */
object ClockFormat {
    /**
     * Locale.ROOT keeps the output the same whatever the device locale is.
     */
    private val h24 = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    /**
     * h is the clock hour 1..12: 00:05 prints as 12:05 and 13:05 as 1:05.
     */
    private val h12 = DateTimeFormatter.ofPattern("h:mm", Locale.ROOT)

    fun format(t: TemporalAccessor, twelveHour: Boolean): String = (if (twelveHour) h12 else h24).format(t)

    /** Raw hour/minute. */
    fun format(hour: Int, minute: Int, twelveHour: Boolean): String = if (twelveHour) String.format(Locale.ROOT, "%d:%02d", (hour + 11) % 12 + 1, minute) else String.format(Locale.ROOT, "%02d:%02d", hour, minute)
}
