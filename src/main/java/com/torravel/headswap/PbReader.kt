/*
 * Splits a protobuf buffer into a flat list of PbField entries in one pass over a shared cursor p;
 * nested messages stay as raw bytes that callers parse again, and int, str and all pick fields by
 * number. Any malformed byte makes parse return null instead of a partial list.
 */
package com.torravel.headswap

/** Минимальный разборщик protobuf: только разбор полей на числа и сырые байты. */
object PbReader {
    /** Разобрать protobuf на поля; null при ошибке формата. */
    fun parse(b: ByteArray): List<PbField>? {
        val out = ArrayList<PbField>()
        var p = 0
        // Reads 7-bit groups from p, low group first, so 0x96 0x01 gives 0x16 or (1 shl 7) = 150;
        // returns null if the input ends or the shift reaches 70.
        fun varint(): Long? {
            var r = 0L; var sh = 0
            while (true) {
                if (p >= b.size || sh >= 70) return null
                val v = b[p++].toLong()
                r = r or ((v and 0x7f) shl sh)
                if ((v and 0x80L) == 0L) return r
                sh += 7
            }
        }
        while (p < b.size) {
            val key = varint() ?: return null
            val wire = (key and 7).toInt()
            val number = (key ushr 3).toInt()
            if (number == 0) return null
            when (wire) {
                0 -> out.add(PbField(number, 0, varint() ?: return null, null))
                1, 5 -> {
                    val sz = if (wire == 1) 8 else 4
                    if (p + sz > b.size) return null
                    var v = 0L
                    // Fixed64 and fixed32 values are read little-endian, and fixed32 is kept
                    // zero-extended in num.
                    for (i in 0 until sz) v = v or ((b[p + i].toLong() and 0xff) shl (8 * i))
                    p += sz
                    out.add(PbField(number, wire, v, null))
                }
                2 -> {
                    val len = varint() ?: return null
                    // A length with its top bit set reads as negative and is rejected, as is any
                    // length running past the end of the buffer.
                    if (len < 0 || p + len > b.size) return null
                    out.add(PbField(number, 2, 0, b.copyOfRange(p, p + len.toInt())))
                    p += len.toInt()
                }
                else -> return null
            }
        }
        return out
    }

    /** Первое varint-поле number как Int. */
    fun int(fields: List<PbField>, number: Int): Int? =
        fields.firstOrNull { it.number == number && it.wire == 0 }?.num?.toInt()

    /** Первое LEN-поле number как строка UTF-8. */
    fun str(fields: List<PbField>, number: Int): String? =
        fields.firstOrNull { it.number == number && it.wire == 2 }?.data?.toString(Charsets.UTF_8)

    /** Все поля с номером number (для повторяющихся полей). */
    fun all(fields: List<PbField>, number: Int): List<PbField> =
        fields.filter { it.number == number }
}
