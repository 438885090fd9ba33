/*
 * Reads and rewrites the frame cropping fields of an H.264 sequence parameter set NAL unit.
 * parseInternal strips emulation-prevention bytes and walks the SPS syntax with BitReader up to
 * the cropping fields. It records the bit positions of frame_cropping_flag and of the end of the
 * offsets, plus the sizes in pixels. rewrite and uncrop rebuild the payload with BitWriter: they
 * copy the bits before the flag, write new cropping fields, copy the tail up to the stop bit, then
 * re-add emulation prevention. mapSps applies such a transform to every SPS in an access unit
 * split on four-byte start codes.
 */
package com.torravel.headswap.aa

import java.io.ByteArrayOutputStream

object SpsCrop {

    /**
     * All sizes are in luma pixels; unitX and unitY are how many pixels one stored crop step
     * covers.
     */
    data class Info(
        val codedW: Int, val codedH: Int,
        val left: Int, val right: Int, val top: Int, val bottom: Int,
        val unitX: Int, val unitY: Int,
    ) {
        /**
         * For example, coded 1920x1088 with bottom 8 gives a visible 1920x1080.
         */
        val visibleW get() = codedW - left - right
        val visibleH get() = codedH - top - bottom

        override fun toString() =
            "${codedW}x${codedH} crop($left,$right,$top,$bottom) = ${visibleW}x${visibleH}"
    }

    /**
     * sps already has emulation prevention re-applied; before and after describe the crop on
     * either side of the change.
     */
    class Result internal constructor(val sps: ByteArray, val before: Info, val after: Info)

    class SpsException(message: String) : Exception(message)

    fun parse(nal: ByteArray): Info = parseInternal(nal).info

    /**
     * Добавить к crop-полям существующего SPS смещения (addL, addR, addT, addB).
     * Кодированный размер не меняется — только видимая область. Добавлять можно
     * только так, чтобы измерение оставалось кратно единице crop.
     */
    fun rewrite(nal: ByteArray, addL: Int, addR: Int, addT: Int, addB: Int): Result {
        val p = parseInternal(nal)
        val before = p.info

        // Offsets are stored in crop units, so only multiples of the unit can be added; existing
        // offsets are already multiples, so the sums stay exact.
        if (addL % before.unitX != 0 || addR % before.unitX != 0 ||
            addT % before.unitY != 0 || addB % before.unitY != 0)
            throw SpsException(
                "поля $addL,$addR,$addT,$addB не кратны единице кропа " +
                    "${before.unitX}x${before.unitY}")

        val after = before.copy(
            left = before.left + addL,
            right = before.right + addR,
            top = before.top + addT,
            bottom = before.bottom + addB,
        )
        // At least 16 visible pixels must remain in each dimension.
        if (after.visibleW < 16 || after.visibleH < 16)
            throw SpsException("после кропа ничего не остаётся: $after")

        // Находим конец полезных данных (rbsp_stop_bit) по исходному потоку.
        val end = BitReader(p.rbsp).lastOneBit()
            ?: throw SpsException("нет rbsp_stop_bit")
        // If the last one-bit lies before afterCropPos, the parsed offsets overlap the trailing
        // bits and there is no tail to carry over.
        if (end < p.afterCropPos)
            throw SpsException("rbsp_stop_bit внутри полей кропа")

        val w = BitWriter()
        // The flag is written as 1 whether it was set before or not; each offset is divided back
        // into crop units, e.g. bottom 8 px with unitY 2 is written as ue(4).
        w.copy(p.rbsp, 0, p.cropFlagPos)
        w.bit(1)
        w.ue(after.left / before.unitX)
        w.ue(after.right / before.unitX)
        w.ue(after.top / before.unitY)
        w.ue(after.bottom / before.unitY)
        // The old stop bit and any trailing zero bytes are dropped and a fresh stop bit plus zero
        // padding is written, because the new offset codes change the bit length.
        w.copy(p.rbsp, p.afterCropPos, end)
        w.bit(1)
        w.align()

        return Result(addEmulationPrevention(w.toByteArray()), before, after)
    }

    /**
     * Полностью убрать вырезание: сбросить флаг кропа и выбросить поля смещений.
     * Если флаг уже сброшен, возвращается исходный массив.
     */
    fun uncrop(nal: ByteArray): ByteArray {
        val p = parseInternal(nal)
        // A cleared flag means there are no offsets to drop, so the input array itself is
        // returned.
        if (BitReader(p.rbsp).bitAt(p.cropFlagPos) == 0) return nal

        val end = BitReader(p.rbsp).lastOneBit() ?: throw SpsException("нет rbsp_stop_bit")
        if (end < p.afterCropPos)
            throw SpsException("rbsp_stop_bit внутри полей кропа")

        val w = BitWriter()
        w.copy(p.rbsp, 0, p.cropFlagPos)
        // With the flag at 0 the offsets are omitted, so the payload shrinks by their code
        // lengths.
        w.bit(0)
        // Поля смещений пропускаются, остаток с afterCropPos переносится как есть.
        w.copy(p.rbsp, p.afterCropPos, end)
        w.bit(1)
        w.align()

        return addEmulationPrevention(w.toByteArray())
    }

    /**
     * Прогнать каждый SPS au через transform, не трогая остальные NAL.
     * Возвращает тот же массив, если SPS не найден.
     */
    fun mapSps(au: ByteArray, transform: (ByteArray) -> ByteArray): ByteArray {
        // Only the four-byte start code 00 00 00 01 splits units; a three-byte 00 00 01 stays
        // inside the surrounding unit's bytes.
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 3 < au.size) {
            if (au[i].toInt() == 0 && au[i + 1].toInt() == 0 &&
                au[i + 2].toInt() == 0 && au[i + 3].toInt() == 1) {
                starts.add(i); i += 4
            } else i++
        }
        if (starts.isEmpty()) return au

        val hasSps = starts.any { s ->
            val hdr = s + 4
            // The NAL type is the low five bits of the header byte; type 7 is an SPS.
            hdr < au.size && (au[hdr].toInt() and 0x1F) == 7
        }
        if (!hasSps) return au

        val out = ByteArrayOutputStream(au.size + 16)
        if (starts[0] > 0) out.write(au, 0, starts[0])
        for (k in starts.indices) {
            val s = starts[k]
            // Each unit runs to the next start code or the end of au, so any zero bytes before the
            // next start code are handed to transform as well.
            val end = if (k + 1 < starts.size) starts[k + 1] else au.size
            var nal = au.copyOfRange(s + 4, end)
            out.write(au, s, 4)
            // Start codes and non-SPS units are written back byte for byte.
            if (nal.isNotEmpty() && (nal[0].toInt() and 0x1F) == 7)
                nal = transform(nal)
            out.write(nal)
        }
        return out.toByteArray()
    }

    /**
     * Both positions are bit offsets into rbsp, which has emulation prevention removed, not into
     * the original NAL.
     */
    private class Parsed(
        val rbsp: ByteArray, val cropFlagPos: Int, val afterCropPos: Int, val info: Info,
    )

    private fun parseInternal(nal: ByteArray): Parsed {
        if (nal.size < 4) throw SpsException("SPS короче 4 байт")
        if ((nal[0].toInt() and 0x1F) != 7)
            throw SpsException("NAL типа ${nal[0].toInt() and 0x1F}, не SPS")

        /**
         * Parsing the RBSP keeps bit positions from being shifted by inserted 0x03 bytes.
         */
        val bs = removeEmulationPrevention(nal)
        val r = BitReader(bs)
        try {
            r.skip(8)                       // заголовок NAL
            val profile = r.u(8)
            r.skip(16)                       // флаги constraint + level
            r.ue()                           // seq_parameter_set_id

            var chroma = 1                   // 4:2:0
            var separateColor = false
            // Only these profile_idc values carry chroma format, bit depths and scaling matrices;
            // the others imply 4:2:0.
            if (profile in HIGH_PROFILES) {
                chroma = r.ue()
                if (chroma == 3) separateColor = r.u(1) == 1
                r.ue()                       // bit_depth_luma
                r.ue()                       // bit_depth_chroma
                r.skip(1)                    // qpprime_y_zero_transform_bypass
                if (r.u(1) == 1) {           // seq_scaling_matrix_present
                    // Twelve lists are present only for 4:4:4; the first six are 4x4 lists with 16
                    // entries, the rest are 8x8 lists with 64.
                    val lists = if (chroma != 3) 8 else 12
                    for (i in 0 until lists)
                        if (r.u(1) == 1) skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
            r.ue()                           // log2_max_frame_num
            // Type 0 carries one more ue field, type 1 a flag, two signed offsets and a counted
            // list of signed values, and type 2 nothing.
            when (r.ue()) {                  // pic_order_cnt_type
                0 -> r.ue()
                1 -> {
                    r.skip(1)
                    r.se(); r.se()
                    repeat(r.ue()) { r.se() }
                }
            }
            r.ue()                           // max_num_ref_frames
            r.skip(1)                        // gaps_in_frame_num

            val mbW = r.ue() + 1
            val mbH = r.ue() + 1
            // When frames may be field coded, mb_adaptive_frame_field_flag follows and the height
            // counts map units of two macroblock rows.
            val mbOnly = r.u(1)
            if (mbOnly == 0) r.skip(1)
            r.skip(1)                        // direct_8x8

            val cropFlagPos = r.pos
            val crop = if (r.u(1) == 1)
                // The order is left, right, top, bottom; when absent all four are zero.
                IntArray(4) { r.ue() }
            else IntArray(4)
            val afterCropPos = r.pos

            // The crop unit is 2x2 for 4:2:0, 2x1 for 4:2:2 and 1x1 for 4:4:4, monochrome or
            // separate planes, with Y doubled for field coding. Example: 4:2:0 progressive, mbH
            // 68, bottom offset 4 gives codedH 1088 and bottom 8.
            val csx = if (separateColor) 1 else when (chroma) { 1, 2 -> 2; else -> 1 }
            val csy = if (separateColor) 1 else if (chroma == 1) 2 else 1
            val scaleY = if (mbOnly == 1) 1 else 2

            val info = Info(
                codedW = mbW * 16, codedH = mbH * 16 * scaleY,
                left = crop[0] * csx, right = crop[1] * csx,
                top = crop[2] * csy * scaleY, bottom = crop[3] * csy * scaleY,
                unitX = csx, unitY = csy * scaleY,
            )
            return Parsed(bs, cropFlagPos, afterCropPos, info)
        } catch (e: IndexOutOfBoundsException) {
            // Reading past the data ends up here and is reported as an SpsException with the
            // failing bit position.
            throw SpsException("SPS обрывается на бите ${r.pos} из ${bs.size * 8}")
        }
    }

    private val HIGH_PROFILES =
        setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /**
     * Deltas are read only while next is nonzero; once a delta makes next 0, the remaining entries
     * consume no bits.
     */
    private fun skipScalingList(r: BitReader, size: Int) {
        var last = 8; var next = 8
        repeat(size) {
            if (next != 0) next = (last + r.se() + 256) % 256
            if (next != 0) last = next
        }
    }

    // ---- побитовое чтение / запись ------------------------------------

    private class BitReader(private val data: ByteArray) {
        var pos = 0

        /**
         * Bits are numbered MSB first: bit p is bit 7-(p mod 8) of byte p/8.
         */
        fun bitAt(p: Int) = ((data[p ushr 3].toInt() ushr (7 - (p and 7))) and 1)

        fun u(n: Int): Int {
            var v = 0
            repeat(n) { v = (v shl 1) or bitAt(pos); pos++ }
            return v
        }

        /**
         * skip reads no bits, so it checks the bound itself and throws the same exception that
         * array access would.
         */
        fun skip(n: Int) { if (pos + n > data.size * 8) throw IndexOutOfBoundsException(); pos += n }

        fun ue(): Int {
            var zeros = 0
            while (bitAt(pos++) == 0) {
                zeros++
                if (zeros > 31) throw SpsException("Exp-Golomb длиннее 32 бит")
            }
            // The value is 2^zeros - 1 plus the next zeros bits, e.g. 00101 gives 3 + 1 = 4.
            return ((1L shl zeros) - 1 + u(zeros)).toInt()
        }

        /**
         * Code numbers map to 1, -1, 2, -2 for 1, 2, 3, 4.
         */
        fun se(): Int = ue().let { if (it and 1 == 1) (it + 1) / 2 else -(it / 2) }

        /** Позиция последней единицы — она и есть rbsp_stop_bit. */
        fun lastOneBit(): Int? {
            // The scan goes backward from the last bit, skipping trailing zero bytes; an all-zero
            // buffer yields null.
            var p = data.size * 8 - 1
            while (p >= 0) { if (bitAt(p) == 1) return p; p-- }
            return null
        }
    }

    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var cur = 0
        private var bits = 0

        fun bit(b: Int) {
            cur = (cur shl 1) or (b and 1)
            // Bits fill cur from the top down, and a byte is emitted only when eight have been
            // collected.
            if (++bits == 8) { out.write(cur); cur = 0; bits = 0 }
        }

        fun ue(v: Int) {
            val value = v.toLong() + 1
            // len is floor(log2(v+1)); e.g. v 4 gives value 5 (binary 101) and len 2, so 00101 is
            // written.
            val len = 63 - java.lang.Long.numberOfLeadingZeros(value)
            repeat(len) { bit(0) }
            for (i in len downTo 0) bit(((value ushr i) and 1L).toInt())
        }

        /** Побитово перенести диапазон исходного потока. */
        fun copy(src: ByteArray, from: Int, to: Int) {
            var p = from
            while (p < to) {
                bit((src[p ushr 3].toInt() ushr (7 - (p and 7))) and 1)
                p++
            }
        }

        fun align() { while (bits != 0) bit(0) }

        /**
         * A partly filled byte is not included, so callers align first.
         */
        fun toByteArray(): ByteArray = out.toByteArray()
    }

    // ---- emulation prevention -----------------------------------------

    fun removeEmulationPrevention(d: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(d.size)
        var zeros = 0
        for (b in d) {
            val v = b.toInt() and 0xFF
            // A 0x03 directly after two zero bytes is dropped, and the zero count restarts so that
            // 00 00 03 00 00 03 loses both inserted bytes.
            if (zeros < 2 || v != 3) {
                out.write(v)
                zeros = if (v == 0) zeros + 1 else 0
            } else {
                zeros = 0 // байт 0x03 отброшен
            }
        }
        return out.toByteArray()
    }

    fun addEmulationPrevention(d: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(d.size + 4)
        var zeros = 0
        for (b in d) {
            val v = b.toInt() and 0xFF
            // After two zeros, any byte 0x00 through 0x03 gets a 0x03 first, e.g. 00 00 01 becomes
            // 00 00 03 01.
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}
