package com.torravel.headswap.launcher

/**
 * Throttle guard: a call is allowed only if at least [gapMs] passed since the
 * last allowed one (or time went backwards).
 */
class Debounce(private val gapMs: Long = PressLogic.DEBOUNCE_MS) {
    private var last = Long.MIN_VALUE

    fun allow(now: Long): Boolean {
        // A now earlier than last falls outside 0 until gapMs, so it is allowed.
        if (last != Long.MIN_VALUE && now - last in 0 until gapMs) return false
        last = now
        return true
    }
}
