/*
 * Shared band centre frequencies, plus the dB limits for band and preamp gains.
 */
@file:JvmName("EqualizerKt")

package com.torravel.headswap.aa

// Центры полос EQ (Гц).
val EQ_FREQS = intArrayOf(63, 160, 400, 1000, 2500, 6300, 16000)
const val EQ_BAND_MAX: Int = 12
const val EQ_BAND_MIN: Int = -12
const val EQ_PREAMP_MAX: Int = 6
const val EQ_PREAMP_MIN: Int = -12
