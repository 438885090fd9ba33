package com.torravel.headswap.link.bt

import com.torravel.headswap.PbReader

/**
 * Семантический разбор тел BT-type (protobuf). Без PII (только типы/длины/числа).
 */
object BtSummary {

    /** WIRELESS_INFO: {1 wirelessType enum, 2 wifiFreq int}. */
    fun wirelessInfo(body: ByteArray): List<Pair<String, Any?>> {
        // On parse failure only the size is reported, so raw bytes never reach the log.
        val m = PbReader.parse(body) ?: return listOf("parse" to "fail", "len" to body.size)
        return listOf(
            "wirelessType" to BtMsg.wirelessTypeName(PbReader.int(m, 1)),
            "wifiFreq" to PbReader.int(m, 2),
        )
    }

    /** TARGET_INFO: {1 p2pName, 2 targetInfo, 3 scanRecord(bytes), 4 p2pNetInfo "ssid,pin,freq"}. Длины, не значения. */
    fun targetInfo(body: ByteArray): List<Pair<String, Any?>> {
        val m = PbReader.parse(body) ?: return listOf("parse" to "fail", "len" to body.size)
        val p2pName = PbReader.str(m, 1)
        val targetInfo = PbReader.str(m, 2)
        // Field 3 is bytes, so it is read as raw data rather than as a string. Only the first
        // occurrence counts.
        val scanRecord = PbReader.all(m, 3).firstOrNull()?.data
        val netInfo = PbReader.str(m, 4)
        return listOf(
            "p2pNameLen" to (p2pName?.length ?: -1),
            "p2pNameDirect" to (p2pName?.startsWith("DIRECT-") == true),
            "targetInfoLen" to (targetInfo?.length ?: -1),
            "scanRecordLen" to (scanRecord?.size ?: -1),
        ) + netInfo(netInfo)
    }

    /** field4 p2pNetInfo "ssid,pin,freq": число частей и частота, без pin (PII). */
    fun netInfo(net: String?): List<Pair<String, Any?>> {
        if (net == null) return listOf("p2pNetInfo" to "нет")
        val parts = net.split(',')
        // Only the part count and the third part are read; the pin at index 1 is never touched.
        // For "a,b,2437" this gives 3 parts and 2437; a missing or non-numeric third part gives
        // null.
        val freq = parts.getOrNull(2)?.trim()?.toIntOrNull()
        return listOf("p2pNetInfo" to "есть", "netParts" to parts.size, "netFreq" to freq)
    }

    /** Форма: только field→size (для незнакомых типов, не дамп данных). */
    fun shape(body: ByteArray): String {
        val m = PbReader.parse(body) ?: return "parse-fail/${body.size}"
        // An empty message is reported apart from a parse failure.
        if (m.isEmpty()) return "empty"
        // Length-delimited fields show their size and varints their value, for example
        // "1:len12,2=5".
        return m.joinToString(",") { f -> f.data?.let { "${f.number}:len${it.size}" } ?: "${f.number}=${f.num}" }
    }

    /** HU_STATUS: payload = varint в поле 1. */
    fun status(body: ByteArray): List<Pair<String, Any?>> {
        val m = PbReader.parse(body) ?: return listOf("parse" to "fail", "len" to body.size)
        return listOf("status" to PbReader.int(m, 1))
    }
}
