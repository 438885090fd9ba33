/*
 * Reads an H.264 SPS NAL unit just far enough to report profile, level, POC type, reference count
 * and the VUI timing, HRD and reorder fields. parse strips emulation-prevention bytes, then walks
 * the RBSP with one IdrSplice.Bits cursor. Every field is read or skipped in syntax order, because
 * each field's position depends on all earlier ones. The variable-length parts go through private
 * skip helpers that advance the same cursor.
 */
package com.torravel.headswap.aa

/** Разбирает timing/HRD/reorder из SPS. Чисто по байтам, без I/O. */
object SpsVui {

    class Info(
        val profile: Int, val level: Int, val pocType: Int, val maxRef: Int,
        val vui: Boolean,
        /** num_units_in_tick/time_scale (+fixed-признак); null — timing-инфо нет. */
        val timing: String?,
        /** HRD: NAL- и/или VCL-HRD параметры. */
        val hrd: Boolean,
        /** max_num_reorder_frames; null — bitstream_restriction-блока нет. */
        val reorder: Int?, val maxDecBuf: Int?,
    ) {
        override fun toString(): String {
            val t = if (!vui) "VUI нет" else {
                val parts = listOf<String?>(
                    timing?.let { "timing $it" }.takeIf { timing != null },
                    "HRD".takeIf { hrd },
                    if (reorder != null) "max_num_reorder_frames $reorder, max_dec_frame_buffering $maxDecBuf"
                    else "bitstream_restriction нет",
                ).filterNotNull().joinToString()
                "VUI: $parts"
            }
            return "profile $profile level $level, POC type $pocType, max_num_ref_frames $maxRef, $t"
        }
    }

    fun parse(nal: ByteArray): Info {
        // The low five bits of the first byte are nal_unit_type, and 7 means SPS. Any other type,
        // or an empty array, raises IllegalArgumentException.
        require(nal.isNotEmpty() && (nal[0].toInt() and 0x1F) == 7) { "не SPS" }
        // The emulation-prevention bytes must be removed before bit reading; otherwise each
        // inserted byte would shift every later field by eight bits.
        val rbsp = SpsCrop.removeEmulationPrevention(nal)
        val r = IdrSplice.Bits(rbsp)
        return try {
            r.skip(8)                       // заголовок SPS-NAL
            val profile = r.u(8)
            r.skip(8)                       // constraint-флаги + reserved
            val level = r.u(8)
            r.ue()                          // seq_parameter_set_id
            var chroma = 1
            // Only these profile_idc values carry chroma_format_idc, the bit depths, the
            // transform-bypass flag and optional scaling matrices. For other profiles, chroma
            // stays 1.
            if (profile in HIGH_PROFILES) {
                chroma = r.ue()
                if (chroma == 3) r.skip(1)
                r.ue(); r.ue()
                r.skip(1)
                if (r.u(1) == 1) {          // scaling-матрицы: без их пропуска все
                    //  последующие поля читались бы со сдвигом
                    val lists = if (chroma != 3) 8 else 12
                    // The first six lists are 4x4 with 16 coefficients and the rest are 8x8 with
                    // 64. With 4:4:4 chroma there are six 8x8 lists instead of two.
                    for (i in 0 until lists) if (r.u(1) == 1)
                        skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
            r.ue()                          // log2_max_frame_num_minus4
            val pocType = r.ue()
            when (pocType) {
                0 -> r.ue()                 // log2_max_pic_order_cnt_lsb_minus4
                // POC type 1 carries a flag, two signed offsets and a cycle count, followed by
                // that many signed offsets. Type 2 adds no fields.
                1 -> { r.skip(1); r.se(); r.se(); repeat(r.ue()) { r.se() } }
            }
            val maxRef = r.ue()
            r.skip(1)                       // gaps_in_frame_num_value_allowed_flag
            r.ue(); r.ue()                  // mb_w_minus1, mb_h_minus1
            if (r.u(1) == 0) r.skip(1)      // frame_mbs_only_flag, mb_adaptive_frame_field
            r.skip(1)                       // direct_8x8_inference_flag
            if (r.u(1) == 1) repeat(4) { r.ue() }    // frame_cropping

            // The VUI flags follow in order. An aspect_ratio_idc of 255 (Extended_SAR) is followed
            // by 32 bits of explicit sample aspect ratio.
            val vuiPresent = r.u(1) == 1
            if (!vuiPresent)
                return Info(profile, level, pocType, maxRef, false, null, false, null, null)

            // aspect_ratio_info_present_flag
            if (r.u(1) == 1 && r.u(8) == 255) r.skip(32)
            if (r.u(1) == 1) r.skip(1)                  // overscan_appropriate_flag
            if (r.u(1) == 1) {              // video_signal_type_present_flag
                r.skip(4)                   // format + full_range
                if (r.u(1) == 1) r.skip(24)             // color_description
            }
            if (r.u(1) == 1) { r.ue(); r.ue() }         // chroma_loc_info
            val timing = if (r.u(1) == 1) {
                val units = readU32(r)
                val scale = readU32(r)
                "$units/$scale" + if (r.u(1) == 1) " fixed" else ""
            } else null
            val nalHrd = r.u(1) == 1
            if (nalHrd) skipHrd(r)
            val vclHrd = r.u(1) == 1
            if (vclHrd) skipHrd(r)
            if (nalHrd || vclHrd) r.skip(1)     // low_delay_hrd_flag
            r.skip(1)                           // pic_struct_present_flag
            var reorder: Int? = null
            var maxDecBuf: Int? = null
            // max_num_reorder_frames and max_dec_frame_buffering exist only inside
            // bitstream_restriction, and the four ue fields before them must be consumed to reach
            // them.
            if (r.u(1) == 1) {                  // bitstream_restriction_flag
                r.skip(1)                       // motion_vectors_over_pic_boundaries
                // max_bytes_per_pic_denom, max_bits_per_mb_denom,
                // log2_max_mv_length_horizontal, log2_max_mv_length_vertical
                repeat(4) { r.ue() }
                reorder = r.ue()
                maxDecBuf = r.ue()
            }
            Info(profile, level, pocType, maxRef, true, timing, nalHrd || vclHrd, reorder, maxDecBuf)
        } catch (e: IndexOutOfBoundsException) {
            // A read past the end of the buffer surfaces as IndexOutOfBoundsException. It is
            // rethrown as a truncated-SPS error carrying the cursor's bit position.
            throw IllegalArgumentException("SPS обрывается на бите ${r.pos}")
        }
    }

    /**
     * Combining two 16-bit reads in a Long keeps values above Int.MAX_VALUE positive. For example,
     * halves 0x8000 and 0x0001 give 2147483649.
     */
    private fun readU32(r: IdrSplice.Bits) = (r.u(16).toLong() shl 16) or r.u(16).toLong()

    private fun skipHrd(r: IdrSplice.Bits) {
        val cnt = r.ue() + 1
        r.skip(8)                           // bit_rate_scale + cpb_size_scale
        repeat(cnt) { r.ue(); r.ue(); r.skip(1) }   // rate/size_value_minus1 + cbr
        r.skip(20)                          // delay-длины + time_offset_length
    }

    private fun skipScalingList(r: IdrSplice.Bits, size: Int) {
        var last = 8; var next = 8
        repeat(size) {
            // Deltas wrap modulo 256. Once next becomes 0, no further delta_scale is read and the
            // remaining entries reuse last. For example, last 8 and delta -8 give (8 - 8 + 256) %
            // 256 = 0.
            if (next != 0) next = (last + r.se() + 256) % 256
            last = if (next == 0) last else next
        }
    }

    private val HIGH_PROFILES =
        setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
}
