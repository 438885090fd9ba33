/*
 * Builds protobuf wire-format bytes by appending tagged fields to one in-memory buffer. Each field
 * method returns the same writer so that calls can chain, and toByteArray copies whatever has been
 * written so far. A nested message is serialized at the moment msg is called, so later writes to
 * the child are not included.
 */
package com.torravel.headswap.aa

import java.io.ByteArrayOutputStream

/** Minimal protobuf wire-format writer. */
class AapPb {
    private val out = ByteArrayOutputStream()

    private fun raw(value: Long) {
        var v = value
        while (true) {
            // Writes seven bits per byte with the high bit as a continuation flag. For example,
            // 300 becomes 0xAC followed by 0x02.
            if ((v and 0x7F.inv().toLong()) == 0L) { out.write(v.toInt()); return }
            out.write(((v and 0x7F) or 0x80).toInt())
            // The unsigned shift makes negative values end after ten bytes instead of looping
            // forever on sign bits.
            v = v ushr 7
        }
    }

    /**
     * Field 1 with wire type 2 gives the tag byte 0x0A.
     */
    private fun tag(field: Int, wire: Int) = raw(((field shl 3) or wire).toLong())

    /** varint field */
    fun v(field: Int, value: Long): AapPb { tag(field, 0); raw(value); return this }
    fun v(field: Int, value: Int): AapPb = v(field, value.toLong())
    fun bool(field: Int, value: Boolean): AapPb = v(field, if (value) 1L else 0L)

    /** length-delimited field with raw bytes */
    fun bytes(field: Int, b: ByteArray): AapPb {
        tag(field, 2); raw(b.size.toLong()); out.write(b); return this
    }
    /**
     * The length prefix counts UTF-8 bytes, not characters.
     */
    fun str(field: Int, s: String): AapPb = bytes(field, s.toByteArray(Charsets.UTF_8))
    /** embedded message (its current serialized form) */
    fun msg(field: Int, m: AapPb): AapPb = bytes(field, m.toByteArray())

    fun toByteArray(): ByteArray = out.toByteArray()
}
