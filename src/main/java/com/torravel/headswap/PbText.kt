package com.torravel.headswap

/**
 * Рендер protobuf-тела в однострочный текст по схеме:
 * [name=val] по полям в порядке, вложенные сообщения — рекурсивно.
 */
object PbText {
    /**
     * Рендерит тело в однострочный текст по [schema].
     * Неизвестные номера полей — как f<N>. Не protobuf — короткий хекс.
     */
    fun render(body: ByteArray, schema: Schema?, depth: Int = 0): String {
        if (body.isEmpty()) return "{}"
        val fields = PbReader.parse(body)
            ?: return "<не protobuf: ${Hex.compact(body, 64)}>"
        return fields.withIndex().joinToString(" ", prefix = "{", postfix = "}") { (i, f) ->
            val def = schema?.fields?.get(f.number)
            val name = def?.name ?: "f${f.number}"
            val vs = when (f.wire) {
                // Non-BOOL varints are cut to 32 bits. A 10-byte -1 prints as -1.
                0 -> if (def?.kind == Kind.BOOL) (f.num != 0L).toString() else f.num.toInt().toString()
                // toHexString treats the value as unsigned, so negatives print as 16 hex digits.
                1, 5 -> "0x" + java.lang.Long.toHexString(f.num)
                else -> {
                    // parse gives data only for wire 2, and every other wire type it returns is
                    // handled above.
                    val d = f.data!!
                    when {
                        // Nesting stops at depth 4. Deeper messages are shown as quoted bytes.
                        def?.kind == Kind.MSG && depth < 4 -> render(d, def.sub, depth + 1)
                        def?.kind == Kind.BYTES -> blob(d)
                        else -> quote(d)
                    }
                }
            }
            "$name=$vs"
        }
    }

    /** Байт-поле без интерпретации: длина + сигнатура формата, не UTF-8. */
    fun blob(d: ByteArray): String {
        val kind = when {
            d.isEmpty() -> "пусто"
            // Only the leading bytes of the PNG and JPEG signatures are compared.
            d.size >= 4 && d[0] == 0x89.toByte() && d[1] == 0x50.toByte() && d[2] == 0x4e.toByte() -> "PNG"
            d.size >= 3 && d[0] == 0xff.toByte() && d[1] == 0xd8.toByte() -> "JPEG"
            else -> "bin"
        }
        return "<${d.size} Б $kind>"
    }

    /** bytes → строка в кавычках: печатное ASCII как есть, остальное как \xNN. */
    fun quote(d: ByteArray): String = buildString {
        append('"')
        for (x in d) {
            val u = x.toInt() and 0xff
            // The quote character (34) and backslash (92) are escaped too, so the quoted text
            // stays unambiguous.
            if (u in 32..126 && u != 34 && u != 92) append(u.toChar()) else append("\\x%02x".format(u))
        }
        append('"')
    }
}
