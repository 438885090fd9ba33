/*
 * Maps CallLog.Calls type codes onto four call kinds, with OTHER as the catch-all.
 */
package com.torravel.headswap.launcher

import android.provider.CallLog

enum class CallType {
    INCOMING, OUTGOING, MISSED, OTHER;

    companion object {
        fun fromLog(type: Int): CallType = when (type) {
            // Rejected calls are grouped with incoming rather than given their own kind.
            CallLog.Calls.INCOMING_TYPE, CallLog.Calls.REJECTED_TYPE -> INCOMING
            CallLog.Calls.OUTGOING_TYPE -> OUTGOING
            CallLog.Calls.MISSED_TYPE -> MISSED
            else -> OTHER // голосовая почта и прочие типы
        }
    }
}
