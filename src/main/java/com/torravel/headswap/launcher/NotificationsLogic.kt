package com.torravel.headswap.launcher

import java.time.Instant
import java.time.ZoneId
import kotlin.math.min

/**
 * Pure classification + ordering + timing for the notifications island. A Compose-free object
 * working on [NotifRaw] and [NotifEntry] values.
 */
object NotificationsLogic {

    // Notification.FLAG_ONGOING_EVENT, FLAG_NO_CLEAR and FLAG_GROUP_SUMMARY values.
    const val FLAG_ONGOING = 0x00000002
    const val FLAG_NO_CLEAR = 0x00000020
    const val FLAG_GROUP_SUMMARY = 0x00000200

    // Importance threshold: 3 is NotificationManager.IMPORTANCE_DEFAULT.
    const val IMPORTANCE_DEFAULT = 3

    // MediaStyle template classes, as fully-qualified nested-class names.
    private val MEDIA_TEMPLATES = setOf(
        "android.app.Notification\$MediaStyle",
        "android.app.Notification\$DecoratedMediaCustomViewStyle",
    )

    // android.app.Notification.CATEGORY_CALL.
    const val CATEGORY_CALL = "call"

    // Linear reading time: 4s base plus 1s per 40 chars, capped at 10s.
    private const val BASE_MS = 4000L
    /**
     * Integer division: 39 chars give 4000 ms, 40 give 5000, and from 240 chars on the 10000 ms
     * cap holds.
     */
    private const val CHUNK = 40
    private const val PER_CHUNK_MS = 1000L
    private const val MAX_MS = 10_000L

    // The retention cap on the item list: keep the 50 newest (by postTime).
    const val MAX_ITEMS = 50

    /** Whether a posted/updated notification enters the island at all. */
    fun accept(n: NotifRaw, ownPackage: String): Boolean {
        // this app's own notifications are excluded.
        if (n.pkg == ownPackage) return false
        // Ongoing and non-clearable notifications are not shown.
        if (n.flags and (FLAG_ONGOING or FLAG_NO_CLEAR) != 0) return false
        // FLAG_GROUP_SUMMARY drops the per-app rollup so group members aren't shown twice.
        if (n.flags and FLAG_GROUP_SUMMARY != 0) return false
        // Tested apart from the flag bits, so a notification with neither flag set still drops
        // when clearable is false.
        if (!n.clearable) return false
        // Media notifications are excluded by template.
        if (n.template in MEDIA_TEMPLATES) return false
        // Calls are not shown.
        if (n.category == CATEGORY_CALL) return false
        // Nothing to show.
        if (n.title.isBlank() && n.text.isBlank()) return false
        return true
    }

    /**
     * The `who` + `text` pair the island shows. If the caller supplies a message from MessagingStyle,
     * the composition uses it instead of EXTRA_TEXT.
     */
    fun compose(
        appLabel: String,
        title: String,
        text: String,
        messagingText: String?,
        messagingSender: String?,
        conversationTitle: String?,
    ): Pair<String, String> {
        // A null or blank messagingText falls through to title/text, so an empty message never
        // replaces EXTRA_TEXT.
        if (!messagingText.isNullOrBlank()) {
            // Sender and conversation title are trimmed before the emptiness checks; messagingText
            // is shown as given.
            val sender = messagingSender?.trim().orEmpty()
            val convo = conversationTitle?.trim().orEmpty()
            return if (convo.isNotEmpty()) {
                // group: the conversation names it, the text is prefixed with "<sender>: ".
                convo to if (sender.isNotEmpty()) "$sender: $messagingText" else messagingText
            } else {
                // 1:1: who = the sender, else the notification title, else the app.
                (sender.ifEmpty { title.trim().ifEmpty { appLabel } }) to messagingText
            }
        }
        // Both parts are trimmed, so whitespace-only counts as missing: title "Ann" with text " "
        // gives (appLabel, "Ann").
        val who = title.trim()
        val txt = text.trim()
        // Without a body the app names it and the title becomes the text.
        if (txt.isEmpty()) return appLabel to who
        return who.ifEmpty { appLabel } to txt
    }

    /**
     * Whether a freshly posted item pops its island: only when not initial, the shade is closed,
     * the island is on screen, the importance is at least default, and the text differs from the
     * previous entry's.
     */
    fun shouldHeadsUp(
        prev: NotifEntry?,
        next: NotifEntry,
        initial: Boolean,
        shadeOpen: Boolean,
        onScreen: Boolean = true,
    ): Boolean = when {
        // The checks run in order: initial load or an open shade blocks the pop before importance
        // or text are looked at.
        initial || shadeOpen -> false
        !onScreen -> false
        next.importance < IMPORTANCE_DEFAULT -> false
        // Only text is compared, so an update with a new title but the same text does not pop. A
        // null prev passes this check.
        prev != null && prev.text == next.text -> false
        else -> true
    }

    /** Time-on-screen before a preview dismisses, clamped to [BASE_MS, MAX_MS]. */
    fun showMs(text: String): Long =
        min(MAX_MS, BASE_MS + (text.length / CHUNK) * PER_CHUNK_MS)

    /** Newest first, ties broken by key. */
    fun sorted(items: List<NotifEntry>): List<NotifEntry> =
        items.sortedWith(compareByDescending<NotifEntry> { it.postTime }.thenBy { it.key })

    /** Upsert by key, re-sort, cap to [MAX_ITEMS]. */
    fun upsert(list: List<NotifEntry>, item: NotifEntry): List<NotifEntry> =
        (list.filter { it.key != item.key } + item)
            .sortedWith(compareByDescending<NotifEntry> { it.postTime }.thenBy { it.key })
            .take(MAX_ITEMS)

    /** The clock time of [ms] in [zone], formatted by [ClockFormat]. */
    fun time(ms: Long, zone: ZoneId = ZoneId.systemDefault(), twelveHour: Boolean = false): String =
        ClockFormat.format(Instant.ofEpochMilli(ms).atZone(zone), twelveHour)
}
