package com.torravel.headswap.launcher

/** Detects a second back press that follows the first within [WINDOW_MS]. */
internal object DoubleBack {
    /** Longest gap, inclusive, between the two presses of a double back. */
    const val WINDOW_MS: Long = 1500

    /**
     * A prevAt of zero counts as no earlier press, and a negative gap from a clock running
     * backwards never matches.
     */
    fun isDouble(prevAt: Long, now: Long): Boolean = prevAt > 0 && now - prevAt in 0..WINDOW_MS
}
