/*
 * Appends protobuf tags and values to one growing buffer; the field methods return the writer so
 * calls chain, and the bytes come out in call order.
 */
package com.torravel.headswap

import java.io.ByteArrayOutputStream

/** Минимальный сборщик protobuf: varint и length-delimited поля. */
class PbWriter {
    private val out = ByteArrayOutputStream()

    private fun rawVarint(value: Long) {
        var v = value
        // Writes 7 bits per byte with the continuation bit set, low group first, so 300 becomes
        // 0xAC 0x02; a negative int32 is sign-extended to Long and takes ten bytes.
        while ((v and 0x7fL.inv()) != 0L) {
            out.write(((v and 0x7fL) or 0x80L).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    private fun tag(field: Int, wire: Int) {
        rawVarint(((field shl 3) or wire).toLong())
    }

    /** int32 и enum: varint. */
    fun int32(field: Int, v: Int): PbWriter {
        tag(field, 0)
        rawVarint(v.toLong())
        return this
    }

    /** bool: varint 0/1. */
    fun bool(field: Int, v: Boolean): PbWriter = int32(field, if (v) 1 else 0)

    /** bytes: length-delimited. */
    fun bytes(field: Int, b: ByteArray): PbWriter {
        tag(field, 2)
        rawVarint(b.size.toLong())
        out.write(b)
        return this
    }

    /** string UTF-8: length-delimited. */
    fun string(field: Int, s: String): PbWriter = bytes(field, s.toByteArray(Charsets.UTF_8))

    fun toByteArray(): ByteArray = out.toByteArray()
}
