/*
 * Re-times bursts of plain single-pointer MOVE events into an even stream for sink. onTouch
 * detects bursts from arrival gaps, sends each burst's first event at once and queues the rest.
 * arm keeps one timer, which releases the queue head and re-arms itself. A new burst or any
 * non-MOVE event first flushes whatever is still queued, so event order is kept. All state,
 * including the timer callbacks, is guarded by lock.
 */
package com.torravel.headswap.aa

import android.view.MotionEvent

/** Выравнивает пачки MOVE-событий: первое событие пачки уходит сразу, остальные
 *  раздаются равномерно по интервалу между пачками (arrival_k = start +
 *  sent·interval/burstSize). Прочие события уходят сразу, после хвоста очереди. */
class TouchBurstPacer(
    private val clockMs: () -> Long,
    private val schedule: (delayMs: Long, task: Runnable) -> MicTimerHandle,
    private val sink: (Int, Int, Int, Int, Int) -> Unit,
) {
    private class PacedTouch(val action: Int, val x: Int, val y: Int, val px: Int, val py: Int)

    private val lock = Any()
    private val queue = ArrayDeque<PacedTouch>()
    private var lastArrival = NEVER; private var burstStart = NEVER
    private var burstSize = 0; private var sent = 0
    private var tick: MicTimerHandle? = null; private var gen = 0
    private var interval = DEFAULT_INTERVAL_MS; var bursts = 0; private set

    fun onTouch(action: Int, x: Int, y: Int, px: Int, py: Int) {
        synchronized(lock) {
            // Only an ACTION_MOVE with zero px and py and no bits above the low byte counts as a
            // move and is paced.
            val isMove = (action and 0xFF) == MotionEvent.ACTION_MOVE &&
                    px == 0 && py == 0 && action ushr 8 == 0
            if (!isMove) {                   // не-MOVE: сначала хвост очереди,
                flushLocked()                //  затем само событие без задержки
                resetBurst()
                sink(action, x, y, px, py)
                return
            }
            val now = clockMs()
            val newBurst = now - lastArrival > BURST_GAP_MS
            lastArrival = now
            if (newBurst) {
                val start = burstStart
                if (start != NEVER) {
                    if (burstSize > 1) bursts++
                    // интервал усредняется с новым гэпом между пачками, только если
                    // гэп не длиннее 1.5 интервала; результат в MIN..MAX
                    val gap = now - start
                    // For example, interval 196 and gap 200 (not above 294) give (196 + 200 + 1) /
                    // 2 = 198. A gap of 400 leaves interval unchanged.
                    if (gap <= interval * 3 / 2)
                        interval = ((interval + gap + 1) / 2).coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
                }
                flushLocked()
                burstStart = now; burstSize = 1; sent = 1
                sink(action, x, y, px, py)   // первое событие пачки — сразу
            } else {
                burstSize++
                queue.addLast(PacedTouch(action, x, y, px, py))
                arm()
            }
        }
    }

    fun reset() = synchronized(lock) {
        queue.clear(); cancelTick(); resetBurst(); interval = DEFAULT_INTERVAL_MS
    }

    private fun arm() {
        cancelTick()
        if (queue.isEmpty()) return
        // burstSize keeps growing as events arrive, so later due times move closer together. For
        // example, start 1000, sent 1, interval 196 and burstSize 4 give due 1049.
        val dueMs = burstStart + sent * interval / burstSize
        // Each scheduled tick records the generation. cancelTick bumps gen, so a callback already
        // in flight sees a mismatch and does nothing.
        val g = ++gen
        tick = schedule((dueMs - clockMs()).coerceAtLeast(0), Runnable {
            synchronized(lock) {
                if (g != gen) return@synchronized
                tick = null
                queue.removeFirstOrNull()?.let {
                    sink(it.action, it.x, it.y, it.px, it.py)
                    sent++
                    arm()
                }
            }
        })
    }

    private fun flushLocked() {
        cancelTick()
        while (queue.isNotEmpty()) queue.removeFirst().let { sink(it.action, it.x, it.y, it.px, it.py) }
    }

    private fun cancelTick() {
        gen++; tick?.cancel(); tick = null
    }

    private fun resetBurst() {
        lastArrival = NEVER; burstStart = NEVER; burstSize = 0; sent = 0
    }

    companion object {
        const val BURST_GAP_MS = 7L       // больший разрыв между событиями — новая пачка
        /**
         * A quarter of Long.MIN_VALUE keeps now - NEVER from overflowing, so the first move after
         * a reset always starts a burst.
         */
        private const val NEVER = Long.MIN_VALUE / 4
        const val MIN_INTERVAL_MS = 30L
        const val MAX_INTERVAL_MS = 300L
        const val DEFAULT_INTERVAL_MS = 196L
    }
}
