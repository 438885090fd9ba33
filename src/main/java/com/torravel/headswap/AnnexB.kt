package com.torravel.headswap

import java.io.ByteArrayOutputStream

object AnnexB {

    private val SC4 = byteArrayOf(0, 0, 0, 1)

    /** (start offset, start-code length) for each NAL start code (3- or 4-byte). */
    private fun startCodes(d: ByteArray): List<IntArray> {
        val out = ArrayList<IntArray>()
        var i = 0
        while (i + 2 < d.size) {
            if (d[i].toInt() == 0 && d[i + 1].toInt() == 0 && d[i + 2].toInt() == 1) {
                // A zero just before 00 00 01 is folded in as a 4-byte start code only if that
                // zero lies past the end of the previous start code, so no byte is claimed twice.
                val s = if (i > 0 && d[i - 1].toInt() == 0 && (out.isEmpty() || out.last()[0] + out.last()[1] <= i - 1)) i - 1 else i
                out.add(intArrayOf(s, i + 3 - s))
                // Matches never overlap: scanning resumes after the 01 byte.
                i += 3
            } else i++
        }
        return out
    }

    /** Rewrite 3-byte (00 00 01) start codes to 4-byte (00 00 00 01). */
    fun normalize(d: ByteArray): ByteArray {
        val sc = startCodes(d)
        // Returns the same array, not a copy, when there are no start codes or all are already
        // 4-byte.
        if (sc.isEmpty() || sc.all { it[1] == 4 }) return d
        // Each 3-byte code grows by one byte, so d.size + sc.size is the upper bound.
        val out = ByteArrayOutputStream(d.size + sc.size)
        // Bytes before the first start code are kept as they are.
        if (sc[0][0] > 0) out.write(d, 0, sc[0][0])
        for ((k, c) in sc.withIndex()) {
            out.write(SC4)
            val payloadStart = c[0] + c[1]
            out.write(d, payloadStart, (if (k + 1 < sc.size) sc[k + 1][0] else d.size) - payloadStart)
        }
        return out.toByteArray()
    }

    /** nal_unit_type of each NAL unit (low 5 bits of the byte after the start code). */
    fun nalTypes(d: ByteArray): List<Int> {
        val out = ArrayList<Int>()
        for (c in startCodes(d)) {
            val p = c[0] + c[1]
            if (p < d.size) out.add(d[p].toInt() and 0x1F)
        }
        return out
    }

    fun startsWithSps(d: ByteArray): Boolean = nalTypes(d).firstOrNull() == 7

    /** Minimum level_idc (e.g. 31 = L3.1) that allows a WxH stream (H.264 MaxFS). */
    fun levelFor(w: Int, h: Int): Int {
        // Frame size in 16x16 macroblocks, e.g. 1920x1080 -> 120*68 = 8160 -> level 40; 1280x720
        // -> 3600 -> 31.
        val fs = ((w + 15) / 16) * ((h + 15) / 16)
        return when {
            fs <= 3600 -> 31
            fs <= 8192 -> 40
            fs <= 8704 -> 42
            fs <= 22080 -> 50
            else -> 51
        }
    }

    /**
     * For each SPS with level_idc > 41:
     *  - profile_idc == 66 (Baseline) -> set constraint_set0_flag (bit 7 of the constraint byte)
     *  - level_idc -> [levelFor] WxH.
     * Other SPS are left byte-identical. No size rewrite; the input is copied only when changed.
     */
    fun fixSps(d: ByteArray, w: Int, h: Int): ByteArray {
        var out = d
        // Copy-on-write: the input is copied at most once, on the first changed SPS.
        fun own() { if (out === d) out = d.copyOf() }
        for (c in startCodes(d)) {
            val hdr = c[0] + c[1]
            // Needs profile, constraint and level bytes after the NAL header.
            if (hdr + 3 >= d.size || (d[hdr].toInt() and 0x1F) != 7) continue
            val p = d[hdr + 1].toInt() and 0xFF
            val c2 = d[hdr + 2].toInt() and 0xFF
            val level = d[hdr + 3].toInt() and 0xFF
            if (level <= 41) continue            // keep safe levels byte-identical
            val newC = if (p == 66) (c2 or 0x80).toByte() else c2.toByte()
            val newL = levelFor(w, h).toByte()
            // Leaves the bytes unchanged when both values already match, so no copy is made.
            if (newC == d[hdr + 2] && newL == d[hdr + 3]) continue
            own()
            out[hdr + 2] = newC
            out[hdr + 3] = newL
        }
        return out
    }

    /**
     * Plain concatenation: no start code is inserted between a and b.
     */
    fun glue(a: ByteArray, b: ByteArray): ByteArray {
        val o = ByteArray(a.size + b.size)
        System.arraycopy(a, 0, o, 0, a.size); System.arraycopy(b, 0, o, a.size, b.size)
        return o
    }
}
