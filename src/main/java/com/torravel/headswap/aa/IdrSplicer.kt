package com.torravel.headswap.aa

import kotlin.experimental.and
import kotlin.experimental.or

/**
 * Вставка своего IDR в поток AA. После [commit] в следующих слайсах потока переписываются
 * frame_num и pic_order_cnt_lsb — со смещением от картинки, на месте которой встал свой IDR.
 * Настоящий IDR из потока сбрасывает смещения. SPS/PPS запоминаются из потока.
 */
class IdrSplicer {

    class Job(
        val seq: Long,
        internal val sps: IdrSplice.Sps,
        internal val pps: IdrSplice.Pps,
        internal val idrPicId: Int,
        internal val fn: Int,
        internal val poc: Int,
    )

    private val spsMap = HashMap<Int, IdrSplice.Sps>()
    private val ppsMap = HashMap<Int, IdrSplice.Pps>()

    /** Номер последней картинки AA (считается по первым слайсам). */
    var seq = 0L
        private set

    // смещения frame_num и POC после [commit]; fnOff < 0 — переписывать нечего
    private var fnOff = -1
    private var pocOff = 0

    // последняя картинка AA
    private var lastPps: IdrSplice.Pps? = null
    private var lastRef = false
    private var lastFn = 0
    private var lastPoc = 0
    private var idrPicId = 0

    var spliced = 0L
        private set

    /** Запоминает SPS/PPS из конфигурационного блока. */
    fun onConfig(au: ByteArray) {
        for (nal in nals(au)) remember(nal)
    }

    /** Переписывает слайсы блока; если менять нечего, возвращает [au] как есть. */
    fun process(au: ByteArray): ByteArray {
        val out = ArrayList<ByteArray>()
        var patched = false
        for (nal in nals(au)) {
            // These are the low five bits of the NAL header: 7 is SPS, 8 is PPS, 1 is a non-IDR
            // slice, 5 is an IDR slice.
            val type = nal[0].toInt() and 0x1F
            if (type == 7 || type == 8) remember(nal)           // SPS/PPS
            if (type != 1 && type != 5) { out += nal; continue }

            // Bit positions are counted without emulation-prevention bytes. The field is rewritten
            // here and the bytes are re-added, so the NAL length may change.
            val rbsp = SpsCrop.removeEmulationPrevention(nal)
            val h = header(rbsp, type)
            if (h == null) { out += nal; continue }

            // first_mb_in_slice 0 marks the first slice of a new picture. Only that slice updates
            // seq and the last-picture state.
            if (h.firstMb == 0) {
                seq++
                // настоящий IDR: смещения больше не нужны
                if (type == 5) fnOff = -1
                // A nonzero nal_ref_idc means the picture is a reference.
                lastPps = h.pps; lastRef = (nal[0].toInt() ushr 5) and 3 != 0
                lastFn = h.fn; lastPoc = h.poc
            }
            // Stream IDR slices are never rewritten.
            if (fnOff < 0 || type == 5) { out += nal; continue }

            // Safe to dereference because header returns non-null only when this SPS is known.
            val sps = spsMap[h.pps.spsId]!!
            // Values wrap modulo 2^log2Fn. The replaced picture maps to 0, the next one to 1.
            // Example: log2Fn 4, fn 3, fnOff 14 gives (3 - 14) and 15 = 5.
            writeBits(rbsp, h.fnPos, sps.log2Fn, (h.fn - fnOff) and ((1 shl sps.log2Fn) - 1))
            // POC is rewritten only for pocType 0.
            if (h.pocPos >= 0)
                writeBits(rbsp, h.pocPos, sps.log2Poc, (h.poc - pocOff) and ((1 shl sps.log2Poc) - 1))
            out += SpsCrop.addEmulationPrevention(rbsp)
            patched = true
        }
        // When anything is patched, every NAL is rejoined with 4-byte start codes.
        return if (patched) join(out) else au
    }

    /** Почему свой IDR сейчас вставить нельзя, или null, если можно. */
    fun blocker(): String? {
        val pps = lastPps ?: return "кадров AA ещё не было"
        val sps = spsMap[pps.spsId] ?: return "нет SPS"
        if (!lastRef) return "последний кадр AA не опорный"
        return IdrSplice.unsupported(sps, pps)
    }

    /** Задание на свой IDR по последней картинке AA, или null, если вставить нельзя. */
    fun prepare(): Job? {
        if (blocker() != null) return null
        val pps = lastPps!!
        // idr_pic_id is kept to 16 bits.
        return Job(seq, spsMap[pps.spsId]!!, pps, idrPicId and 0xFFFF, lastFn, lastPoc)
    }

    /** Собирает свой IDR со стартовым кодом. */
    fun build(pic: IdrSplice.Picture): IdrSplice.Result {
        val job = prepare()!!
        val keyframe = IdrSplice.buildIdr(pic, job.sps, job.pps, job.idrPicId)
        return IdrSplice.Result(START + keyframe.nal, keyframe.i16, keyframe.pcm)
    }

    fun commit() = commit(prepare()!!)

    /** Отмечает, что свой IDR отправлен; задание должно быть по последней картинке. */
    fun commit(job: Job) {
        // If a new picture arrived after prepare, this throws and the offsets stay unchanged.
        check(job.seq == seq) {
            "свой IDR #${job.seq} устарел: последняя картинка #$seq"
        }
        idrPicId = job.idrPicId + 1
        spliced++
        fnOff = job.fn
        pocOff = job.poc
    }

    private class Header(val firstMb: Int, val pps: IdrSplice.Pps,
                         val fnPos: Int, val fn: Int, val pocPos: Int, val poc: Int)

    /** Разбирает начало заголовка слайса; null, если PPS/SPS неизвестны или разбор не удался. */
    private fun header(rbsp: ByteArray, type: Int): Header? {
        try {
            // The first 8 bits are the NAL header byte.
            val r = IdrSplice.Bits(rbsp).apply { skip(8) }
            val firstMb = r.ue()
            // slice_type is read only to move past it.
            r.ue()
            val pps = ppsMap[r.ue()] ?: return null
            val sps = spsMap[pps.spsId] ?: return null
            val fnPos = r.pos; val fn = r.u(sps.log2Fn)
            // Skips field_pic_flag, and bottom_field_flag when it is present.
            if (!sps.frameMbsOnly && r.u(1) == 1) r.skip(1)
            // Skips idr_pic_id, which only IDR slices carry.
            if (type == 5) r.ue()
            var pocPos = -1; var poc = 0
            if (sps.pocType == 0) { pocPos = r.pos; poc = r.u(sps.log2Poc) }
            return Header(firstMb, pps, fnPos, fn, pocPos, poc)
        } catch (e: RuntimeException) {
            return null
        }
    }

    private fun remember(nal: ByteArray) {
        try {
            when (nal[0].toInt() and 0x1F) {
                7 -> IdrSplice.parseSps(nal).let { spsMap[it.id] = it }
                8 -> IdrSplice.parsePps(nal).let { ppsMap[it.id] = it }
            }
        } catch (e: RuntimeException) {
        }
    }

    private fun writeBits(buf: ByteArray, pos: Int, n: Int, v: Int) {
        for (k in 0 until n) {
            val p = pos + k
            // Bits are written most significant bit first within each byte.
            val mask = 0x80 ushr (p and 7)
            buf[p ushr 3] = if ((v ushr (n - 1 - k)) and 1 == 1) buf[p ushr 3] or mask.toByte()
            else buf[p ushr 3] and mask.inv().toByte()
        }
    }

    companion object {
        private val START = byteArrayOf(0, 0, 0, 1)

        /** Режет блок на NAL по стартовым кодам 0x000001, без хвостовых нулей; пустые отбрасывает. */
        fun nals(au: ByteArray): List<ByteArray> {
            val marks = ArrayList<Int>(); val starts = ArrayList<Int>()
            var i = 0
            while (i + 2 < au.size) {
                if (au[i].toInt() != 0 || au[i + 1].toInt() != 0 || au[i + 2].toInt() != 1) { i++; continue }
                // With a 4-byte start code the mark includes its leading zero, so the previous NAL
                // ends before it.
                marks += if (i > 0 && au[i - 1].toInt() == 0) i - 1 else i
                starts += i + 3; i += 3
            }
            return starts.mapIndexed { k, begin ->
                var end = marks.getOrElse(k + 1) { au.size }
                while (end > begin && au[end - 1].toInt() == 0) end--
                au.copyOfRange(begin, end)
            }.filter { it.isNotEmpty() }
        }

        /** Склеивает NAL, ставя перед каждым 4-байтовый стартовый код. */
        fun join(nals: List<ByteArray>): ByteArray {
            val out = ByteArray(nals.sumOf { it.size + 4 })
            var q = 0
            for (n in nals) { System.arraycopy(START, 0, out, q, 4); System.arraycopy(n, 0, out, q + 4, n.size); q += 4 + n.size }
            return out
        }
    }
}
