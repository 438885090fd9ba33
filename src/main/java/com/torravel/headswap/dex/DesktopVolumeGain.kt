/*
 * Maps a volume index to a linear gain across a 40 dB range and scales 16-bit PCM by it.
 */
package com.torravel.headswap.dex

import kotlin.math.pow
import kotlin.math.roundToInt

internal object DesktopVolumeGain {
    const val RANGE_DB = 40f

    fun forIndex(index: Int, max: Int): Float =
        if (max <= 0 || index >= max) 1f
        else if (index <= 0) 0f
        else 10.0.pow((-RANGE_DB * (1f - index / max.toFloat()) / 20f).toDouble()).toFloat()

    // Scales little-endian 16-bit samples in place using a 16.16 fixed-point factor.
    fun apply(pcm: ByteArray, gain: Float) {
        if (gain >= 1f) return
        // A gain of 0.5 becomes 32768, and each sample is then multiplied by it and shifted right
        // 16 bits.
        val factor = (gain * 65536f).roundToInt()
        for (i in 0 until pcm.size - 1 step 2) {
            val sample = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toLong()
            val scaled = ((sample * factor) shr 16).toInt()
            pcm[i] = scaled.toByte()
            pcm[i + 1] = (scaled shr 8).toByte()
        }
    }
}
