package com.torravel.headswap.link.bt

import com.torravel.headswap.PbWriter
import com.torravel.headswap.Wire

/**
 * BT-channel: маленький отдельный протокол. Фрейм: `[uint16 len][uint16 =0x0000][uint32 type][body]`.
 * Тела — protobuf.
 */
object BtMsg {
    /**
     * A frame with an empty body is exactly HDR bytes long.
     */
    const val HDR = 8                  // len(2)+0x0000(2)+type(4)
    /**
     * A larger len is treated as a lost start and skipped byte by byte, not awaited.
     */
    const val MAX_BODY = 4096          // потолок тела фрейма

    const val HU_WIRELESS_INFO = 1081346
    const val HU_TARGET_INFO = 1081349
    const val HU_IP_REQUEST = 1081350
    const val HU_STATUS = 1081353
    const val MD_WIRELESS_INFO_REQUEST = 1048577
    const val MD_TARGET_INFO_REQUEST = 1048580
    const val MD_WIFI_IP = 1048583
    const val MD_STATUS = 1048584

    /**
     * Labels are for logs only. Unknown types print as 8 hex digits, so 255 becomes 0x000000FF.
     */
    fun name(type: Int): String = when (type) {
        HU_WIRELESS_INFO -> "WIRELESS_INFO"
        HU_TARGET_INFO -> "TARGET_INFO"
        HU_IP_REQUEST -> "IP_REQUEST"
        HU_STATUS -> "HU_STATUS"
        MD_WIRELESS_INFO_REQUEST -> "WIRELESS_INFO_REQUEST"
        MD_TARGET_INFO_REQUEST -> "TARGET_INFO_REQUEST"
        MD_WIFI_IP -> "WIFI_IP"
        MD_STATUS -> "MD_STATUS"
        else -> "0x%08X".format(type)
    }

    /** Имя WirelessType из WirelessInfo. 1/2 — с подписью; остальные сырым числом. */
    fun wirelessTypeName(t: Int?): String = when (t) {
        1 -> "1(wifi)"
        2 -> "2(p2p)"
        // Types 3 and 4 have no label but are listed so they do not fall through to else.
        3 -> "3"
        4 -> "4"
        null -> "-"
        else -> t.toString()
    }

    /** Полный фрейм для отправки (собирает [Wire.cmdInner]). */
    fun frame(type: Int, body: ByteArray? = null): ByteArray = Wire.cmdInner(type, body)

    /** MD_WIFI_IP body: field1 string(ip). */
    fun wifiIp(ip: String): ByteArray = PbWriter().string(1, ip).toByteArray()
}
