/*
 * Formats diagnostic events as single lines and passes them to a replaceable sink. begin resets
 * the time origin, and each ev line carries its time relative to the latest begin. Before any
 * begin, t0 is 0, so t= shows the raw clock value.
 */
package com.torravel.headswap.link.diag

import android.os.SystemClock
import com.torravel.headswap.AppLog

/** `WL` line format: `key=value` pairs, values quoted when they hold spaces, quotes or '=', then `t=<ms since begin>`. */
object WLog {

    const val BT = "bt"
    const val TCP = "tcp"
    const val VIDEO = "video"
    const val TRIGGER = "trigger"
    const val HS = "hs"
    const val LINK = "link"

    @Volatile var clock: () -> Long = { SystemClock.elapsedRealtime() }

    @Volatile var sink: (String) -> Unit = { AppLog.i(it, false) }

    @Volatile private var t0: Long = 0L

    /** Anchor `t=` to the transport mode + key observables, then emit `begin`. */
    fun begin(kind: String, vararg kv: Pair<String, Any?>) {
        // t0 is set before ev runs, so the begin line reads t=0 or close to it.
        t0 = clock()
        ev(LINK, "begin", "transport" to kind, *kv)
    }

    fun ev(phase: String, event: String, vararg kv: Pair<String, Any?>) =
        sink(format(phase, event, clock() - t0, kv.asList()))

    fun format(phase: String, event: String, tMs: Long, kv: List<Pair<String, Any?>>): String =
        buildString {
            append("WL ").append(phase).append(' ').append(event)
            // Pairs are written in the caller's order, and duplicate keys appear twice.
            for ((k, v) in kv) append(' ').append(k).append('=').append(value(v))
            append(" t=").append(tMs)
        }

    private const val MAX_VALUE = 120

    private fun value(v: Any?): String {
        // A null value becomes "-". A 130-char value is cut to 120 chars plus an ellipsis.
        var s = (v ?: "-").toString().replace('\n', ' ')
        // Cap long free-text fields.
        if (s.length > MAX_VALUE) s = s.take(MAX_VALUE) + "\u2026"
        // "a b" is written in quotes, inner double quotes become apostrophes, and an empty string
        // becomes "".
        return if (s.isNotEmpty() && s.none { it == ' ' || it == '"' || it == '=' }) s
        else "\"" + s.replace("\"", "'") + "\""
    }

    /** aa:bb:cc:dd:ee:ff → aa:bb:cc:xx:xx:xx. */
    fun maskMac(mac: String?): String {
        if (mac == null) return "-"
        val p = mac.split(':')
        // Any value without exactly six colon parts, such as a dash-separated MAC, gives "?".
        return if (p.size == 6) p.take(3).joinToString(":") + ":xx:xx:xx" else "?"
    }
}
