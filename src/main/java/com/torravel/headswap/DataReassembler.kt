package com.torravel.headswap

/**
 * Сборщик посылок, разбитых на части.
 *
 * Первая часть начинается с 12-байтного заголовка, u32 по смещению 0 — длина
 * тела после заголовка. Если она больше, чем пришло в части, и не превышает
 * maxLen, остальные части дописываются в буфер до полного размера.
 */
class DataReassembler(private val maxLen: Int = 65536) {

    private var buf: ByteArray? = null
    private var have = 0
    var firstFragment = 0
        private set
    var assembled = 0
        private set

    /** Возвращает полную посылку либо null, если посылка ещё
     *  собирается (часть уже проглочена). */
    fun feed(inner: ByteArray): ByteArray? {
        buf?.let { b ->
            val n = minOf(inner.size, b.size - have)
            inner.copyInto(b, have, 0, n)
            have += n
            if (have < b.size) return null
            buf = null
            assembled++
            return b
        }
        if (inner.size >= 12) {
            val total = Wire.u32(inner, 0)
            // For a 100-byte first part declaring 200, the buffer is 212 bytes and 112 more are
            // awaited. A length that already fits, or exceeds maxLen, passes through.
            if (total > inner.size - 12 && total <= maxLen) {
                val b = ByteArray(12 + total)
                inner.copyInto(b, 0, 0, inner.size)
                buf = b
                have = inner.size
                firstFragment = inner.size
                return null
            }
        }
        // Parts shorter than the header come back unchanged.
        return inner
    }
}
