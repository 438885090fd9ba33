/*
 * Renders byte arrays as text for protocol debug logs. compact joins hex pairs with spaces, and
 * dump lays bytes out in 16-byte rows of offset, hex and printable ASCII. Both stop after max
 * bytes and note how many were left out.
 */
package com.torravel.headswap

/** Hex-дампы для дебага протокола. */
object Hex {

    /** Компактно `"AA BB CC ..."`. */
    fun compact(b: ByteArray, max: Int = 256): String {
        val n = minOf(b.size, max)
        val sb = StringBuilder(n * 3)
        for (i in 0 until n) {
            if (i > 0) sb.append(' ')
            // Masking with 0xFF turns a signed byte such as -1 into 255, so it prints FF rather
            // than a negative value.
            sb.append("%02X".format(b[i].toInt() and 0xFF))
        }
        if (b.size > n) sb.append(" ...(+${b.size - n})")
        return sb.toString()
    }

    /**
     * Классический дамп `смещение | hex (16 на строке) | ASCII`.
     *
     * Печатает только первые [max] байт, дальше одну строчку с остатком.
     */
    fun dump(b: ByteArray, max: Int = 256): String {
        val n = minOf(b.size, max)
        val sb = StringBuilder()
        var i = 0
        while (i < n) {
            val row = minOf(16, n - i)
            sb.append("%04X  ".format(i))
            // Each row always has 16 hex cells, and a short last row gets three spaces per missing
            // byte so the ASCII column lines up.
            for (j in 0 until 16) {
                if (j < row) sb.append("%02X ".format(b[i + j].toInt() and 0xFF))
                else sb.append("   ")
                if (j == 7) sb.append(' ')
            }
            sb.append(" |")
            for (j in 0 until row) {
                val c = b[i + j].toInt() and 0xFF
                // Only printable ASCII 0x20..0x7E is shown as itself, and every other byte becomes
                // '.'.
                sb.append(if (c in 0x20..0x7E) c.toChar() else '.')
            }
            sb.append('|')
            i += row
            if (i < n) sb.append('\n')
        }
        if (b.size > n) sb.append("\n... еще ${b.size - n} байт")
        return sb.toString()
    }
}
