package com.torravel.headswap

/**
 * Big-endian readers and the framing of CarLife messages.
 *
 * Inner command message: `u16 len | u16 0 | u32 type | body`.
 * Outer frame on a stream transport: `u32 chan | u32 len | inner`.
 */
object Wire {
    /** u32 at [off]; a set top bit gives a negative Int. */
    fun u32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xff) shl 24) or ((b[off + 1].toInt() and 0xff) shl 16) or
            ((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff)

    fun u16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xff) shl 8) or (b[off + 1].toInt() and 0xff)

    /** Inner message of a command-style channel: 8-byte header and [body]. */
    fun cmdInner(type: Int, body: ByteArray?): ByteArray {
        val n = body?.size ?: 0
        val out = ByteArray(8 + n)
        put16(out, 0, n)
        put32(out, 4, type)
        body?.copyInto(out, 8)
        return out
    }

    /** Outer frame as one buffer. */
    fun writeWhole(chan: Int, inner: ByteArray): List<ByteArray> =
        listOf(header(chan, inner.size) + inner)

    /** Outer frame as two writes: the header, then the inner message. */
    fun writeSequence(chan: Int, inner: ByteArray): List<ByteArray> =
        listOf(header(chan, inner.size), inner)

    private fun header(chan: Int, len: Int) = ByteArray(8).also { put32(it, 0, chan); put32(it, 4, len) }

    private fun put16(b: ByteArray, off: Int, v: Int) {
        b[off] = (v ushr 8).toByte(); b[off + 1] = v.toByte()
    }

    private fun put32(b: ByteArray, off: Int, v: Int) {
        put16(b, off, v ushr 16); put16(b, off + 2, v)
    }
}
