/*
 * Checks StatusReader.read against a sticky battery broadcast and a fixed time, with the 12-hour
 * clock and month-first date turned on, then checks formatDate with the date setting off.
 */
package com.torravel.headswap.launcher

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDateTime

/** L3: the status bar's snapshot of clock, date and battery. */
@RunWith(RobolectricTestRunner::class)
class StatusReaderTest {
    @Test fun snapshotFollowsTheClockAndDateSettingsAndTheBattery() {
        val ctx = RuntimeEnvironment.getApplication()
        // Level 50 on a scale of 200 works out to 25 percent, the value the snapshot must report;
        // the charging status must set the charging flag.
        @Suppress("DEPRECATION")
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // 13:05 in 12-hour form reads 1:05 with the pm flag set, and with dateMdy the date text
        // ends in month then day.
        val st = StatusReader.read(ctx, twelveHour = true, dateMdy = true, now = LocalDateTime.of(2026, 12, 16, 13, 5))
        assertEquals("1:05", st.time)
        assertTrue(st.pm)
        assertTrue(st.date, st.date.endsWith(" 12.16"))
        assertEquals(25 to true, st.battery to st.charging)
        // With the month-first setting off, the same day is formatted day first.
        assertEquals("16.12", StatusReader.formatDate(LocalDateTime.of(2026, 12, 16, 0, 0), false))
    }
}
