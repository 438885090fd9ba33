package com.torravel.headswap

import java.util.HashMap

/**
 * Reassembles the decrypted INNER stream per channel. A header may arrive as its own record with its payload in the NEXT record;
 * such a bare header is held and prepended to the next record so both forward as one message.
 *
 *  - A record that is exactly one header declaring a non-zero length is held.
 *  - On the next record for that channel, the held bytes and the record are concatenated and drained as a chain of complete messages.
 *  - A record holding more than one message, with a valid header at every boundary, is drained the same way.
 *  - Anything else is forwarded unchanged.
 */
internal class InnerAssembler {
    private val pending = HashMap<Int, ByteArray>()

    fun feed(chan: Int, inner: ByteArray, sink: (Int, ByteArray) -> Unit) {
        val hdrLen = hdrLen(chan)

        // A held header: glue it to this record and forward the complete messages.
        pending.remove(chan)?.let { p ->
            drain(chan, p + inner, sink)
            return
        }

        if (inner.size >= hdrLen && headerOk(chan, inner, 0)) {
            val declared = declared(chan, inner, 0)
            // Header-only record declaring a payload: hold it for the next record.
            if (inner.size == hdrLen && declared > 0) {
                pending[chan] = inner
                return
            }
            // Exactly one message (size == hdrLen + declared), a short record or a chain with a
            // bad boundary falls through and is forwarded whole.
            if (inner.size > hdrLen + declared && chainOk(chan, inner)) {
                drain(chan, inner, sink) // more than one message -> forward them one by one
                return
            }
        }
        sink(chan, inner)
    }

    /** Forward a buffer as a chain of complete messages; an incomplete remainder is held as pending. */
    private fun drain(chan: Int, buf: ByteArray, sink: (Int, ByteArray) -> Unit) {
        val hdrLen = hdrLen(chan)
        var off = 0
        while (buf.size - off >= hdrLen) {
            if (!headerOk(chan, buf, off)) {
                sink(chan, buf.copyOfRange(off, buf.size)) // invalid header at position -> forward the remainder, never re-pend
                return
            }
            val end = off + hdrLen + declared(chan, buf, off)
            // Example: on a command-style channel, a held header declaring 5 plus a 9-byte record
            // gives 17 bytes. Bytes 0..13 go out and the 4-byte tail is held.
            if (end > buf.size) break // last message incomplete -> it becomes the new hold
            sink(chan, buf.copyOfRange(off, end))
            off = end
        }
        // This also holds a tail too short for a header; the next record is glued to it without
        // checking that record alone.
        if (off < buf.size) pending[chan] = buf.copyOfRange(off, buf.size)
    }

    /** True iff every message boundary in `buf` that still has room for a header carries a valid header. */
    private fun chainOk(chan: Int, buf: ByteArray): Boolean {
        val hdrLen = hdrLen(chan)
        var off = 0
        while (buf.size - off >= hdrLen) {
            if (!headerOk(chan, buf, off)) return false
            // Jumping past the end stops the loop, so a trailing incomplete message still passes
            // and drain holds it.
            off += hdrLen + declared(chan, buf, off)
        }
        return true
    }

    private fun hdrLen(chan: Int) =
        if (Ch.isCmdStyle(chan)) 8 else 12

    // Declared payload length: u16 on command-style channels, u32 otherwise.
    private fun declared(chan: Int, b: ByteArray, o: Int) =
        if (Ch.isCmdStyle(chan)) Wire.u16(b, o) else Wire.u32(b, o)

    // A header is valid when its declared length is in range and the upper 16 bits of the id word name this channel.
    private fun headerOk(chan: Int, b: ByteArray, o: Int): Boolean {
        val style = Ch.isCmdStyle(chan)
        val declared = declared(chan, b, o)
        // The id word sits at offset 4 on command-style channels, else 8. The size checks before
        // each call leave at least hdrLen (8 or 12) bytes, so the read stays in bounds. Channel 3
        // needs the word to start 0x0003.
        val hi = Wire.u32(b, o + (if (style) Int.SIZE_BYTES else 2 * Int.SIZE_BYTES))
        return declared in 0..MAX_CMD_DECLARED && (hi ushr 16) == chan
    }

    /** Channels currently held (collecting a split header-only). */
    fun waiting(): Int = pending.size

    companion object {
        // Largest declared length a header may carry.
        const val MAX_CMD_DECLARED = 1_048_576
    }
}
