/*
 * Exposes TelephonyManager's idle, ringing and off-hook call states as constants under shorter
 * names.
 */
package com.torravel.headswap.launcher

import android.telephony.TelephonyManager

/** Состояния телефонного вызова, как в TelephonyManager. */
object CallState {
    const val IDLE = TelephonyManager.CALL_STATE_IDLE
    const val RINGING = TelephonyManager.CALL_STATE_RINGING
    const val OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK
}
