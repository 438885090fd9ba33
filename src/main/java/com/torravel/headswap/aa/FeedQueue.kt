package com.torravel.headswap.aa

import kotlin.collections.ArrayDeque

/**
 * Очередь к декодеру с лимитом кадров [DEFAULT_MAX_FRAMES] и гейтом до
 * следующего IDR: при переполнении кадр отбрасывается, а приём кадров
 * блокируется до ключевого кадра.
 */
internal class FeedQueue(private val maxFrames: Int = DEFAULT_MAX_FRAMES) {

    private val mon = Object()
    private val items = ArrayDeque<FeedItem>()
    private var frames = 0
    private var gated = false
    private var maxSeen = 0

    /** Заодно ведет high-water метрику под тем же `mon`. */
    fun offerFrame(f: FeedItem.Frame): Offer = synchronized(mon) {
        // While gated, every non-IDR frame is refused, even after space frees up.
        if (gated && !f.idr) return Offer.DROPPED_GATED
        if (f.idr) {
            // Свежий IDR: устаревшие кадры под ним бесполезны — сдуваем, гейт снят.
            if (frames > 0) { items.removeAll { it is FeedItem.Frame }; frames = 0 }
            gated = false
        } else if (frames >= maxFrames) {
            // The overflowing frame is lost, so later frames wait for the next IDR.
            gated = true; return Offer.DROPPED_FULL
        }
        items.addLast(f); frames++
        if (frames > maxSeen) maxSeen = frames
        mon.notifyAll()
        return Offer.ACCEPTED
    }

    /** Config/Reset/Stop — без лимита кадров, но под тем же `mon`. */
    fun post(cmd: FeedItem) {
        require(cmd !is FeedItem.Frame) { "кадры - через offerFrame" }
        synchronized(mon) { items.addLast(cmd); mon.notifyAll() }
    }

    /**
     * Диагностика: число кадров в очереди и максимум с прошлого [resetMaxPending].
     */
    val pendingFrames: Int get() = synchronized(mon) { frames }
    val maxPendingSeen: Int get() = synchronized(mon) { maxSeen }
    /**
     * Returns the old maximum and restarts counting from the current count, not from zero.
     */
    fun resetMaxPending(): Int = synchronized(mon) { maxSeen.also { maxSeen = frames } }

    /** Ждет элемент до [timeoutMs]; null по таймауту или прерыванию. */
    fun take(timeoutMs: Long): FeedItem? = synchronized(mon) {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        // The loop handles spurious wakeups, and the wait uses only the time left until the
        // deadline.
        while (items.isEmpty()) {
            val rest = deadline - System.nanoTime()
            if (rest <= 0) return null
            try {
                mon.wait(rest / 1_000_000, (rest % 1_000_000).toInt())
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt()
                return null
            }
        }
        // frames counts only Frame items.
        items.removeFirst().also { if (it is FeedItem.Frame) frames-- }
    }

    fun clear() = synchronized(mon) {
        items.clear()
        frames = 0
        gated = false
    }

    companion object {
        const val DEFAULT_MAX_FRAMES = 16      // ~0.5 с при 30 fps
    }
}
