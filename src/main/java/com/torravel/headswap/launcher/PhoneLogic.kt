package com.torravel.headswap.launcher

import android.telephony.TelephonyManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** True while a call is ringing, going on or being dialed. */
val PhoneCardModel.ongoing: Boolean
    get() = this is PhoneCardModel.Incoming || this is PhoneCardModel.InCall || this is PhoneCardModel.Outgoing

/** Pure logic for the phone card — testable without an Android runtime. */
object PhoneLogic {
    /** First seconds of OFFHOOK — an ambiguous state (call vs just dismiss the number),
     *  after which the card switches to "In Call" with an honest timer. */
    const val OUTGOING_PHASE_SEC = 5

    /** Picks the card model: ringing → Incoming, offhook → Outgoing/InCall; when idle
     *  NoAccess, then unseen Missed, then LastCall, then Empty.
     *  [missedSeenMs] is the watermark "when the missed were last seen": missed with
     *  [CallRecord.timeMs] ≤ [missedSeenMs] are already seen and do not go to Missed. */
    fun model(
        permitted: Boolean,
        callState: Int,
        callTitle: String,
        ringed: Boolean,
        offhookSec: Int,
        calls: List<CallRecord>,
        missedSeenMs: Long,
    ): PhoneCardModel = when {
        // Call states are checked before permission, so a ringing or active call shows even
        // without access to the call log.
        callState == TelephonyManager.CALL_STATE_RINGING -> PhoneCardModel.Incoming(callTitle)
        callState == TelephonyManager.CALL_STATE_OFFHOOK -> when {
            // A call that never rang and has been offhook under 5 s counts as dialing. After that,
            // the timer leaves out the dial phase, e.g. offhookSec 12 shows 7 s. A call that rang
            // counts all its offhook seconds.
            !ringed && offhookSec < OUTGOING_PHASE_SEC -> PhoneCardModel.Outgoing(callTitle)
            else -> PhoneCardModel.InCall(callTitle, if (ringed) offhookSec else offhookSec - OUTGOING_PHASE_SEC)
        }
        !permitted -> PhoneCardModel.NoAccess
        else -> {
            // The comparison is strictly greater, so a missed call at exactly missedSeenMs counts
            // as seen.
            val unseen = calls.filter { it.type == CallType.MISSED && it.timeMs > missedSeenMs }
            when {
                unseen.isNotEmpty() -> PhoneCardModel.Missed(unseen.size, unseen.first())
                else -> calls.firstOrNull()?.let { PhoneCardModel.LastCall(it) } ?: PhoneCardModel.Empty
            }
        }
    }

    /** "15:24" if the date matches, [yesterday] if yesterday, otherwise "23.07".
     *  [twelveHour] — 12-hour clock, default 24h. */
    fun whenLabel(
        nowMs: Long,
        thenMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        yesterday: String = "вчера",
        twelveHour: Boolean = false,
    ): String {
        // Both instants use the same zone, so days are calendar days: 23:50 then and 00:10 now
        // gives yesterday. Future dates and older days fall to dd.MM.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val then = Instant.ofEpochMilli(thenMs).atZone(zone)
        val day = then.toLocalDate()
        return when (day) {
            today -> ClockFormat.format(then, twelveHour)
            today.minusDays(1) -> yesterday
            else -> then.format(DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT))
        }
    }

    /** The call timer is “mm:ss”. */
    fun timer(sec: Int): String = String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60)
}
