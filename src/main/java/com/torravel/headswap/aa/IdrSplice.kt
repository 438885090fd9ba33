/*
 * Builds an H.264 IDR slice NAL that reconstructs a whole picture exactly without coding any
 * residual, using parameters read from SPS and PPS NALs. parseSps and parsePps strip emulation
 * prevention through SpsCrop and read fields with Bits, and unsupported decides whether those
 * parameters can be handled. buildIdr writes the slice header and then each macroblock in raster
 * order through BitOut. For each macroblock it asks Intra whether a luma and a chroma prediction
 * mode reproduce it exactly, and falls back to I_PCM otherwise. The per-macroblock types it
 * records feed the nC context of later neighbours, and the finished bytes go through
 * SpsCrop.addEmulationPrevention.
 */
package com.torravel.headswap.aa

/**
 * Encoder of an IDR slice that codes a complete picture from our frame. MB types are only I_PCM and Intra_16x16.
 * I_PCM: samples are written losslessly as raw bytes.
 * Intra_16x16: used only where a prediction mode reproduces the macroblock exactly,
 * so no residual is coded.
 *
 * Only streams with one slice group, frame coding, CAVLC entropy coding,
 * 4:2:0 chroma and 8-bit samples are supported (see [unsupported]).
 */
object IdrSplice {

    /**
     * Planes are indexed with width as the luma stride and width/2 as the chroma stride (4:2:0);
     * copy duplicates all three arrays, so edits to the copy leave the source untouched.
     */
    class Picture(val width: Int, val height: Int, val y: ByteArray, val u: ByteArray, val v: ByteArray) {
        fun copy() = Picture(width, height, y.copyOf(), u.copyOf(), v.copyOf())
    }

    /**
     * hMbs is already a frame height in macroblocks, because parseSps doubles the map-unit count
     * when frameMbsOnly is false.
     */
    class Sps(
        val id: Int, val log2Fn: Int, val pocType: Int, val log2Poc: Int,
        val dpoZero: Boolean, val maxRef: Int, val wMbs: Int, val hMbs: Int,
        val chroma: Int, val bitDepth: Int, val frameMbsOnly: Boolean
    ) {
        /**
         * Coded size includes padding to whole macroblocks, e.g. wMbs 120 gives 1920.
         */
        val codedW get() = wMbs * 16
        val codedH get() = hMbs * 16
    }

    /**
     * initQp is the absolute pic_init_qp (26 plus the parsed offset); buildIdr reads neither
     * chromaQpOffset nor spsId.
     */
    class Pps(
        val id: Int, val spsId: Int, val cabac: Boolean, val bottomPoc: Boolean,
        val sliceGroups: Int, val initQp: Int, val dbkCtrl: Boolean, val redundant: Boolean,
        val chromaQpOffset: Int = 0
    )

    /** Result: ready EBSP of the slice NAL, how many MBs went into Intra_16x16 and I_PCM. */
    class Result(val nal: ByteArray, val i16: Int, val pcm: Int, val qp: Int = -1)

    /** Reason why codec can't (or don't want to) build IDR slice. null = can do */
    fun unsupported(sps: Sps, pps: Pps): String? = when {
        /**
         * Conditions are tested in order, and only the first matching reason is returned.
         */
        pps.cabac -> "CABAC"
        sps.chroma != 1 -> "chroma_format_idc=${sps.chroma}"
        sps.bitDepth != 8 -> "${sps.bitDepth} бит"
        !sps.frameMbsOnly -> "поля (interlace)"
        pps.sliceGroups > 1 -> "FMO (${pps.sliceGroups} групп слайсов)"
        sps.maxRef > 1 -> "max_num_ref_frames=${sps.maxRef}: P-кадры AA " +
                "могут ссылаться на кадры до нашего IDR"
        else -> null
    }

    /** Number of macroblocks that cannot be coded as Intra_16x16 and would go to I_PCM. */
    fun pcmCount(pic: Picture, sps: Sps): Int {
        // Applies the same test as buildIdr with useI16 = true: a macroblock goes to I_PCM when
        // either the luma or the chroma check fails.
        var n = 0
        for (my in 0 until sps.hMbs) for (mx in 0 until sps.wMbs)
            if (Intra.luma16(pic, mx, my) < 0 || Intra.chroma(pic, mx, my) < 0) n++
        return n
    }

    /**
     * Builds the slice NAL. [useI16] = false is the compatibility mode:
     * everything as I_PCM.
     */
    fun buildIdr(pic: Picture, sps: Sps, pps: Pps, idrPicId: Int, useI16: Boolean = true): Result {
        // The picture must match the padded coded size, e.g. 1920x1088 for a stream with 120x68
        // macroblocks.
        require(pic.width == sps.codedW && pic.height == sps.codedH) {
            "картинка ${pic.width}x${pic.height}, в SPS ${sps.codedW}x${sps.codedH}"
        }
        // The estimate is about 200 bytes per macroblock, but one I_PCM macroblock alone carries
        // 384 sample bytes; BitOut grows its buffer as needed.
        val w = BitOut(sps.wMbs * sps.hMbs * 200 + 64)
        w.u(8, 101)                             // NAL header: nal_ref_idc = 3, nal_unit_type = 5 (IDR)
        // slice header
        w.ue(0)                                 // first_mb_in_slice
        w.ue(7)                                 // slice_type = I (все I-слайсы в кадре)
        w.ue(pps.id)
        // frame_num is written as a log2Fn-bit zero.
        w.u(sps.log2Fn, 0)                      // frame_num = 0 (IDR)
        w.ue(idrPicId)
        // POC type 0 writes pic_order_cnt_lsb = 0 (plus the bottom delta when present); type 1
        // writes the deltas only when delta_pic_order_always_zero is false; type 2 writes nothing.
        when (sps.pocType) {
            0 -> { w.u(sps.log2Poc, 0); if (pps.bottomPoc) w.se(0) }
            1 -> if (!sps.dpoZero) { w.se(0); if (pps.bottomPoc) w.se(0) }
        }
        // redundant_pic_cnt = 0, present only when the PPS flag is set.
        if (pps.redundant) w.ue(0)
        // IDR: no_output_of_prior_pics = 0, long_term_reference = 0
        w.u(2, 0)
        // The delta cancels the PPS initial QP, e.g. initQp 30 is written as se(-30), i.e. ue(60).
        w.se(-pps.initQp)                       // slice_qp_delta: slice QP = 0
        // This field exists only when the PPS has deblocking control; without it the decoder uses
        // its default filtering.
        if (pps.dbkCtrl) w.ue(1)                // disable_deblocking_filter_idc = 1 (выкл)
        // macroblock_layer() начинается с mb_type, CABAC не поддерживаем

        val mbType = ByteArray(sps.wMbs * sps.hMbs)     // 0 pending, 1 I_PCM, 2 I16
        var i16Count = 0
        for (my in 0 until sps.hMbs) for (mx in 0 until sps.wMbs) {
            // With useI16 false, luma is -1 and chroma is never tested, so every macroblock
            // becomes I_PCM.
            val i16 = if (useI16) Intra.luma16(pic, mx, my) else -1
            val cpm = if (i16 >= 0) Intra.chroma(pic, mx, my) else -1   // -1 = I_PCM
            if (cpm >= 0) {
                mbType[my * sps.wMbs + mx] = 2
                i16Count++
                // Intra_16x16 mb_type
                w.ue(1 + i16)                   // I16x16_(m)_0_0_0
                // intra_chroma_pred_mode comes from Intra.chroma: 0 DC, 1 horizontal, 2 vertical,
                // 3 plane.
                w.ue(cpm)
                w.se(0)                         // QP не меняем
                // DC luma: coeff_token без коэффициентов, nC по соседям как в декодере
                // (AC-блоки при нулевом cbp в битстрим не попадают)
                val l = if (mx > 0) (if (mbType[my * sps.wMbs + mx - 1].toInt() == 1) 16 else 0) else -1
                val t = if (my > 0) (if (mbType[(my - 1) * sps.wMbs + mx].toInt() == 1) 16 else 0) else -1
                // Both neighbours available gives the rounded-up average, e.g. left I_PCM and top
                // I16 gives (16+0+1)>>1 = 8; with neither available, nC is 0.
                val c = if (l >= 0 && t >= 0) (l + t + 1) shr 1 else if (l >= 0) l else if (t >= 0) t else 0
                when {
                    // coeff_token for TotalCoeff 0 is "1" for nC 0..1, "11" for 2..3, "1111" for
                    // 4..7, and the 6-bit "000011" for 8 and above.
                    c < 2 -> w.u(1, 1)
                    c < 4 -> w.u(2, 3)
                    c < 8 -> w.u(4, 15)
                    else -> w.u(6, 3)
                }
            } else {
                mbType[my * sps.wMbs + mx] = 1
                w.ue(25)                        // mb_type = I_PCM
                // Zero bits pad to a byte boundary here; the bytes() calls below check that the
                // writer is aligned.
                w.alignZero()                   // pcm_alignment_zero_bit
                // Writes 256 luma bytes row by row, then 64 Cb and 64 Cr bytes from the 8x8 chroma
                // block at (mx*8, my*8).
                for (i in 0 until 16) w.bytes(pic.y, (my * 16 + i) * pic.width + mx * 16, 16)
                val cw = pic.width / 2
                for (i in 0 until 8) w.bytes(pic.u, (my * 8 + i) * cw + mx * 8, 8)
                for (i in 0 until 8) w.bytes(pic.v, (my * 8 + i) * cw + mx * 8, 8)
            }
        }
        // rbsp_trailing_bits
        w.u(1, 1)
        // Pads with zeros after the stop bit so that toByteArray loses no pending bits.
        w.alignZero()
        // Every macroblock not counted as Intra_16x16 was written as I_PCM.
        return Result(SpsCrop.addEmulationPrevention(w.toByteArray()), i16 = i16Count,
            pcm = sps.wMbs * sps.hMbs - i16Count)
    }

    // ---- SPS/PPS parsing ------------------------------------------------------

    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /**
     * Reads only as far as frame_mbs_only_flag; cropping and VUI are not read. Profiles outside
     * HIGH_PROFILES keep the defaults chroma 1 and 8-bit.
     */
    fun parseSps(nal: ByteArray): Sps {
        val r = Bits(SpsCrop.removeEmulationPrevention(nal))
        r.skip(8)                               // NAL header
        val profile = r.u(8)
        // 8 constraint/reserved bits, then the 8-bit level_idc.
        r.skip(16)                              // constraint flags, level_idc
        val id = r.ue()
        var chroma = 1
        var bitDepth = 8
        if (profile in HIGH_PROFILES) {
            chroma = r.ue()
            if (chroma == 3) r.skip(1)          // separate_colour_plane_flag
            // Only the luma bit depth is kept; the chroma depth is read and discarded.
            bitDepth = r.ue() + 8
            r.ue()                              // bit_depth_chroma_minus8
            r.skip(1)                           // qpprime_y_zero_transform_bypass_flag
            if (r.u(1) == 1) {                  // seq_scaling_matrix_present_flag
                // Six 4x4 lists, then two 8x8 lists, or six 8x8 lists for 4:4:4.
                val lists = if (chroma == 3) 12 else 8
                for (i in 0 until lists)
                    if (r.u(1) == 1) skipScalingList(r, if (i < 6) 16 else 64)
            }
        }
        // log2_max_frame_num_minus4 + 4 gives the frame_num bit width, e.g. ue 0 gives 4 bits.
        val log2Fn = r.ue() + 4
        val pocType = r.ue()
        var log2Poc = 0
        var dpoZero = true
        when (pocType) {
            0 -> log2Poc = r.ue() + 4
            1 -> {
                dpoZero = r.u(1) == 1           // delta_pic_order_always_zero_flag
                r.se(); r.se()                  // offset_for_non_ref_pic, offset_for_top_to_bottom_field
                // The ue read gives num_ref_frames_in_pic_order_cnt_cycle, and that many se
                // offsets follow.
                repeat(r.ue()) { r.se() }       // offset_for_ref_frame[]
            }
        }
        val maxRef = r.ue()
        r.skip(1)                               // gaps_in_frame_num_value_allowed_flag
        // pic_width_in_mbs_minus1 + 1; the height is in map units, which are field pairs when
        // frameMbsOnly is false, e.g. 34 map units become 68 macroblocks.
        val wMbs = r.ue() + 1
        val hMapUnits = r.ue() + 1
        val frameMbsOnly = r.u(1) == 1
        return Sps(id, log2Fn, pocType, log2Poc, dpoZero, maxRef, wMbs,
            if (frameMbsOnly) hMapUnits else hMapUnits * 2, chroma, bitDepth, frameMbsOnly)
    }

    /**
     * Stops after redundant_pic_cnt_present_flag, so trailing fields such as the 8x8 transform
     * settings are not read.
     */
    fun parsePps(nal: ByteArray): Pps {
        val r = Bits(SpsCrop.removeEmulationPrevention(nal))
        r.skip(8)                               // NAL header
        val id = r.ue()
        val spsId = r.ue()
        val cabac = r.u(1) == 1
        val bottomPoc = r.u(1) == 1             // bottom_field_pic_order_in_frame_present_flag
        val sliceGroups = r.ue() + 1
        // slice group map is not parsed; such a PPS is rejected by unsupported()
        if (sliceGroups > 1) return Pps(id, spsId, cabac, bottomPoc, sliceGroups, 26, false, false)
        r.ue(); r.ue()                          // num_ref_idx_l0/l1_default_active_minus1
        // weighted_pred_flag is 1 bit and weighted_bipred_idc is 2 bits.
        r.skip(3)                               // weighted_pred_flag, weighted_bipred_idc
        // pic_init_qp_minus26 plus 26.
        val initQp = r.se() + 26
        r.se()                                  // pic_init_qs_minus26
        // chroma_qp_index_offset.
        val chromaQpOffset = r.se()
        val dbkCtrl = r.u(1) == 1
        r.skip(1)                               // constrained_intra_pred_flag
        val redundant = r.u(1) == 1
        return Pps(id, spsId, cabac, bottomPoc, sliceGroups, initQp, dbkCtrl, redundant, chromaQpOffset)
    }

    /**
     * Consumes delta_scale values as the scaling_list syntax does: once nextScale reaches 0, no
     * more bits are read. E.g. a first delta of -8 gives (-8+8+256)%256 = 0, and the list ends
     * after one value.
     */
    private fun skipScalingList(r: Bits, size: Int) {
        var lastScale = 8; var nextScale = 8
        for (j in 0 until size) {
            if (nextScale != 0) nextScale = (r.se() + lastScale + 256) % 256
            if (nextScale != 0) lastScale = nextScale
        }
    }

    /** MSB-first бит-райтер с экспоненциальным Голомбом. */
    class BitOut(cap: Int) {
        /**
         * Grows by copying; len is the count of complete bytes.
         */
        private var buf = ByteArray(cap)
        private var len = 0
        /**
         * cur collects up to 7 pending bits, and nb counts them.
         */
        private var cur = 0
        private var nb = 0

        private fun put(b: Int) {
            ensure(1)
            buf[len++] = b.toByte()
        }

        private fun ensure(more: Int) {
            // Grows to at least double the size, or exactly what is needed if that is larger.
            if (len + more > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, len + more))
        }

        /**
         * Writes the low `bits` bits of v, MSB first; bits = 0 writes nothing.
         */
        fun u(bits: Int, v: Int) {
            for (i in bits - 1 downTo 0) {
                cur = (cur shl 1) or ((v ushr i) and 1)
                if (++nb == 8) { put(cur); cur = 0; nb = 0 }
            }
        }

        /**
         * Writes m zeros, then x in m+1 bits, e.g. v = 3 gives x = 4, m = 2, and the bits 00100.
         */
        fun ue(v: Int) {
            val x = v + 1
            val m = 31 - Integer.numberOfLeadingZeros(x)
            u(m, 0)
            u(m + 1, x)
        }

        /**
         * Maps positive v to 2v-1 and non-positive v to -2v, e.g. 1 becomes 1 and -26 becomes 52.
         */
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)

        fun alignZero() { while (nb != 0) u(1, 0) }

        /**
         * Raw byte copies require byte alignment, which the check enforces.
         */
        fun bytes(src: ByteArray, off: Int, n: Int) {
            check(nb == 0)
            ensure(n)
            System.arraycopy(src, off, buf, len, n); len += n
        }

        /**
         * Pending bits in cur are not included, so callers must align first.
         */
        fun toByteArray(): ByteArray = buf.copyOf(len)
    }

    /**
     * Reads MSB first from pos; reading past the end throws from the array access.
     */
    class Bits(private val data: ByteArray) {
        var pos = 0

        fun u(n: Int): Int {
            var v = 0
            repeat(n) {
                v = (v shl 1) or ((data[pos ushr 3].toInt() ushr (7 - (pos and 7))) and 1)
                pos++
            }
            return v
        }

        fun ue(): Int {
            var z = 0
            // At most 31 leading zeros are accepted; the value is computed in Long so that z = 31
            // does not overflow.
            while (u(1) == 0) { z++; require(z <= 31) { "Exp-Golomb длиннее 32 бит" } }
            // E.g. 00101: z = 2, suffix 01, giving 3 + 1 = 4.
            return ((1L shl z) - 1 + u(z)).toInt()
        }

        fun se(): Int {
            val v = ue()
            // Inverse of BitOut.se: 1 becomes 1, 2 becomes -1, 3 becomes 2.
            return if ((v and 1) == 1) (v + 1) / 2 else -(v / 2)
        }

        fun skip(n: Int) { pos += n }
    }

    // ---- intra mode detection --------------------------------------------------

    /**
     * Partial intra prediction: checks if our block matches what decoder gets
     * for given mode (including unavailable neighbors, like in decoders)
     */
    private object Intra {
        /**
         * Samples are read as unsigned 0..255.
         */
        private fun pixelAt(pl: ByteArray, s: Int, x: Int, y: Int) = pl[y * s + x].toInt() and 0xFF

        /**
         * Returns true only if every sample of the n x n block at (x0, y0) equals pred(i, j); it
         * stops at the first mismatch.
         */
        private fun block(pl: ByteArray, s: Int, x0: Int, y0: Int, n: Int, pred: (Int, Int) -> Int): Boolean {
            for (j in 0 until n) for (i in 0 until n)
                if (pixelAt(pl, s, x0 + i, y0 + j) != pred(i, j)) return false
            return true
        }

        // ---- Intra_16x16 luma ----

        private fun dc(pl: ByteArray, s: Int, x0: Int, y0: Int, n: Int, left: Boolean, top: Boolean): Int {
            // With both neighbours, the 2n samples are averaged, e.g. top all 100 and left all 120
            // gives (3520+16)>>5 = 110; with none, the result is 128.
            val shift = if (n == 16) 4 else 3
            var sum = 0
            if (top) for (i in 0 until n) sum += pixelAt(pl, s, x0 + i, y0 - 1)
            if (left) for (j in 0 until n) sum += pixelAt(pl, s, x0 - 1, y0 + j)
            return when {
                left && top -> (sum + n) shr (shift + 1)
                left -> (sum + n / 2) shr shift
                top -> (sum + n / 2) shr shift
                else -> 128
            }
        }

        /**
         * At i = half-1, the subtracted top and left samples are the corner (x0-1, y0-1), so the
         * caller must have both neighbours. Gradients are scaled by 5 for 16x16 luma and by 34 for
         * 8x8 chroma, and predictions are clipped to 0..255.
         */
        private fun plane(pl: ByteArray, s: Int, x0: Int, y0: Int, n: Int): Boolean {
            val half = n / 2
            var h = 0; var v = 0
            for (i in 0 until half) {
                h += (i + 1) * (pixelAt(pl, s, x0 + half + i, y0 - 1) - pixelAt(pl, s, x0 + half - 2 - i, y0 - 1))
                v += (i + 1) * (pixelAt(pl, s, x0 - 1, y0 + half + i) - pixelAt(pl, s, x0 - 1, y0 + half - 2 - i))
            }
            val a = 16 * (pixelAt(pl, s, x0 - 1, y0 + n - 1) + pixelAt(pl, s, x0 + n - 1, y0 - 1))
            val b = if (n == 16) (5 * h + 32) shr 6 else (34 * h + 32) shr 6
            val c = if (n == 16) (5 * v + 32) shr 6 else (34 * v + 32) shr 6
            val m = half - 1
            return block(pl, s, x0, y0, n) { x, y ->
                ((a + b * (x - m) + c * (y - m) + 16) shr 5).coerceIn(0, 255)
            }
        }

        /**
         * Tries vertical, horizontal, DC and plane in that order and returns the first exact mode
         * or -1. Neighbours are read from the source picture, which matches the decoder because
         * every macroblock is reproduced exactly.
         */
        fun luma16(p: Picture, mx: Int, my: Int): Int {
            val s = p.width
            val x0 = mx * 16
            val y0 = my * 16
            val y = p.y
            // V: the row above the block is replicated down
            if (my > 0 && block(y, s, x0, y0, 16) { x, _ -> pixelAt(y, s, x0 + x, y0 - 1) }) return 0
            // Horizontal: each row repeats the sample to its left.
            if (mx > 0 && block(y, s, x0, y0, 16) { _, row -> pixelAt(y, s, x0 - 1, y0 + row) }) return 1
            val d = dc(y, s, x0, y0, 16, mx > 0, my > 0)
            if (block(y, s, x0, y0, 16) { _, _ -> d }) return 2
            if (mx > 0 && my > 0 && plane(y, s, x0, y0, 16)) return 3
            return -1
        }

        // ---- Intra_8x8 chroma ----

        fun chroma(p: Picture, mx: Int, my: Int): Int {
            // A single chroma mode covers both Cb and Cr, so a mode counts only if both planes
            // match it.
            val cw = p.width / 2
            val x0 = mx * 8
            val y0 = my * 8
            for (pred in 0..3) if (
                chromaFits(p.u, cw, x0, y0, pred, mx > 0, my > 0) &&
                chromaFits(p.v, cw, x0, y0, pred, mx > 0, my > 0)
            ) return pred
            return -1
        }

        private fun chromaFits(pl: ByteArray, s: Int, x0: Int, y0: Int, m: Int, left: Boolean, top: Boolean): Boolean {
            return when (m) {
                // Vertical needs the top neighbour, and horizontal needs the left one.
                2 -> if (top) block(pl, s, x0, y0, 8) { x, _ -> pixelAt(pl, s, x0 + x, y0 - 1) } else false
                1 -> if (left) block(pl, s, x0, y0, 8) { _, row -> pixelAt(pl, s, x0 - 1, y0 + row) } else false
                3 -> left && top && plane(pl, s, x0, y0, 8)
                else -> {
                    // Chroma DC is predicted per 4x4 sub-block: the top-right block prefers the
                    // top samples, the bottom-left block prefers the left samples, and the other
                    // two average both when available.
                    for (j in 0..1) for (i in 0..1) {
                        var sumT = -1; var sumL = -1
                        if (top) { sumT = 0; for (k in 0 until 4) sumT += pixelAt(pl, s, x0 + i * 4 + k, y0 - 1) }
                        if (left) { sumL = 0; for (k in 0 until 4) sumL += pixelAt(pl, s, x0 - 1, y0 + j * 4 + k) }
                        // (i,j)=(0,0): top+left ; (1,0): top-only ; (0,1): left-only ; (1,1): top+left
                        val dc = when {
                            (i == 0 && j == 0) || (i == 1 && j == 1) ->
                                if (top && left) (sumT + sumL + 4) shr 3
                                else if (top) (sumT + 2) shr 2
                                else if (left) (sumL + 2) shr 2 else 128
                            i == 1 -> if (top) (sumT + 2) shr 2
                            else if (left) (sumL + 2) shr 2 else 128
                            else -> if (left) (sumL + 2) shr 2
                            else if (top) (sumT + 2) shr 2 else 128
                        }
                        // Each 4x4 sub-block must equal its own DC value exactly.
                        if (!block(pl, s, x0 + i * 4, y0 + j * 4, 4) { _, _ -> dc }) return false
                    }
                    true
                }
            }
        }
    }
}
