package com.torravel.headswap.aa

import java.util.concurrent.ExecutorService
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Строит свой IDR под лимит [target] байт.
 *
 * 1. Если даже по грубой оценке (PCM-макроблоки по [PCM_BYTES], остальные по 3 байта) кадр влезает
 *    в лимит, он собирается сразу через [IdrSplice.buildIdr].
 *
 * 2. Иначе кадр кодируется через [IdrIntra] начиная с [qp], на котором закончил прошлый IDR.
 *    Если результат больше лимита, QP поднимается (не больше трёх попыток и не выше [MAX_QP]).
 *
 * [qp] держим между кадрами: если кадр вышел меньше половины лимита, следующий начнёт на 2 ниже,
 * но не ниже [minQp].
 */
class IdrBuilder(
    private val pool: ExecutorService,
    private val slices: Int,
    val target: Int = TARGET_BYTES,
    private val minQp: Int = MIN_QP,
    startQp: Int = START_QP,
) {
    @Volatile
    var qp = max(startQp, minQp)
        private set

    @Throws(Exception::class)
    fun build(job: IdrSplicer.Job, pic: IdrSplice.Picture): IdrSplice.Result {
        val sps = job.sps
        val mbs = sps.wMbs * sps.hMbs
        val pcm = IdrSplice.pcmCount(pic, sps)
        // Upper bound with 64 bytes of headroom. Example: 8160 macroblocks with no PCM gives 8160
        // * 3 + 64 = 24_544 bytes.
        if (pcm * PCM_BYTES + (mbs - pcm) * 3 + 64 <= target) {
            val fast = IdrSplice.buildIdr(pic, sps, job.pps, job.idrPicId)
            // buildIdr returns a bare NAL, so the start code is added here. The join in the encode
            // path adds start codes itself.
            return IdrSplice.Result(START + fast.nal, fast.i16, fast.pcm)
        }
        var q = qp
        var nal: ByteArray
        var tries = 0
        while (true) {
            val coded = IdrIntra.encode(pic, sps, job.pps, job.idrPicId, q, slices, pool)
            nal = IdrSplicer.join(coded.slices)
            // There are at most three encodes. The last result is returned even if it is still
            // over target.
            if (nal.size <= target || ++tries >= 3 || q >= MAX_QP) break
            // шаг QP: +6 на каждое удвоение превышения размера
            val errBits = 6 * ln(nal.size.toDouble() / target) / ln(2.0)
            val step = ceil(errBits).toInt().coerceIn(2, 12)
            q = min(q + step, MAX_QP)
        }
        // The next IDR starts from the QP that ended this one, lowered by 2 only when this one
        // came out well under the limit.
        qp = if (nal.size < target / 2) (q - 2).coerceAtLeast(minQp) else q
        // Every macroblock is counted as i16, with none as PCM.
        return IdrSplice.Result(nal, mbs, 0, q)
    }

    companion object {
        const val TARGET_BYTES = 300_000
        private const val PCM_BYTES = 388
        const val START_QP = 22
        const val MIN_QP = 18
        const val MAX_QP = 40

        private val START = byteArrayOf(0, 0, 0, 1)
    }
}
