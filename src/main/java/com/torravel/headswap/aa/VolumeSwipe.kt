package com.torravel.headswap.aa

import android.view.MotionEvent

/**
 * Жест громкости поверх видео AA: двумя пальцами в правой зоне экрана, свайп ВВЕРХ = +1 шаг,
 * ВНИЗ = -1 шаг, шаг ~8% высоты экрана; свайпить можно много раз подряд без отрыва пальцев.
 * После подъёма одного из пальцев остальные события жеста проглатываются до подъёма последнего.
 */
class VolumeSwipe(
    private val onCancel: () -> Unit,
    private val onStep: (Int) -> Unit
) {
    private enum class State { IDLE, ACTIVE, DRAIN }

    private val lock = Any()
    private var state = State.IDLE
    private var anchorY = 0

    // Шаг в пикселях - от высоты экрана в начале жеста.
    private var stepPx = 1

    companion object {
        /** Зона жеста: правая доля ширины видео. */
        const val ZONE = 0.3f

        /** Шаг в долях высоты видео. */
        const val STEP = 1f / 12f
    }

    fun onTouch(
        action: Int,
        x: Int,
        y: Int,
        px: Int,
        py: Int,
        w: Int,
        h: Int,
        enabled: Boolean
    ): Boolean {
        // The lock serialises onTouch and reset. onCancel and onStep run while it is held.
        synchronized(lock) {
            val kind = action and MotionEvent.ACTION_MASK
            // If the second pointer is at exactly (0,0), it reads as a single touch.
            val multitouch = px != 0 || py != 0
            when (state) {
                State.IDLE -> {
                    // A gesture starts only when an extra finger lands. A zero-sized view is
                    // ignored.
                    if (enabled && kind == MotionEvent.ACTION_POINTER_DOWN && w > 0 && h > 0) {
                        // With w = 1000 the zone starts at x = 700, and both fingers must be in
                        // it.
                        val edge = w - ZONE * w
                        val inZone = x >= edge && (!multitouch || px >= edge)
                        if (inZone) {
                            state = State.ACTIVE
                            // Here h = 720 gives 60 px per step. The floor of 1 stops a zero step
                            // from making the loops below endless.
                            stepPx = (h * STEP).toInt().coerceAtLeast(1)
                            // Середина между пальцами, либо сам палец.
                            anchorY = if (multitouch) (y + py) / 2 else y
                            // onCancel runs once, before any step, and the event is consumed.
                            onCancel()
                            return true
                        }
                    }
                    return false // не наш жест - событие идёт дальше
                }

                State.ACTIVE, State.DRAIN -> when (kind) {
                    // A fresh ACTION_DOWN means the last gesture never ended. The state resets,
                    // and the event passes on without starting a new gesture.
                    MotionEvent.ACTION_DOWN -> {
                        state = State.IDLE
                        return false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (state == State.ACTIVE && multitouch) {
                            val cy = (y + py) / 2
                            var steps = 0
                            // Moving up gives positive steps. The anchor moves only by whole
                            // steps, so any remainder carries over: with a step of 60, anchor 300
                            // and cy 170, the result is +2 and the anchor becomes 180.
                            while (anchorY - cy >= stepPx) { anchorY -= stepPx; steps++ }
                            while (cy - anchorY >= stepPx) { anchorY += stepPx; steps-- }
                            if (steps != 0) onStep(steps)
                        }
                        return true
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        // Оставшийся палец больше не управляет громкостью.
                        state = State.DRAIN
                        return true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        state = State.IDLE
                        return true
                    }
                    else -> return true
                }
            }
        }
    }

    /** Сброс жеста. */
    fun reset() = synchronized(lock) { state = State.IDLE }
}
