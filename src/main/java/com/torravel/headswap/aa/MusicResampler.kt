package com.torravel.headswap.aa

import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Понижение частоты stereo S16 LE с 48 кГц до [outRate] (полифазный Kaiser-sinc фильтр).
 *
 * Интерполяция в L=outRate/gcd раз, децимация в M=48000/gcd раз; каждый выходной сэмпл —
 * свёртка из [TAPS_PER_PHASE] отсчётов с коэффициентами своей фазы.
 */
class MusicResampler(val outRate: Int) {

    /**
     * Example: outRate 44100 gives gcd 300, up 147, down 160. Output 32000 gives up 2, down 3.
     */
    private val up: Int                      // коэффициент интерполяции
    private val down: Int                    // коэффициент децимации
    private val coef: FloatArray             // [up * TAPS_PER_PHASE], по фазам подряд
    private val hist = ShortArray(HIST * 2)  // последние HIST стерео-кадров предыдущего блока
    /**
     * Phase and history carry across process calls, so one instance serves one continuous stream;
     * call reset between streams.
     */
    private var pos = 0                      // фаза следующего выходного сэмпла
    private var work = ShortArray(0)         // переиспользуемый буфер в process()

    init {
        // Downsampling only: 48000 itself is rejected.
        require(outRate in 1 until IN_RATE) { "outRate=$outRate" }
        val g = gcd(IN_RATE, outRate)
        up = outRate / g
        down = IN_RATE / g
        coef = design(up, outRate)
    }

    /** Сброс истории фильтра и фазы. */
    fun reset() { hist.fill(0); pos = 0 }

    /** stereo S16 LE 48 кГц на входе => stereo S16 LE [outRate] на выходе. */
    fun process(pcm: ByteArray): ByteArray {
        // Four bytes per stereo frame; bytes of a trailing partial frame are ignored.
        val inFrames = pcm.size / 4
        if (inFrames == 0) return ByteArray(0)
        var buf = work
        val needS = (inFrames + HIST) * 2
        if (buf.size < needS) { buf = ShortArray(needS); work = buf }
        // история предыдущего блока перед новыми отсчётами
        System.arraycopy(hist, 0, buf, 0, HIST * 2)
        var o = HIST * 2
        for (i in 0 until inFrames * 4 step 4) {
            buf[o++] = (((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8))).toShort()
            buf[o++] = (((pcm[i + 2].toInt() and 0xff) or (pcm[i + 3].toInt() shl 8))).toShort()
        }
        val lastNeeded = inFrames.toLong() * up
        // p counts positions on the upsampled grid, and an output is made while p < inFrames*up.
        // Example: up 2, down 3, pos 0, 3 frames gives n = 2, at p 0 and 3.
        val n = if (lastNeeded > pos) ((lastNeeded - pos - 1) / down + 1).toInt() else 0
        val out = ByteArray(n * 4)
        var p = pos
        var op = 0
        for (j in 0 until n) {
            val m = p / up                          // индекс входа
            val ph = (p - up * m) * TAPS_PER_PHASE  // начало коэффициентов фазы
            var accL = 0f; var accR = 0f
            var k = (m + HIST) * 2                  // от самого нового отсчёта назад
            // Taps reach back to frame m-31, which still lands in the history because HIST =
            // TAPS_PER_PHASE - 1.
            for (t in 0 until TAPS_PER_PHASE) {
                val hk = coef[ph + t]
                accL += buf[k] * hk; accR += hk * buf[k + 1]
                k -= 2
            }
            val l = sat(accL); val r = sat(accR)
            out[op++] = l.toByte(); out[op++] = (l shr 8).toByte()
            out[op++] = r.toByte(); out[op++] = (r shr 8).toByte()
            p += down
        }
        // The overshoot, always in 0 until down, is the starting position of the next block.
        pos = (p - lastNeeded).toInt()
        // Keeps the last HIST frames of buf. With fewer new frames than HIST, part of the old
        // history carries over.
        System.arraycopy(buf, inFrames * 2, hist, 0, HIST * 2)
        return out
    }

    private fun sat(v: Float): Int { val r = Math.round(v); return if (r > 32767) 32767 else if (r < -32768) -32768 else r }

    companion object {
        const val IN_RATE = 48000
        const val TAPS_PER_PHASE = 32
        const val KAISER_BETA = 6.0
        /**
         * Cutoff is 0.42 of the output rate, below its Nyquist 0.5: about 18.5 kHz for 44100.
         */
        const val CUTOFF_RATIO = 0.42
        private const val HIST = 31

        private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

        // модифицированная функция Бесселя нулевого порядка (ряд)
        private fun bessel0(x: Double): Double {
            var sum = 1.0; var term = 1.0
            var k = 1
            while (k < 50) { term *= (x / (2 * k)) * (x / (2 * k)); sum += term; if (term < sum * 1e-12) break; k++ }
            return sum
        }

        // Kaiser-sinc ФНЧ, разложенный по фазам; каждая фаза нормирована на единичное усиление
        private fun design(up: Int, outRate: Int): FloatArray {
            val L = up * TAPS_PER_PHASE
            val fc = outRate * CUTOFF_RATIO / (IN_RATE.toDouble() * up)
            val center = (L - 1) / 2.0
            val h = DoubleArray(L)
            for (n in 0 until L) {
                val x = n - center
                val sinc = if (x == 0.0) 2 * fc else sin(2 * Math.PI * fc * x) / (Math.PI * x)
                val r = x / center
                // max keeps sqrt from seeing tiny negatives caused by rounding at the window
                // edges.
                h[n] = sinc * bessel0(sqrt(max(0.0, 1 - r * r)) * KAISER_BETA) / bessel0(KAISER_BETA)
            }
            val flat = FloatArray(L)
            for (phase in 0 until up) {
                var sum = 0.0
                // Each phase sums to 1, so a constant input comes out unchanged whatever the
                // phase.
                for (t in 0 until TAPS_PER_PHASE) sum += h[up * t + phase]
                for (t in 0 until TAPS_PER_PHASE) flat[phase * TAPS_PER_PHASE + t] = (h[up * t + phase] / sum).toFloat()
            }
            return flat
        }
    }
}
