package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB

/**
 * Разбор Annex-B H.264: NAL-единицы, SPS/PPS и границы access unit.
 */
internal object H264Stream {
    /** Access unit: склеенные NAL-единицы и признак IDR. */
    class AccessUnit(val data: ByteArray, val idr: Boolean)

    /** Все NAL-единицы потока. */
    fun nalUnits(stream: ByteArray): List<ByteArray> {
        val b = AnnexB.normalize(stream)

        val starts = ArrayList<Int>()
        var i = 0
        /**
         * Only the 4-byte 00 00 00 01 start code is recognized. Bytes before the first start code
         * are dropped.
         */
        while (i + 3 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 0 && b[i + 3].toInt() == 1) {
                starts.add(i); i += 4
            } else i++
        }
        val out = ArrayList<ByteArray>()
        for ((n, s) in starts.withIndex()) {
            val e = if (n + 1 < starts.size) starts[n + 1] else b.size
            // Each NAL keeps its start code, which is why nalType reads byte 4.
            out.add(b.copyOfRange(s, e))
        }
        return out
    }

    /** Тип NAL (low 5 bit) по первому байту после 4-байтного стартового кода. */
    fun nalType(nal: ByteArray): Int = if (nal.size > 4) nal[4].toInt() and 0x1F else -1

    /** SPS и PPS из потока (любой может быть null). */
    fun spsPps(stream: ByteArray): Pair<ByteArray?, ByteArray?> {
        val u = nalUnits(stream)
        return (u.firstOrNull { nalType(it) == 7 }) to (u.firstOrNull { nalType(it) == 8 })
    }

    /**
     * Разбить Annex-B поток на access units + вернуть CSD (SPS+PPS)
     * отдельно; null, если SPS или PPS нет.
     */
    fun split(stream: ByteArray): Pair<ByteArray?, List<AccessUnit>> {
        val nals = nalUnits(stream)
        val aus = ArrayList<AccessUnit>()
        var cur = ArrayList<ByteArray>(); var haveVcl = false; var idr = false
        fun flush() {
            // A group with no slice, such as trailing SPS/PPS, produces no access unit and is
            // dropped.
            if (cur.isNotEmpty() && haveVcl) {
                var total = 0
                for (nal in cur) total += nal.size
                val au = ByteArray(total)
                var pos = 0
                for (nal in cur) { System.arraycopy(nal, 0, au, pos, nal.size); pos += nal.size }
                aus.add(AccessUnit(au, idr))
            }
            cur = ArrayList(); haveVcl = false; idr = false
        }
        for (n in nals) {
            val t = nalType(n)
            when (t) {
                1, 5 -> {                       // VCL: старший бит первого байта slice header — first_mb_in_slice == 0
                    // first_mb_in_slice is ue(v), and zero is coded as a single 1 bit. A NAL of 5
                    // bytes or fewer is taken as continuing the current unit.
                    val firstMb = if (n.size > 5) (n[5].toInt() and 0x80) != 0 else false
                    // A slice at macroblock 0 after another slice begins a new picture.
                    if (haveVcl && firstMb) flush()
                    cur.add(n); haveVcl = true; if (t == 5) idr = true
                }
                6, 7, 8, 9 -> { if (haveVcl) flush(); cur.add(n) }   // SEI/SPS/PPS/AUD ведут НОВЫЙ AU
                else -> cur.add(n)
            }
        }
        flush()
        val csd = nals.filter { nalType(it) == 7 || nalType(it) == 8 }
        val sps = csd.firstOrNull { nalType(it) == 7 }
        val pps = csd.firstOrNull { nalType(it) == 8 }
        // CSD is the first SPS followed by the first PPS, both with start codes. If either is
        // missing, CSD is null but the access units are still returned.
        return (if (sps != null && pps != null) sps + pps else null) to aus
    }

}
