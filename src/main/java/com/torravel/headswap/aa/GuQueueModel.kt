package com.torravel.headswap.aa

/**
 * Модель очереди кадров: уровень растет на 1 за кадр и убывает со скоростью
 * [fps] кадров в секунду; задержка = (уровень - 1) / fps.
 */
class GuQueueModel(val fps: Int = 30) {
    private var level = 0.0
    /**
     * Long.MIN_VALUE means no timestamp yet, so the first frame gets no decay.
     */
    private var last = Long.MIN_VALUE

    /** Максимальная задержка (мс) с прошлого [resetMax]. */
    var maxMs = 0L
        private set

    fun onFrame(nowMs: Long) { decay(nowMs); level += 1; delayMs(nowMs).let { if (it > maxMs) maxMs = it } }

    fun delayMs(nowMs: Long): Long {
        decay(nowMs)
        // For example, three frames at once at 30 fps give level 3 and (3 - 1) * 1000 / 30 = 66
        // ms.
        return ((level - 1.0).coerceAtLeast(0.0) * 1000.0 / fps).toLong()
    }

    fun resetMax() { maxMs = 0 }

    fun reset() {
        level = 0.0
        last = Long.MIN_VALUE
    }

    private fun decay(nowMs: Long) {
        if (last != Long.MIN_VALUE && nowMs > last) {
            level = (level - (nowMs - last) * fps / 1000.0).coerceAtLeast(0.0)
        }
        // A timestamp that goes backwards is ignored, because last only moves forward.
        if (nowMs > last) last = nowMs
    }
}
