package com.torravel.headswap.aa

/**
 * Стража размера кадров между кодером и сетью.
 *
 * - IDR больше лимита — не шлём и просим кодер дать новый IDR;
 * - пока ждём подходящий IDR, P-кадры отбрасываются.
 */
class IdrSizeGuard(private val limit: Int) {

    enum class Verdict { SEND, DROP_REQUEST_IDR, DROP }

    private var waiting = false
    private var droppedP = 0

    /** Сколько P-кадров отброшено перед последним восстановлением. */
    var lastDroppedP = 0
        private set

    /** true, если последний [decide] пропустил первый IDR после отбрасывания. */
    var justRecovered = false
        private set

    fun decide(size: Int, idr: Boolean): Verdict {
        // This stays true for exactly one call.
        justRecovered = false
        if (!idr) {
            if (!waiting) return Verdict.SEND
            droppedP++
            return Verdict.DROP
        }
        // Another oversized IDR while waiting keeps waiting. droppedP keeps growing across such
        // IDRs.
        if (size > limit) {
            waiting = true
            return Verdict.DROP_REQUEST_IDR
        }
        if (waiting) {
            waiting = false
            justRecovered = true
            lastDroppedP = droppedP
            droppedP = 0
        }
        return Verdict.SEND
    }

    /**
     * lastDroppedP survives reset.
     */
    fun reset() {
        waiting = false
        droppedP = 0
        justRecovered = false
    }
}
