/*
 * Turns single pointer actions on the DeX screen into the fuller sequence of mouse events to
 * inject, remembering held buttons between calls. events() checks the action, coordinates and
 * button mask, then builds a list of Event values through emit() and updates pressedButtons as it
 * goes. A down must come before a move or up for those to report held buttons. reset() clears the
 * held state without emitting anything.
 */
package com.torravel.headswap.dex

import android.view.MotionEvent

class DexMouseState(
    private val width: Int = DexUserServicePolicy.WIDTH,
    private val height: Int = DexUserServicePolicy.HEIGHT
) {
    init { DexUserServicePolicy.requireDimensions(width, height) }

    data class Event(
        val action: Int,
        val x: Int,
        val y: Int,
        val buttons: Int,
        val actionButton: Int = 0
    )

    /**
     * Bit mask of held buttons. When it is non-zero a press is open, which changes what downs,
     * moves, ups and cancels emit.
     */
    var pressedButtons: Int = 0
        private set

    /** Translates a pointer action into the sequence of mouse events to inject, tracking held buttons. */
    fun events(action: Int, x: Int, y: Int, buttons: Int): List<Event> {
        // These are MotionEvent DOWN, UP, MOVE, CANCEL and HOVER_MOVE. Any other action throws
        // IllegalArgumentException.
        require(action in setOf(0, 1, 2, 3, 7)) { "Недопустимое действие указателя" }
        require(x in 0 until width && y in 0 until height) {
            "Координаты за пределами экрана DeX"
        }
        // Only the primary, secondary and tertiary bits (1, 2, 4) may be set. For example, 8 fails
        // because 8 and 7 is 0.
        require((buttons and 7) == buttons) { "Недопустимая кнопка мыши" }
        val result = mutableListOf<Event>()
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // A second down while buttons are held first cancels the open gesture.
                if (pressedButtons != 0) emit(result, x, y, MotionEvent.ACTION_CANCEL, 0)
                emit(result, x, y, MotionEvent.ACTION_HOVER_MOVE, 0)
                // A down with no buttons counts as a primary click. Buttons 0 gives a DOWN with
                // mask 1, then one BUTTON_PRESS for 1.
                pressedButtons = buttons.takeIf { it != 0 } ?: MotionEvent.BUTTON_PRIMARY
                emit(result, x, y, action, pressedButtons)
                // There is one BUTTON_PRESS per held bit, lowest first, and each carries the full
                // mask. Buttons 3 yields presses for 1 and then 2, both with buttons 3.
                listOf(MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY)
                    .filter { pressedButtons and it != 0 }
                    .forEach { emit(result, x, y, MotionEvent.ACTION_BUTTON_PRESS, pressedButtons, it) }
            }
            // The caller's move kind is ignored. The emitted kind depends only on whether a button
            // is held.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                emit(
                    result, x, y,
                    if (pressedButtons == 0) MotionEvent.ACTION_HOVER_MOVE else MotionEvent.ACTION_MOVE,
                    pressedButtons
                )
            }
            MotionEvent.ACTION_UP -> {
                // An up with nothing held returns an empty list.
                if (pressedButtons != 0) {
                    listOf(MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY)
                        .filter { pressedButtons and it != 0 }
                        .forEach {
                            // The bit is cleared before emit, so each release reports the
                            // remaining mask. With 3 held, the release for 1 carries buttons 2 and
                            // the release for 2 carries buttons 0.
                            pressedButtons = pressedButtons and it.inv()
                            emit(result, x, y, MotionEvent.ACTION_BUTTON_RELEASE, pressedButtons, it)
                        }
                    emit(result, x, y, action, 0)
                    emit(result, x, y, MotionEvent.ACTION_HOVER_MOVE, 0)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel emits only when a press is open, but it always clears the mask.
                if (pressedButtons != 0) emit(result, x, y, action, 0)
                pressedButtons = 0
            }
        }
        return result
    }

    private fun emit(
        result: MutableList<Event>,
        x: Int,
        y: Int,
        action: Int,
        buttons: Int,
        actionButton: Int = 0
    ) = result.add(Event(action, x, y, buttons, actionButton))

    fun reset() { pressedButtons = 0 }
}
