/*
 * Filters interleaved 16-bit little-endian PCM in place through up to seven cascaded peaking
 * biquads per channel. A ramped preamp gain is applied before the filters and a soft limiter after
 * them. update normalizes the settings and, only when they differ, recompute rebuilds the
 * coefficients, the active-band list and a new gain ramp. process first calls enterBypass, where
 * flat settings leave the buffer untouched. Otherwise, for each frame, rampFrame advances the gain
 * once and sample runs every channel through the active bands, keeping per-channel state in z1 and
 * z2.
 */
package com.torravel.headswap.aa

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tanh

/**
 * 7-полосный эквалайзер для 16-битного PCM на peaking-биквадах.
 *
 * Пре-амп меняется плавно (ramp ~20 мс), выход проходит через мягкий
 * лимитер. Плоские настройки — точный passthrough. Коэффициенты
 * пересчитываются от частоты дискретизации.
 */
class Equalizer(
    private val rate: Int = 48000,
    private val chans: Int = 2,
) {
    private var settings: EqSettings = EqSettings()
    private var preGain: Double = 1.0
    /**
     * The gain applied right now; it moves toward preGain by rampStep once per frame while
     * rampLeft is above zero.
     */
    private var curGain: Double = 1.0
    private var rampStep: Double = 0.0
    private var rampLeft: Int = 0
    /**
     * Ascending indices of the bands with nonzero gain below 0.45·rate; sample filters through
     * only these.
     */
    private var active: IntArray = IntArray(0)
    private val b0 = DoubleArray(BANDS); private val b1 = DoubleArray(BANDS); private val b2 = DoubleArray(BANDS)
    private val a1 = DoubleArray(BANDS); private val a2 = DoubleArray(BANDS)
    /**
     * Channel-major state at index c*BANDS + i, so channel 1, band 3 sits at 10.
     */
    private val z1 = DoubleArray(BANDS * chans); private val z2 = DoubleArray(BANDS * chans)
    /**
     * Starts true so the first non-flat process call clears the filter state.
     */
    private var bypassed = true

    fun update(s: EqSettings) {
        val n = s.normalized()
        // Unchanged settings skip recompute, so a running ramp and the filter history are not
        // restarted.
        if (n == settings) return
        settings = n
        recompute()
    }

    private fun recompute() {
        preGain = 10.0.pow(settings.preamp / 20.0)
        // At 48000 Hz this is 960 frames; max(1, …) keeps the step division valid for rates below
        // 50.
        rampLeft = max(1, rate / 50) // ~20 мс
        // The ramp starts from the current gain, so a change mid-ramp continues without a jump;
        // for example, −6 dB from 1.0 gives about −0.00052 per frame.
        rampStep = (preGain - curGain) / rampLeft

        val act = ArrayList<Int>()
        for (i in 0 until BANDS) {
            val gain = settings.bands[i]
            val f = EQ_FREQS[i].toDouble()
            // At 48000 Hz the limit is 21600, so all bands pass; at 22050 Hz it is 9922.5 and the
            // 16000 band is skipped.
            if (gain == 0 || f >= rate * 0.45) continue // полосы выше 0.45·fs пропускаются
            val bigA = 10.0.pow(gain / 40.0) // амплитуда полосы
            // Peaking-биквад (cookbook).
            val w0 = 2.0 * PI * f / rate
            val sn = sin(w0)
            val cs = cos(w0)
            val alpha = sn / (2.0 * Q)
            // Every coefficient is divided by a0, so the recursion in sample assumes a0 = 1.
            val ia0 = 1.0 + alpha / bigA
            b0[i] = (1.0 + alpha * bigA) / ia0
            b1[i] = (-2.0 * cs) / ia0
            b2[i] = (1.0 - alpha * bigA) / ia0
            a1[i] = (-2.0 * cs) / ia0
            a2[i] = (1.0 - alpha / bigA) / ia0
            act.add(i)
        }
        // Нулим состояния выключенных полос.
        for (i in 0 until BANDS) if (i !in act) for (c in 0 until chans) {
            z1[c * BANDS + i] = 0.0; z2[c * BANDS + i] = 0.0
        }
        active = act.toIntArray()
    }

    /** In-place обработка 16-битных little-endian сэмплов, чередующихся по каналам. */
    fun process(pcm: ByteArray, offset: Int = 0, length: Int = pcm.size - offset) {
        if (enterBypass()) return
        var p = offset
        // Integer division drops a trailing partial frame, whose bytes stay unchanged.
        val frames = length / (chans * 2)
        repeat(frames) {
            rampFrame()
            for (c in 0 until chans) {
                val v = (pcm[p].toInt() and 0xFF) or (pcm[p + 1].toInt() shl 8)
                val out = sample(v.toShort(), c)
                pcm[p] = out.toByte(); pcm[p + 1] = (out shr 8).toByte()
                p += 2
            }
        }
    }

    /**
     * The last step snaps to preGain so rounding drift cannot remain.
     */
    private fun rampFrame() { if (rampLeft > 0) { curGain += rampStep; rampLeft--; if (rampLeft == 0) curGain = preGain } }

    private fun enterBypass(): Boolean {
        // Resetting to unity here means the next non-flat settings ramp from 1.0.
        if (settings.isFlat()) { bypassed = true; curGain = 1.0; rampLeft = 0; return true }
        if (bypassed) { z1.fill(0.0); z2.fill(0.0); bypassed = false }
        return false
    }

    private fun sample(s: Short, c: Int): Int {
        var u = (s / 32768.0) * curGain // с плавным пре-ампом
        val base = c * BANDS
        for (i in active) {
            val idx = base + i
            // Transposed direct form II: the output uses the old z1, then both states are updated.
            val out = b0[i] * u + z1[idx]
            z1[idx] = b1[i] * u - a1[i] * out + z2[idx]
            z2[idx] = b2[i] * u - a2[i] * out
            u = out
        }
        // Мягкий предел: колено 0.891 (-1.0 дБ), выше — сжатый участок до 1.0.
        return (softLimit(u) * Short.MAX_VALUE).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }

    companion object {
        const val BANDS = 7
        const val Q = 1.0
        private const val KNEE = 0.891        // 10^(-1.0 dB/20); выше — сжатая ветка

        /**
         * |x| <= KNEE — passthrough, выше — tanh-хвост в [KNEE, 1].
         */
        fun softLimit(x: Double): Double {
            val ax = abs(x)
            if (ax <= KNEE) return x
            // Continuous at KNEE and approaching 1.0 only asymptotically; the sign is restored
            // afterwards.
            val mag = KNEE + (1.0 - KNEE) * tanh((ax - KNEE) / (1.0 - KNEE))
            return if (x < 0.0) -mag else mag
        }
    }
}
