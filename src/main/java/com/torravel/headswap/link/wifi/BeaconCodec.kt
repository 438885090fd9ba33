package com.torravel.headswap.link.wifi

import kotlin.text.Charsets

/** Обнаружение по UDP: ключевые строки и форма ответа. */
object BeaconCodec {

    /** Текст бикона, рассылаемого на broadcast [BEACON_PORT]. */
    val BEACON: ByteArray = "CarlifeHost".toByteArray(Charsets.US_ASCII)

    /** Проба считается нашей, если в пакете есть "carlifehost". */
    fun isProbe(data: ByteArray, len: Int): Boolean =
        String(data, 0, len, Charsets.ISO_8859_1).contains("carlifehost")

    /** Ответ на пробу; содержит "carlifehost". */
    val READY: ByteArray =
        """{"carlifehost":"carlife","status":"ready"}""".toByteArray(Charsets.US_ASCII)

    /** Порт, на котором слушаем входящие пробы. */
    const val PROBE_PORT = 8999

    /** Порт, на который шлём broadcast-бикон. */
    const val BEACON_PORT = 7999
}
