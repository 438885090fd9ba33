package com.torravel.headswap.launcher

/**
 * Pure input→intent mapping, so the rules that decide what a raw keyevent
 * or a rotary tick does are unit-tested without an activity or display.
 *
 * Keycodes are Android constants (pure numbers) — this file imports
 * nothing from android.* and runs on a bare JVM.
 */
object KnobLogic {
    /** Window in which two HOME presses count as a double-press. */
    const val DOUBLE_HOME_MS = 700L

    /** Hardware keyevent code → abstract [Knob]; null = ignore. */
    fun forKey(keycode: Int): Knob? = when (keycode) {
        3 -> Knob.HOME // KEYCODE_HOME
        // KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER
        23, 66, 160 -> Knob.OK
        19 -> Knob.UP // KEYCODE_DPAD_UP
        20 -> Knob.DOWN // KEYCODE_DPAD_DOWN
        21 -> Knob.LEFT // KEYCODE_DPAD_LEFT
        22 -> Knob.RIGHT // KEYCODE_DPAD_RIGHT
        209 -> Knob.MUSIC // KEYCODE_MUSIC
        65538 -> Knob.NAVI // vendor key code
        else -> null
    }

    /** A rotary tick: positive → NEXT, negative → PREVIOUS, zero → null. */
    fun forRotary(delta: Int): Knob? = when {
        // Only the sign counts, so a delta of 3 still yields a single NEXT.
        delta > 0 -> Knob.NEXT
        delta < 0 -> Knob.PREVIOUS
        else -> null
    }

    /**
     * Knob → the DPad platform keycode it maps to, or null if not
     * expressible as a DPad key.
     */
    fun windowKey(k: Knob): Int? = when (k) {
        // A rotary step moves focus like a vertical DPad key, with NEXT acting as DOWN.
        Knob.NEXT, Knob.DOWN -> 20 // KEYCODE_DPAD_DOWN
        Knob.PREVIOUS, Knob.UP -> 19 // KEYCODE_DPAD_UP
        Knob.LEFT -> 21 // KEYCODE_DPAD_LEFT
        Knob.RIGHT -> 22 // KEYCODE_DPAD_RIGHT
        // HOME, NAVI and MUSIC have no DPad key and fall through to null.
        Knob.OK -> 23 // KEYCODE_DPAD_CENTER
        else -> null
    }

    /** The directional/scroll subset — knobs that move the home grid. */
    fun moves(k: Knob): Boolean = k in setOf(
        Knob.NEXT, Knob.PREVIOUS, Knob.UP, Knob.DOWN, Knob.LEFT, Knob.RIGHT,
    )

    /** True when [nowMs] is within [DOUBLE_HOME_MS] after [previousMs]. */
    fun doubleHome(previousMs: Long, nowMs: Long): Boolean =
        previousMs > 0 && nowMs - previousMs in 0..DOUBLE_HOME_MS
}
