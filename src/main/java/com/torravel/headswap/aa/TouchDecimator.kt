package com.torravel.headswap.aa

import android.view.MotionEvent

/** Прореживает MOVE в every раз: каждое every-е уходит сразу, остальные
 *  придерживаются (хранится последнее) и отдаются перед следующим не-MOVE
 *  событием. Прочие события пересылаются мгновенно. */
class TouchDecimator(private val sink: (Int, Int, Int, Int, Int) -> Unit) {
    private val lock = Any()
    private var pending: PendingTouch? = null
    private var count = 0

    fun onTouch(action: Int, x: Int, y: Int, px: Int, py: Int, every: Int) {
        synchronized(lock) {
            val isMove = (action and 0xFF) == MotionEvent.ACTION_MOVE &&
                    px == 0 && py == 0 && action ushr 8 == 0
            // When every is 1 or less, decimation is disabled. A held MOVE is sent before the
            // current event, and counting restarts.
            if (every <= 1 || !isMove) {
                flushLocked()
                count = 0
                sink(action, x, y, px, py)
                return
            }
            // With every 2, the 1st, 3rd and 5th MOVE go out at once. A held MOVE is overwritten
            // by the next held one and discarded when an immediate one is sent.
            if (count++ % every == 0) {   // каждое every-е — сразу
                pending = null
                sink(action, x, y, px, py)
            } else {                      // придержан до следующей отправки
                pending = PendingTouch(action, x, y, px, py)
            }
        }
    }

    fun reset() = synchronized(lock) {
        // The held event is discarded without being sent.
        count = 0; pending = null
    }

    private fun flushLocked() {
        pending?.also {
            pending = null
            sink(it.action, it.x, it.y, it.px, it.py)
        }
    }

    private class PendingTouch(val action: Int, val x: Int, val y: Int, val px: Int, val py: Int)
}
