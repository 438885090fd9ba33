/*
 * Converts interleaved stereo PCM16 into mono at a third of the frame rate. It averages the two
 * channels, smooths them with a six-tap FIR and keeps every third result. The tap window and phase
 * persist between process calls, so one instance must serve one continuous stream.
 */
package com.torravel.headswap.dex

/**
 * Стерео PCM16 little-endian -> mono PCM16 little-endian
 * с FIR-фильтром и децимацией в 3 раза.
 */
class NavPcmDownmix {

    private val window = IntArray(TAPS.size)

    private var phase = 0

    fun process(stereo: ByteArray, length: Int = stereo.size): ByteArray {
        require(length in 0..stereo.size && length % 4 == 0) {
            "нужны целые стерео-кадры PCM16"
        }
        // Frames left pending by earlier calls count here. With phase 2 and 8 bytes (two frames),
        // (2 + 2) / 3 gives one output sample, which is 2 bytes.
        val outBytes = ((phase + length / 4) / DECIMATION) * 2
        val out = ByteArray(outBytes)
        var o = 0

        for (f in 0 until length / 4) {
            val left = sample(stereo, f * 4)
            val right = sample(stereo, f * 4 + 2)

            // Среднее двух каналов.
            val mono = (left + right shr 1)

            System.arraycopy(window, 1, window, 0, window.size - 1)
            window[window.size - 1] = mono
            phase += 1
            if (phase < DECIMATION) continue
            phase = 0

            var acc = 0
            for (k in TAPS.indices) acc += window[k] * TAPS[k]
            // The taps add up to TAP_SUM, so a constant input passes through unchanged.
            val y = (acc / TAP_SUM).coerceIn(-32768, 32767)

            out[o++] = y.toByte()
            out[o++] = (y shr 8).toByte()
        }
        return out
    }

    private fun sample(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)

    private companion object {
        const val DECIMATION = 3
        const val TAP_SUM = 12

        val TAPS = intArrayOf(1, 2, 3, 3, 2, 1)
    }
}
