package com.torravel.headswap.aa

/**
 * Учёт отказов сервера: отказы в соединении, молчание на запрос версии и конец сессий.
 * Времена берутся из [now] (по умолчанию `nanoTime` в миллисекундах) и сравниваются только между собой.
 */
class ServerFailures(private val now: () -> Long = { System.nanoTime() / 1_000_000 }) {

    /** Когда начались отказы в соединении. */
    @Volatile
    private var refusedSince = NONE

    /** Когда кончилась прошлая сессия. */
    @Volatile
    private var lastEndAt = NONE

    /** Подряд подключений, в которых tcp поднялся, а версия молчала. */
    @Volatile
    var versionHangs = 0
        private set

    /** Сессия хоть раз дошла до рабочей. */
    @Volatile
    var worked = false
        private set

    // 0 while there is no refusal streak.
    val refusedForMs: Long
        get() {
            val since = refusedSince
            return if (since == NONE) 0 else now() - since
        }

    /** Отказы начались не раньше чем через [RELISTEN_MS] после конца прошлой сессии. */
    val refusedFresh: Boolean
        get() {
            val since = refusedSince
            val end = lastEndAt
            return since != NONE &&
                (end == NONE || since - end >= RELISTEN_MS)
        }

    fun onRefused() {
        // Keeps the earliest time of the streak, so repeated refusals do not restart it.
        if (refusedSince == NONE) refusedSince = now()
        // A refusal breaks a run of consecutive version hangs.
        versionHangs = 0
    }

    fun onTcpAccepted() {
        // A TCP accept ends the refusal streak but keeps versionHangs.
        refusedSince = NONE
    }

    fun onNoVersionResponse() {
        refusedSince = NONE
        versionHangs++
    }

    fun onEstablished() {
        reset()
        worked = true
    }

    fun onSessionEnded() {
        lastEndAt = now()
    }

    /** Прошло меньше [RELISTEN_MS] с конца прошлой сессии. */
    fun inRelistenWindow(): Boolean {
        val end = lastEndAt
        return end != NONE && now() - end < RELISTEN_MS
    }

    fun needsStart(): Boolean {
        // Two hangs in a row are enough, whatever the refusal state.
        if (versionHangs >= START_HINT_HANGS) return true
        if (refusedSince == NONE) return false
        // If the server has never worked, any refusal is reason enough.
        if (!worked) return true
        return refusedFresh || refusedForMs >= START_HINT_REFUSED_MS
    }

    fun reset() {
        refusedSince = NONE
        versionHangs = 0
    }

    private companion object {
        /**
         * A sentinel, checked before every subtraction so the arithmetic never overflows.
         */
        const val NONE = Long.MIN_VALUE
        const val RELISTEN_MS = 10_000L
        const val START_HINT_HANGS = 2
        const val START_HINT_REFUSED_MS = 15_000L
    }
}
