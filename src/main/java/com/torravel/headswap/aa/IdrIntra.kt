/*
 * Encodes one picture as intra-only slices: each slice walks its macroblocks in raster order,
 * picks a 16x16 luma mode and an 8x8 chroma mode by SAD against the source, and transforms,
 * quantizes and writes the residual with CAVLC. After each macroblock it rebuilds the decoded
 * pixels into rec, so later neighbours are predicted from the decoded picture rather than the
 * source. Slices cover whole macroblock rows and never read neighbours outside their own range, so
 * they can run in parallel. The shared rec and Totals buffers are written only inside each slice's
 * own rows. Totals records per-block coefficient counts that later blocks read to choose
 * coefficient-token tables.
 */
package com.torravel.headswap.aa

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import kotlin.math.abs

/**
 * Intra-кодер IDR-кадра в Baseline CAVLC.
 *
 * Предсказание строится по СОБСТВЕННОМУ восстановлению кодера (rec), ровно как у декодера.
 * Слайсы независимы (границы обрезаем на mbStart; сосед вне слайса = «недоступен»),
 * поэтому несколько слайсов = несколько NAL-единиц кадра.
 */
object IdrIntra {
    /**
     * Returns one byte array per slice, in slice order, plus the number of macroblocks that
     * carried a nonzero coded block pattern. If recon is passed, its planes are overwritten with
     * the decoded picture.
     */
    fun encode(
        pic: IdrSplice.Picture,
        sps: IdrSplice.Sps,
        pps: IdrSplice.Pps,
        idrPicId: Int,
        qp: Int,
        sliceCount: Int,
        pool: ExecutorService?,
        recon: IdrSplice.Picture? = null,
    ): Coded {
        val wMbs = sps.wMbs; val hMbs = sps.hMbs
        // Slice count is clamped to 1..hMbs, so every slice gets at least one macroblock row.
        val nS = sliceCount.coerceIn(1, hMbs)
        // recon — переиспользуемый буфер восстановления (опционально).
        val rec = recon ?: IdrSplice.Picture(pic.width, pic.height, ByteArray(pic.y.size), ByteArray(pic.u.size), ByteArray(pic.v.size))
        // Neighbour coefficient counts for the whole picture, shared by all slices; each slice
        // writes only the entries of its own macroblocks.
        val shared = Totals(wMbs * hMbs)
        val tasks = (0 until nS).map { s ->
            val mbStart = (hMbs * s / nS) * wMbs
            val mbEnd = (hMbs * (s + 1) / nS) * wMbs
            Callable<Pair<ByteArray, Int>> {
                Slice(pic, rec, shared, sps, pps, qp, mbStart, mbEnd).encode(idrPicId)
            }
        }
        // invokeAll returns futures in task order, so the output list stays in slice order; get()
        // rethrows any failure from a slice wrapped in an ExecutionException.
        val outs: List<Pair<ByteArray, Int>> =
            if (pool != null && nS != 1) pool.invokeAll(tasks).map { it.get() }
            else tasks.map { it.call() }
        return Coded(outs.map { it.first }, outs.sumOf { it.second })
    }

    /**
     * cbpMbs is the sum of the per-slice counts of macroblocks whose luma or chroma pattern is
     * nonzero.
     */
    class Coded(val slices: List<ByteArray>, val cbpMbs: Int)

    // zig-zag скан 4x4
    private val ZIGZAG = intArrayOf(0,1,4,8,5,2,3,6,9,12,13,10,7,11,14,15)
    /**
     * Position class of raster index i in a 4x4 block: 0 when row and column are both even, 1 when
     * both are odd, 2 otherwise; for example i=5 gives 1 and i=1 gives 2. It selects the column of
     * MF and LEVEL_SCALE.
     */
    private fun posClass(i: Int): Int {
        val r = (i / 4) % 2; val c = (i % 4) % 2
        return if (r == 0 && c == 0) 0 else if (r == 1 && c == 1) 1 else 2
    }
    // порядок блоков 4x4 в MB: индекс → (x, y) в 4-блочных единицах
    private val BLK_X = intArrayOf(0,1,0,1,2,3,2,3,0,1,0,1,2,3,2,3)
    /**
     * Block b=4 maps to (2,0): the order visits the four 4x4 blocks of each 8x8 quadrant before
     * the next quadrant, so a block's left and top neighbours inside the macroblock are always
     * coded before it.
     */
    private val BLK_Y = intArrayOf(0,0,1,1,0,0,1,1,2,2,3,3,2,2,3,3)

    /**
     * Quantization multipliers, indexed by qp % 6 and then by posClass.
     */
    private val MF = arrayOf(
        intArrayOf(13107,5243,8066), intArrayOf(11916,4660,7490), intArrayOf(10082,4194,6554),
        intArrayOf(9362,3647,5825), intArrayOf(8192,3355,5243), intArrayOf(7282,2893,4559))
    /**
     * Dequantization scales, indexed by qp % 6 and then by posClass; they pair with MF in quant
     * and in the reconstruction.
     */
    private val LEVEL_SCALE = arrayOf(
        intArrayOf(10,16,13), intArrayOf(11,18,14), intArrayOf(13,20,16),
        intArrayOf(14,23,18), intArrayOf(16,25,20), intArrayOf(18,29,23))
    // chroma QP таблица
    private val QPC = intArrayOf(29,30,31,32,32,33,34,34,35,35,36,36,37,37,37,38,38,38,39,39,39,39)
    /**
     * The sum is clamped to 0..51; values below 30 pass through unchanged, and higher ones index
     * QPC from q-30, so q=51 reads its last entry (index 21).
     */
    fun chromaQp(qp: Int, offset: Int): Int {
        val q = (qp + offset).coerceIn(0, 51); return if (q < 30) q else QPC[q - 30]
    }

    // предел модуля квантованного уровня
    private const val MAX_LEVEL = 2000

    /**
     * Holds the nonzero coefficient count of each 4x4 block: 16 luma entries per macroblock at
     * mb*16 + y*4 + x, and 4 per chroma plane at mb*4 + y*2 + x.
     */
    private class Totals(mbs: Int) {
        val luma = IntArray(mbs * 16); val cb = IntArray(mbs * 4); val cr = IntArray(mbs * 4)
    }

    /** Кодер одного слайса: локальное состояние; в общие totals пишутся только свои MB. */
    private class Slice(
        val pic: IdrSplice.Picture, val rec: IdrSplice.Picture, val totals: Totals,
        val sps: IdrSplice.Sps, val pps: IdrSplice.Pps, val qp: Int,
        val mbStart: Int, val mbEnd: Int,
    ) {
        val w = sps.wMbs
        val qpc = chromaQp(qp, pps.chromaQpOffset)
        /**
         * Bit writer for this slice alone; slices never share output.
         */
        val out = IdrSplice.BitOut((mbEnd - mbStart) * 64 + 64)
        var cbpMbs = 0

        // рабочие массивы: выделяются один раз на слайс
        val pred = IntArray(256)
        /**
         * tmp receives each candidate prediction; pred keeps the best one, because the next
         * candidate overwrites tmp.
         */
        val tmp = IntArray(256); val dc = IntArray(16)
        val cpred = Array(2) { IntArray(64) }
        val coef = Array(16) { IntArray(16) }
        private val dc2 = IntArray(4); private val dc2s = ArrayList<Int>(4); val blk = IntArray(16)
        val ccoef = Array(2) { Array(4) { IntArray(16) } }; val cdc = Array(2) { IntArray(4) }
        val list = IntArray(16)             // переиспользуемый список коэфф. для residual()

        /** @return (байты слайса, число MB с ненулевым cbp) */
        fun encode(idrPicId: Int): Pair<ByteArray, Int> {
            out.u(8, 0x65)
            // first_mb_in_slice is mbStart, followed by the slice type.
            out.ue(mbStart); out.ue(7)
            // frame_num is written as log2Fn zero bits, then idr_pic_id.
            out.ue(pps.id); out.u(sps.log2Fn, 0); out.ue(idrPicId)
            when (sps.pocType) {
                // POC fields are written as zero, in the width and form the SPS and PPS call for.
                0 -> { out.u(sps.log2Poc, 0); if (pps.bottomPoc) out.se(0) }
                1 -> if (!sps.dpoZero) { out.se(0); if (pps.bottomPoc) out.se(0) }
            }
            if (pps.redundant) out.ue(0)
            // Two zero flags for the IDR reference marking, then the slice QP as a delta from the
            // PPS initial QP.
            out.u(2, 0); out.se(qp - pps.initQp)
            // When the PPS allows deblocking control, deblocking stays on (idc 0) with both
            // offsets at zero.
            if (pps.dbkCtrl) { out.ue(0); out.se(0); out.se(0) }

            for (m in mbStart until mbEnd) mb(m)

            out.u(1, 1); out.alignZero()
            return SpsCrop.addEmulationPrevention(out.toByteArray()) to cbpMbs
        }

        // ── доступность соседей с учётом границы слайса ───────────────────────
        fun availLeft(m: Int) = (m % w) > 0 && (m - 1) >= mbStart
        fun availTop(m: Int) = m >= w && (m - w) >= mbStart

        // ── MB ────────────────────────────────────────────────────────────────
        fun mb(mb: Int) {
            val mx = mb % w; val my = mb / w
            val left = availLeft(mb); val top = availTop(mb)

            // 1) Intra16 V/H/DC/Plane по rec: лучший режим — минимум SAD к пикселям кадра
            var bestMode = 2; var bestSad = Int.MAX_VALUE
            // Modes are vertical, horizontal, DC and plane. DC always succeeds, so pred is always
            // filled. Because the comparison is strict, a tie keeps the lower mode number.
            for (i16 in 0..3) if (lumaPred(i16, mx, my, left, top, tmp)) {
                val s = sad(pic.y, pic.width, mx * 16, my * 16, 16, tmp)
                if (s < bestSad) { bestSad = s; bestMode = i16; tmp.copyInto(pred) }
            }

            // 2) fwd-transform остатков по выбранному предсказанию; quant → DC + все AC (класс 0/1/2)
            val qd = qp / 6; val qb = 15 + qd; val qro = (1 shl qb) / 3; var sum = 0
            // Here b is raster order (x=b%4, y=b/4), unlike the BLK_X/BLK_Y coding order used when
            // writing.
            for (b in 0 until 16) {
                val x = b % 4; val y = b / 4
                for (yy in 0 until 4) for (xx in 0 until 4)
                    blk[yy * 4 + xx] = (pic.y[(my * 16 + y * 4 + yy) * pic.width + (mx * 16 + x * 4 + xx)].toInt() and 0xFF) -
                        pred[(y * 4 + yy) * 16 + x * 4 + xx]
                // The DC coefficient is set aside for the separate DC transform, so the AC array
                // keeps slot 0 at zero.
                forward(blk); dc[b] = blk[0]; coef[b][0] = 0
                for (pp in 1..15) { coef[b][pp] = quant(blk[pp], MF[qp % 6][posClass(pp)], qro, qb); if (coef[b][pp] != 0) sum++ }
            }
            // The luma pattern is all or nothing: if no AC level survived, the AC arrays are
            // cleared so reconstruction matches what the decoder will see.
            val luma = if (sum != 0) 15 else 0; if (sum == 0) for (i in 0..15) coef[i].fill(0)
            hadamard4(dc)
            // The DC levels are halved and quantized with twice the offset and a shift one larger
            // than the 16 + qp/6 used for AC.
            for (i in 0..15) dc[i] = quant(dc[i] / 2, MF[qp % 6][0], qro * 2, qd + 16)
            // dc keeps the quantized levels that are written to the bitstream; dcScan is turned
            // back into dequantized DC values for reconstruction.
            val dcScan = dc.copyOf()
            hadamard4(dcScan)
            val s = LEVEL_SCALE[qp % 6][0] * 16
            // For qp >= 36 the scaled value is shifted left by qd-6; below that, it is shifted
            // right by 6-qd with rounding.
            for (i in 0..15) dcScan[i] = if (qp >= 36) (dcScan[i] * s) shl (qd - 6) else (dcScan[i] * s + (1 shl (5 - qd))) shr (6 - qd)
            // восстановление rec Y для предсказания соседей
            for (b in 0 until 16) {
                // AC levels are dequantized as level * scale << qp/6; inverse() then applies the
                // final (x+32)>>6.
                for (i in 1..15) blk[i] = (coef[b][i] * LEVEL_SCALE[qp % 6][posClass(i)]) shl qd
                blk[0] = dcScan[b]; inverse(blk)
                val x = b % 4; val y = b / 4
                for (yy in 0 until 4) for (xx in 0 until 4) {
                    val p0 = pred[(y * 4 + yy) * 16 + x * 4 + xx] + blk[yy * 4 + xx]
                    // Results are clamped to 0..255; 255 is stored as the byte -1 and read back
                    // through "and 0xFF".
                    rec.y[(my * 16 + y * 4 + yy) * rec.width + mx * 16 + x * 4 + xx] = if (p0 < 0) 0 else if (p0 > 255) 255.toByte() else p0.toByte()
                }
            }

            // 3) chroma Intra8: лучший режим по SAD для сразу обоих компонент
            val cw = pic.width / 2; var bestChromaMode = 0; var bestChromaSad = Int.MAX_VALUE
            for (m in 0..3) if (chromaPred(m, rec.u, cw, mx, my, left, top, tmp)) {
                var c = sad(pic.u, cw, mx * 8, my * 8, 8, tmp)
                // The V prediction needs the same neighbours as U, so its return value is not
                // checked again.
                chromaPred(m, rec.v, cw, mx, my, left, top, tmp)
                c += sad(pic.v, cw, mx * 8, my * 8, 8, tmp)
                if (c < bestChromaSad) { bestChromaSad = c; bestChromaMode = m }
            }
            chromaPred(bestChromaMode, rec.u, cw, mx, my, left, top, cpred[0]); chromaPred(bestChromaMode, rec.v, cw, mx, my, left, top, cpred[1])
            // Same quantization setup as luma, but driven by the chroma QP from the PPS offset.
            val qdc = qpc / 6; val cqb = 15 + qdc; val cro = (1 shl cqb) / 3; var cNz = 0; var cDNz = false
            for (comp in 0..1) {
                val plane = if (comp == 0) pic.u else pic.v
                for (b in 0..3) {
                    val x = b % 2; val y = b / 2
                    for (yy in 0..3) for (xx in 0..3)
                        blk[yy * 4 + xx] = (plane[(my * 8 + y * 4 + yy) * cw + (mx * 8 + x * 4 + xx)].toInt() and 0xFF) - cpred[comp][(y * 4 + yy) * 8 + x * 4 + xx]
                    forward(blk); cdc[comp][b] = blk[0]; ccoef[comp][b][0] = 0
                    for (pp in 1..15) { ccoef[comp][b][pp] = quant(blk[pp], MF[qpc % 6][posClass(pp)], cro, cqb); if (ccoef[comp][b][pp] != 0) cNz++ }
                }
                // 2x2 Hadamard over the four block DCs, quantized with the same doubled offset and
                // extra shift as luma DC.
                val d0 = cdc[comp][0]; val d1 = cdc[comp][1]; val d2 = cdc[comp][2]; val d3 = cdc[comp][3]
                cdc[comp][0] = quant(d0 + d1 + d2 + d3, MF[qpc % 6][0], cro * 2, qdc + 16)
                cdc[comp][1] = quant(d0 - d1 + d2 - d3, MF[qpc % 6][0], cro * 2, qdc + 16)
                cdc[comp][2] = quant(d0 + d1 - d2 - d3, MF[qpc % 6][0], cro * 2, qdc + 16)
                cdc[comp][3] = quant(d0 - d1 - d2 + d3, MF[qpc % 6][0], cro * 2, qdc + 16)
                if (cdc[comp].any { it != 0 }) cDNz = true
            }
            // The chroma pattern is 2 if any AC level is nonzero in either plane, 1 if only DC
            // levels are nonzero, and 0 if nothing is; one value covers both planes.
            val chroma = when { cNz != 0 -> 2; cDNz -> 1; else -> 0 }
            for (comp in 0..1) {
                // Levels the pattern will not code are cleared before reconstruction, keeping rec
                // equal to the decoder's output.
                if (chroma < 2) for (i in 0..3) ccoef[comp][i].fill(0)
                if (chroma == 0) cdc[comp].fill(0)
                val d0 = cdc[comp][0]; val d1 = cdc[comp][1]; val d2 = cdc[comp][2]; val d3 = cdc[comp][3]
                // The inverse 2x2 Hadamard is the same butterfly as the forward one.
                dc2[0] = d0 + d1 + d2 + d3; dc2[1] = d0 - d1 + d2 - d3; dc2[2] = d0 + d1 - d2 - d3; dc2[3] = d0 - d1 - d2 + d3
                val cs = LEVEL_SCALE[qpc % 6][0] * 16; dc2s.clear()
                // DC is dequantized as (value * scale << qp/6) >> 5.
                for (i in 0..3) dc2s.add((dc2[i] * cs shl qdc) shr 5)
                val plane = if (comp == 0) rec.u else rec.v
                for (b in 0..3) {
                    for (i in 1..15) blk[i] = (ccoef[comp][b][i] * LEVEL_SCALE[qpc % 6][posClass(i)]) shl qdc
                    blk[0] = dc2s[b]; inverse(blk)
                    val x = b % 2; val y = b / 2
                    for (yy in 0..3) for (xx in 0..3) {
                        val p0 = cpred[comp][(y * 4 + yy) * 8 + x * 4 + xx] + blk[yy * 4 + xx]
                        plane[(my * 8 + y * 4 + yy) * cw + mx * 8 + x * 4 + xx] = if (p0 < 0) 0 else if (p0 > 255) 255.toByte() else p0.toByte()
                    }
                }
            }

            // mbType packs mode, chroma pattern and luma pattern: mode 2, chroma 1 and luma 15
            // give 1+2+4+12 = 19.
            if (luma != 0 || chroma != 0) cbpMbs++
            val mbType = 1 + bestMode + chroma * 4 + if (luma == 15) 12 else 0
            // After mbType come the chroma prediction mode and a zero QP delta, since the QP is
            // constant across the slice.
            out.ue(mbType); out.ue(bestChromaMode); out.se(0)
            // luma DC
            for (i in 0..15) list[i] = dc[ZIGZAG[i]]
            // The luma DC block always uses the neighbour context of block (0,0), which reads only
            // the left and top macroblocks.
            residual(list, 16, lumaNc(mb, 0, 0, left, top))
            // The counts are reset so that a macroblock without luma AC leaves zeros for its
            // neighbours.
            totals.luma.fill(0, mb * 16, mb * 16 + 16)
            if (luma == 15) for (b in 0 until 16) {
                val x = BLK_X[b]; val y = BLK_Y[b]
                // The first 15 zigzag positions after DC are copied; list is shared scratch space
                // and is overwritten by each block.
                for (i in 1..15) list[i - 1] = coef[y * 4 + x][ZIGZAG[i]]
                // The stored count is the TotalCoeff that residual() returns; later blocks use it
                // for their context.
                totals.luma[mb * 16 + y * 4 + x] = residual(list, 15, lumaNc(mb, x, y, left, top))
            }
            // nC = -1 selects the chroma DC token table, which uses no neighbour context.
            if (chroma != 0) for (comp in 0..1) { for (i in 0..3) list[i] = cdc[comp][i]; residual(list, 4, -1) }
            for (comp in 0..1) {
                val tarr = if (comp == 0) totals.cb else totals.cr
                tarr.fill(0, mb * 4, mb * 4 + 4)
                if (chroma == 2) for (b in 0..3) {
                    for (i in 1..15) list[i - 1] = ccoef[comp][b][ZIGZAG[i]]
                    tarr[mb * 4 + b] = residual(list, 15, chromaNc(tarr, mb, b % 2, b / 2, left, top))
                }
            }
        }

        /**
         * Left count a and top count b come from inside this macroblock when possible; otherwise
         * they come from column 3 of the left macroblock or row 3 of the top one, and are -1 when
         * that macroblock is unavailable.
         */
        fun lumaNc(mb: Int, x: Int, y: Int, left: Boolean, top: Boolean): Int {
            val t = totals.luma
            val a = if (x > 0) t[mb * 16 + y * 4 + x - 1] else if (left) t[(mb - 1) * 16 + y * 4 + 3] else -1
            val b = if (y > 0) t[mb * 16 + (y - 1) * 4 + x] else if (top) t[(mb - w) * 16 + 12 + x] else -1
            return nc(a, b)
        }
        /**
         * Same rule as lumaNc on a 2x2 grid: the left macroblock supplies column 1, the top
         * supplies row 1.
         */
        fun chromaNc(t: IntArray, mb: Int, x: Int, y: Int, left: Boolean, top: Boolean): Int {
            val a = if (x > 0) t[mb * 4 + y * 2] else if (left) t[(mb - 1) * 4 + y * 2 + 1] else -1
            val b = if (y > 0) t[mb * 4 + x] else if (top) t[(mb - w) * 4 + 2 + x] else -1
            return nc(a, b)
        }

        // ── интра-предсказания 16x16 и 8x8 по rec ───────────
        fun lumaPred(mode: Int, mx: Int, my: Int, left: Boolean, top: Boolean, p: IntArray): Boolean {
            val st = rec.width; val ox = mx * 16; val oy = my * 16; val y = rec.y
            when (mode) {
                0 -> { if (!top) return false; for (j in 0..15) for (i in 0..15) p[j * 16 + i] = y[(oy - 1) * st + ox + i].toInt() and 255 }
                1 -> { if (!left) return false; for (j in 0..15) for (i in 0..15) p[j * 16 + i] = y[(oy + j) * st + ox - 1].toInt() and 255 }
                2 -> {
                    var s = 0; if (top) for (i in 0..15) s += y[(oy - 1) * st + ox + i].toInt() and 255
                    if (left) for (j in 0..15) s += y[(oy + j) * st + ox - 1].toInt() and 255
                    val dc = if (top && left) (s + 16) shr 5 else if (left) (s + 8) shr 4 else if (top) (s + 8) shr 4 else 128
                    p.fill(dc, 0, 256)
                }
                else -> {
                    if (!top || !left) return false
                    fun px(x: Int, yy: Int) = y[yy * st + x].toInt() and 255
                    var hz = 0; var vr = 0
                    // Plane gradients weight the border differences around the centre by 1..8. On
                    // a flat border of 100, hz=vr=0 and a=3200, so each pixel is (3200+16)>>5 =
                    // 100.
                    for (i in 1..8) { hz += i * (px(ox + 7 + i, oy - 1) - px(ox + 7 - i, oy - 1)); vr += i * (px(ox - 1, oy + 7 + i) - px(ox - 1, oy + 7 - i)) }
                    val a = 16 * (px(ox - 1, oy + 15) + px(ox + 15, oy - 1))
                    val b = (5 * hz + 32) shr 6; val cc = (5 * vr + 32) shr 6
                    for (j in 0..15) for (i in 0..15) p[j * 16 + i] = ((a + b * (i - 7) + cc * (j - 7) + 16) shr 5).coerceIn(0, 255)
                }
            }
            return true
        }
        private fun chromaPx(plane: ByteArray, st: Int, x: Int, y: Int) = plane[y * st + x].toInt() and 255
        /**
         * 8x8 chroma prediction with stride 8 in p. The mode numbering differs from luma: 0 is DC,
         * 1 is horizontal, 2 is vertical and 3 is plane.
         */
        fun chromaPred(mode: Int, plane: ByteArray, st: Int, mx: Int, my: Int, left: Boolean, top: Boolean, p: IntArray): Boolean {
            val ox = mx * 8; val oy = my * 8
            when (mode) {
                0 -> {
                    // DC по четырём блокам 4x4: угловые берут обе стороны, правый верхний — сверху, левый нижний — слева
                    for (g in 0..1) for (f in 0..1) {
                        val x = f * 4; val y = g * 4
                        var sTop = 0; if (top) for (i in 0..3) sTop += chromaPx(plane, st, ox + x + i, oy - 1)
                        var sLeft = 0; if (left) for (i in 0..3) sLeft += chromaPx(plane, st, ox - 1, oy + y + i)
                        val v = when {
                            (x == 0 && y == 0) || (x > 0 && y > 0) -> when {
                                top && left -> (sTop + sLeft + 4) shr 3; left -> (sLeft + 2) shr 2; top -> (sTop + 2) shr 2; else -> 128
                            }
                            // The top-right quadrant prefers the top neighbours; the bottom-left
                            // branch below prefers the left ones. Each uses the other side only
                            // when its preferred side is missing.
                            x > 0 -> when { top -> (sTop + 2) shr 2; left -> (sLeft + 2) shr 2; else -> 128 }
                            else -> when { left -> (sLeft + 2) shr 2; top -> (sTop + 2) shr 2; else -> 128 }
                        }
                        for (j in 0..3) for (i in 0..3) p[(y + j) * 8 + x + i] = v
                    }
                }
                1 -> { if (!left) return false; for (j in 0..7) for (i in 0..7) p[j * 8 + i] = chromaPx(plane, st, ox - 1, oy + j) }
                2 -> { if (!top) return false; for (j in 0..7) for (i in 0..7) p[j * 8 + i] = chromaPx(plane, st, ox + i, oy - 1) }
                else -> {
                    if (!top || !left) return false
                    var hz = 0; var vr = 0
                    for (i in 1..4) { hz += i * (chromaPx(plane, st, ox + 3 + i, oy - 1) - chromaPx(plane, st, ox + 3 - i, oy - 1)); vr += i * (chromaPx(plane, st, ox - 1, oy + 3 + i) - chromaPx(plane, st, ox - 1, oy + 3 - i)) }
                    val a = 16 * (chromaPx(plane, st, ox - 1, oy + 7) + chromaPx(plane, st, ox + 7, oy - 1))
                    // The chroma plane uses the weight 34 and a centre at 3 instead of 5 and 7,
                    // because the block is 8 pixels wide.
                    val b = (34 * hz + 32) shr 6; val cc = (34 * vr + 32) shr 6
                    for (j in 0..7) for (i in 0..7) p[j * 8 + i] = ((a + b * (i - 3) + cc * (j - 3) + 16) shr 5).coerceIn(0, 255)
                }
            }
            return true
        }

        /**
         * Sum of absolute differences between an n x n source region and prediction p, which has
         * stride n.
         */
        fun sad(src: ByteArray, st: Int, x0: Int, y0: Int, n: Int, p: IntArray): Int {
            var s = 0
            for (j in 0 until n) for (i in 0 until n) s += abs((src[(y0 + j) * st + x0 + i].toInt() and 255) - p[j * n + i])
            return s
        }

        // residual_block_cavlc (16/15 = luma, 4 = chroma DC 2x2)
        fun residual(c: IntArray, maxN: Int, nC: Int): Int {
            val pos = IntArray(16); var n = 0
            for (i in 0 until maxN) if (c[i] != 0) { pos[n] = i; n++ }
            var t1 = 0
            for (k in n - 1 downTo 0) { if (abs(c[pos[k]]) == 1 && t1 < 3) t1++ else break }
            coeffToken(nC, n, t1)
            if (n == 0) return 0
            // suffixLength starts at 1 when there are more than 10 coefficients and fewer than 3
            // trailing ones.
            var suffixLength = 0; if (n > 10 && t1 < 3) suffixLength = 1
            for (k in 0 until n) {
                val v = c[pos[n - 1 - k]]
                if (k < t1) out.u(1, if (v < 0) 1 else 0)
                else {
                    var levelCode = if (v > 0) 2 * v - 2 else -2 * v - 1
                    // When there are fewer than 3 trailing ones, the first other level cannot have
                    // magnitude 1, so its code is reduced by 2.
                    if (k == t1 && t1 < 3) levelCode -= 2
                    level(levelCode, suffixLength)
                    if (suffixLength == 0) suffixLength = 1
                    // suffixLength grows once a magnitude exceeds 3 << (suffixLength-1), up to a
                    // maximum of 6.
                    if (abs(v) > (3 shl (suffixLength - 1)) && suffixLength < 6) suffixLength++
                }
            }
            var zeros = 0
            if (n < maxN) {
                // Zeros before the last nonzero coefficient: positions 0, 2 and 5 with maxN=15
                // give n=3 and zeros=3.
                zeros = pos[n - 1] + 1 - n
                if (maxN == 4) out.u(CavlcTables.CHROMA_DC_TOTAL_ZEROS_LEN[n - 1][zeros], CavlcTables.CHROMA_DC_TOTAL_ZEROS_BITS[n - 1][zeros])
                else out.u(CavlcTables.TOTAL_ZEROS_LEN[n - 1][zeros], CavlcTables.TOTAL_ZEROS_BITS[n - 1][zeros])
            }
            var zl = zeros
            // Runs are sent from the highest position down while zeros remain. Continuing the
            // example: run 2 uses table 2, then run 1 uses table 0, and the run of the lowest
            // coefficient is left implied.
            for (i in n - 1 downTo 1) { if (zl <= 0) break
                val run = pos[i] - pos[i - 1] - 1
                val t = minOf(zl, 7) - 1; out.u(CavlcTables.RUN_LEN[t][run], CavlcTables.RUN_BITS[t][run]); zl -= run }
            return n
        }

        /**
         * Tables are indexed by n*4 + trailing ones; neighbour contexts 0-1, 2-3, 4-7 and 8 or
         * more select tables 0 to 3.
         */
        fun coeffToken(nC: Int, n: Int, t1: Int) {
            val idx = n * 4 + t1
            if (nC < 0) { out.u(CavlcTables.CHROMA_DC_LEN[idx], CavlcTables.CHROMA_DC_BITS[idx]); return }
            val table = when { nC < 2 -> 0; nC < 4 -> 1; nC < 8 -> 2; else -> 3 }
            out.u(CavlcTables.COEFF_LEN[table][idx], CavlcTables.COEFF_BITS[table][idx])
        }
        /**
         * The prefix is written as that many zero bits followed by a 1, then the suffix. With
         * levelCode 5 and suffixLength 1, prefix 2 and suffix 1 give 0011.
         */
        fun level(levelCodeIn: Int, suffixLengthIn: Int) {
            // эскейп-префикс + суффикс
            var levelCode = levelCodeIn; var suffixLength = suffixLengthIn
            var levelPrefix: Int; var levelSuffix: Int
            if (suffixLength == 0) {
                when {
                    levelCode < 14 -> { levelPrefix = levelCode; levelSuffix = 0; suffixLength = 0 }
                    // With suffixLength 0, codes 14..29 use prefix 14 and a 4-bit suffix, so 20
                    // becomes prefix 14 with suffix 6; larger codes escape to prefix 15 with 12
                    // bits.
                    levelCode < 30 -> { levelPrefix = 14; levelSuffix = levelCode - 14; suffixLength = 4 }
                    else -> { levelPrefix = 15; levelSuffix = levelCode - 30; suffixLength = 12 }
                }
            } else {
                if ((levelCode shr suffixLength) < 15) {
                    levelPrefix = levelCode shr suffixLength
                    levelSuffix = levelCode and ((1 shl suffixLength) - 1)
                } else {
                    levelPrefix = 15; levelSuffix = levelCode - (15 shl suffixLength); suffixLength = 12
                }
            }
            // Throws IllegalStateException if the suffix does not fit in suffixLength bits.
            check(levelSuffix < (1 shl suffixLength) || suffixLength == 0) { "уровень вне Baseline: levelCode $levelCode" }
            out.u(levelPrefix, 0); out.u(1, 1)
            if (suffixLength > 0) out.u(suffixLength, levelSuffix)
        }

        /**
         * Both counts available: rounded mean, so 3 and 4 give 4; one available: that count;
         * neither: 0.
         */
        fun nc(a: Int, b: Int): Int = when { a >= 0 && b >= 0 -> (a + b + 1) shr 1; a >= 0 -> a; b >= 0 -> b; else -> 0 }
    }

    /**
     * Scales the magnitude in Long to avoid Int overflow, adds the offset, shifts, caps at
     * MAX_LEVEL, and restores the sign.
     */
    private fun quant(c: Int, mf: Int, off: Int, qb: Int): Int { val s = if (c < 0) -1 else 1; return s * ((abs(c).toLong() * mf + off) shr qb).toInt().coerceAtMost(MAX_LEVEL) }

    /**
     * Unnormalized 4x4 integer core transform, rows then columns, in place; the normalization is
     * carried by MF.
     */
    private fun forward(b: IntArray) {
        for (i in 0..3) { val a = b[i*4]; val d = b[i*4+3]; val s0 = a + d; val sg = a - d; val t1 = b[i*4+1]; val t2 = b[i*4+2]; val s1 = t1 + t2; val u = t1 - t2
            b[i*4] = s0 + s1; b[i*4+2] = s0 - s1; b[i*4+1] = 2*sg + u; b[i*4+3] = sg - 2*u }
        for (j in 0..3) { val a = b[j]; val d = b[12+j]; val s0 = a + d; val sg = a - d; val t1 = b[4+j]; val t2 = b[8+j]; val s1 = t1 + t2; val u = t1 - t2
            b[j] = s0 + s1; b[8+j] = s0 - s1; b[4+j] = 2*sg + u; b[12+j] = sg - 2*u }
    }
    /**
     * Inverse core transform with halved odd terms; the column pass ends with (x+32)>>6, which
     * undoes the dequantization scale.
     */
    private fun inverse(d: IntArray) {
        for (i in 0..3) { val a = d[i*4]; val e = d[i*4+2]; val s0 = a + e; val se = a - e; val t1 = d[i*4+1]; val t3 = d[i*4+3]; val s1 = (t1 shr 1) - t3; val sg = t1 + (t3 shr 1)
            d[i*4] = s0 + sg; d[i*4+1] = se + s1; d[i*4+2] = se - s1; d[i*4+3] = s0 - sg }
        for (j in 0..3) { val a = d[j]; val e = d[8+j]; val s0 = a + e; val se = a - e; val t1 = d[4+j]; val t3 = d[12+j]; val s1 = (t1 shr 1) - t3; val sg = t1 + (t3 shr 1)
            d[j] = (s0 + sg + 32) shr 6; d[4+j] = (se + s1 + 32) shr 6; d[8+j] = (se - s1 + 32) shr 6; d[12+j] = (s0 - sg + 32) shr 6 }
    }
    /**
     * Unnormalized 4x4 Hadamard, rows then columns, used in both directions: an all-ones input
     * gives 16 at b[0] and zeros elsewhere.
     */
    private fun hadamard4(b: IntArray) {
        for (i in 0..3) { val a = b[i*4]; val c = b[i*4+1]; val s0 = a + c; val m0 = a - c; val e = b[i*4+2]; val g = b[i*4+3]; val s1 = e + g; val m1 = e - g
            b[i*4] = s0 + s1; b[i*4+1] = s0 - s1; b[i*4+2] = m0 - m1; b[i*4+3] = m0 + m1 }
        for (j in 0..3) { val a = b[j]; val c = b[4+j]; val s0 = a + c; val m0 = a - c; val e = b[8+j]; val g = b[12+j]; val s1 = e + g; val m1 = e - g
            b[j] = s0 + s1; b[4+j] = s0 - s1; b[8+j] = m0 - m1; b[12+j] = m0 + m1 }
    }
}
