/*
 * Feeds hand-built records, screen sizes and epoch times straight into the logic objects and
 * compares exact results; TelephonyManager's call-state constants are the only Android values
 * used.
 */
package com.torravel.headswap.launcher

import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneOffset

/** Rules under the overlays: notifications, the player plate, the phone card and embedded windows. */
class OverlayRulesTest {
    /**
     * The defaults pass accept for own package me, so each rejected case below changes one field
     * to show that field alone is enough to refuse.
     */
    private fun raw(pkg: String = "app", flags: Int = 0, clearable: Boolean = true, template: String? = null,
                    category: String? = null, title: String = "Ann", text: String = "hi") =
        NotifRaw(pkg, flags, clearable, template, category, title, text)

    @Test fun notificationFilterAndWhoAndText() {
        assertTrue(NotificationsLogic.accept(raw(), "me"))
        listOf(raw(pkg = "me"), raw(flags = NotificationsLogic.FLAG_ONGOING), raw(flags = NotificationsLogic.FLAG_GROUP_SUMMARY),
            raw(clearable = false), raw(template = "android.app.Notification\$MediaStyle"), raw(category = "call"),
            raw(title = " ", text = ""))
            .forEach { assertFalse(it.toString(), NotificationsLogic.accept(it, "me")) }
        // With a conversation name, that name becomes the title and the trimmed sender prefixes
        // the text; without one, the sender is the title.
        assertEquals("Chat" to "Bob: yo", NotificationsLogic.compose("App", "T", "x", "yo", " Bob ", "Chat"))
        assertEquals("Bob" to "yo", NotificationsLogic.compose("App", "T", "x", "yo", "Bob", null))
        assertEquals("App" to "Ann", NotificationsLogic.compose("App", "Ann", " ", null, null, null))
    }

    @Test fun headsUpOrderAndReadingTime() {
        val e = NotifEntry("k", "p", "w", "text", 10, 3)
        // Heads-up needs no current entry, both flags false, onScreen true and importance 3;
        // importance 2, or a current entry from another sender, stops it.
        assertTrue(NotificationsLogic.shouldHeadsUp(null, e, false, false))
        assertFalse(NotificationsLogic.shouldHeadsUp(null, e, true, false))
        assertFalse(NotificationsLogic.shouldHeadsUp(null, e, false, true))
        assertFalse(NotificationsLogic.shouldHeadsUp(null, e, false, false, onScreen = false))
        assertFalse(NotificationsLogic.shouldHeadsUp(null, e.copy(importance = 2), false, false))
        assertFalse(NotificationsLogic.shouldHeadsUp(e.copy(who = "x"), e, false, false))
        // Reading time grows with length: 39 characters give 4000 ms, 40 give 5000 and 400 give
        // 10000.
        assertEquals(listOf(4000L, 5000L, 10_000L), listOf(39, 40, 400).map { NotificationsLogic.showMs("a".repeat(it)) })
        val list = (1..60).fold(emptyList<NotifEntry>()) { l, i -> NotificationsLogic.upsert(l, e.copy(key = "k$i", postTime = i.toLong())) }
        assertEquals(50, list.size)
        assertEquals("k60", list.first().key)
        // k5 was already dropped; upserted again with postTime 99, it goes in front of k60.
        assertEquals(listOf("k5", "k60"), NotificationsLogic.upsert(list, e.copy(key = "k5", postTime = 99)).take(2).map { it.key })
    }

    @Test fun notificationLineAvoidsBusyStatusItemsAndTheTongueFits() {
        // Busy 100..200 with more room past it: the line steps right of it.
        assertEquals(230f, NotifGeom.lineAvoiding(150f, 20f, 10f, listOf(100f..200f), 0f, 1000f))
        // With the area ending at 250 there is no room on the right, so the line moves 30 below
        // the busy start, 100 to 70, just as it moved 30 past 200 to 230 above.
        assertEquals(70f, NotifGeom.lineAvoiding(150f, 20f, 10f, listOf(100f..200f), 0f, 250f))
        assertEquals(150f, NotifGeom.lineAvoiding(150f, 20f, 10f, listOf(300f..400f), 0f, 1000f))
        assertEquals(40 to 40, NotifGeom.tongueWidth(96, 100, 20, 10))
        assertEquals(160f, NotifGeom.fixedLineX(0f, 1000f, 20f, 130f, false))
    }

    @Test fun playerPlateShowsOnlyOverAReadyNavigatorAndKeepsItsPlace() {
        assertEquals(NavPlayerPlate.Look.FULL, NavPlayerPlate.look(true, true, false, true, true, false, false))
        assertEquals(NavPlayerPlate.Look.HIDDEN, NavPlayerPlate.look(true, true, false, true, true, true, false))
        // With no saved position, the plate sits 19 px above the bottom of a 1080 px screen: 1080
        // - 101 - 19 = 960.
        assertEquals(907 to 1080 - 101 - 19, NavPlayerPlate.origin(null, 1920, 1080, 476, 101, 1f))
        val p = NavPlayerPlate.pos(722f, 489.5f, 1920, 1080, 476, 101)
        // Saving and restoring keeps the top-left point; origin returns 489 for 489.5, dropping
        // the fraction.
        assertEquals(722 to 489, NavPlayerPlate.origin(NavPlayerPlate.Pos.restore(p.save()), 1920, 1080, 476, 101, 1f))
        assertNull(NavPlayerPlate.Pos.restore("0.5"))
        assertEquals(12 to 500 - 12 - 101, NavPlayerPlate.carOrigin(500, 1080, 101, 12))
    }

    @Test fun phoneCardFollowsTheCallAndTheMissedWatermark() {
        val missed = CallRecord("1", null, CallType.MISSED, 2000)
        fun model(state: Int, ringed: Boolean = false, sec: Int = 0, permitted: Boolean = true) =
            PhoneLogic.model(permitted, state, "Ann", ringed, sec, listOf(missed), 1000)
        // Off-hook without a ring: at 4 s the card is Outgoing, and at 12 s InCall shows 7, which
        // is 5 s less; after a ring the full 12 counts.
        assertEquals(PhoneCardModel.Outgoing("Ann"), model(TelephonyManager.CALL_STATE_OFFHOOK, sec = 4))
        assertEquals(PhoneCardModel.InCall("Ann", 7), model(TelephonyManager.CALL_STATE_OFFHOOK, sec = 12))
        assertEquals(PhoneCardModel.InCall("Ann", 12), model(TelephonyManager.CALL_STATE_OFFHOOK, true, 12))
        // The missed call at 2000 is newer than the watermark 1000, so it counts as one missed; at
        // watermark 2000 it is only the last call.
        assertEquals(PhoneCardModel.Missed(1, missed), model(TelephonyManager.CALL_STATE_IDLE))
        assertEquals(PhoneCardModel.NoAccess, model(TelephonyManager.CALL_STATE_IDLE, permitted = false))
        assertEquals(PhoneCardModel.LastCall(missed),
            PhoneLogic.model(true, TelephonyManager.CALL_STATE_IDLE, "", false, 0, listOf(missed), 2000))
        val now = LocalDateTime.of(2026, 3, 2, 0, 10).toInstant(ZoneOffset.UTC).toEpochMilli()
        val h = 3_600_000L
        // Now is 00:10 on 2 March: 5 min back is the same day and shows its time, 1 h back falls
        // on 1 March and reads вчера, and 48 h back shows the date.
        assertEquals(listOf("00:05", "вчера", "28.02"),
            listOf(now - 300_000, now - h, now - 48 * h).map { PhoneLogic.whenLabel(now, it, ZoneOffset.UTC) })
        assertEquals("02:05", PhoneLogic.timer(125))
    }

    @Test fun embeddedWindowsGetTheirDensityByKindOfApp() {
        assertEquals(EmbedRenderPolicy.Geometry(1920, 1080, 120), EmbedRenderPolicy.geometry("com.waze", 1920, 1080, 160))
        // yandexnavi is scaled up in size and density together, so 1920 / 160 and 3035 / 253 are
        // both near 12; waze keeps its size at 120 dpi, or 96 with step 0.
        assertEquals(EmbedRenderPolicy.Geometry(3035, 1707, 253), EmbedRenderPolicy.geometry("ru.yandex.yandexnavi", 1920, 1080, 160))
        assertEquals(96, EmbedRenderPolicy.geometry("com.waze", 1920, 1080, 160, step = 0).density)
        assertEquals(EmbedRenderPolicy.Geometry(1920, 1080, 283), EmbedRenderPolicy.geometry("com.app", 1920, 1080, 320))
        assertEquals(EmbedRenderPolicy.Geometry(1920, 1080, 320), EmbedRenderPolicy.geometry("com.app", 1920, 1080, 320, wide = false))
    }
}
