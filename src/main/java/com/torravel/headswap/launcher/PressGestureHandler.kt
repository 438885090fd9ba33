package com.torravel.headswap.launcher

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Builds the single pointer-input handler for a pressable. Each gesture consumes the first
 * down, tracks that pointer until it lifts, then runs the swipe handler, a long press or a tap.
 */
internal fun pressGestureHandler(
    on: State<Boolean>,
    press: State<(() -> Unit)?>,
    shareMoves: State<Boolean>,
    pressed: MutableState<Boolean>,
    swipe: State<((Float, Float) -> Boolean)?>,
    long: State<(() -> Unit)?>,
    longMs: Long,
    tap: State<() -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        val down = awaitFirstDown()
        // Disabled: the down stays unconsumed for parents, and no press state or callback runs.
        if (!on.value) return@awaitEachGesture
        down.consume()
        pressed.value = true
        press.value?.invoke()
        var moved = false
        var up: PointerInputChange? = null
        while (true) {
            val ev = awaitPointerEvent()
            // If the tracked pointer drops out of the event, the loop ends with up still null, so
            // nothing fires.
            val change = ev.changes.firstOrNull { it.id == down.id } ?: break
            // Shared surfaces keep every move (unconsumed) so inner gestures still work
            // mid-press; otherwise the move is consumed.
            if (!shareMoves.value) change.consume()
            else if (!moved && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                moved = true
                pressed.value = false // moved away: off-target, never activates
            }
            if (!change.pressed) {
                up = change
                break
            }
        }
        // Cleared on every exit path, including when the pointer vanished without lifting.
        pressed.value = false
        if (up == null) return@awaitEachGesture
        val offset = up.position - down.position
        // The swipe handler sees every completed gesture, even a moved one; returning true
        // suppresses tap and long press.
        val consumed = swipe.value?.invoke(offset.x, offset.y) == true
        if (consumed || moved) return@awaitEachGesture // swipe / off-target: never tap/long-press
        // A long press is only possible when a long handler is set; otherwise the hold time is
        // ignored and it taps.
        if (PressLogic.classify(down.uptimeMillis, up.uptimeMillis, long.value != null, longMs) == Press.LONG) long.value?.invoke() else tap.value()
    }
}
