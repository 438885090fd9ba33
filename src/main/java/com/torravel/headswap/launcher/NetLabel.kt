/*
 * Turns a nullable TelephonyManager network type into a header label: cellular tests NR and LTE
 * first, then membership in G3 and G2, and falls back to "4G" for null and every unlisted code.
 */
package com.torravel.headswap.launcher

import android.telephony.TelephonyManager

/**
 * Подпись типа сотовой сети для шапки.
 */
object NetLabel {
    const val NONE = "нет"

    /** Неизвестный тип сети показываем как 4G. */
    fun cellular(type: Int?): String = when (type) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
        in G3 -> "3G"
        in G2 -> "2G"
        else -> "4G"
    }

    /**
     * UMTS, HSPA, EVDO and related codes read as "3G".
     */
    private val G3 = setOf(
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_EHRPD,
    )

    /**
     * Checked after G3, so a code in both sets would read "3G".
     */
    private val G2 = setOf(
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM,
    )
}
