package com.torravel.headswap.link.bt

/**
 * Чистая решалка P2P по target_info, без Android.
 * 1. Уже присоединились ⇒ SKIP.
 * 2. P2P активен, та же цель и свежая ([onTarget] ageMs < freshMs) ⇒ SKIP.
 * 3. P2P активен ⇒ RESTART, иначе START.
 *
 * Rejoin-повторы: attempt ≥ [REJOIN_ATTEMPTS] ⇒ null (стоп).
 */
object P2pPolicy {

    /** attempt ≥ REJOIN_DROP_BT_AFTER ⇒ [rejoinDropBt] true. */
    const val REJOIN_DROP_BT_AFTER = 4
    const val REJOIN_ATTEMPTS = 60

    /**
     * @param active P2P уже поднят.
     * @param joined уже присоединились.
     * @param same цель та же, что у активного P2P.
     * @param ageMs возраст активного P2P.
     * @param freshMs порог свежести для [ageMs].
     * @return решение (START/RESTART/SKIP).
     */
    fun onTarget(active: Boolean, joined: Boolean, same: Boolean = false, ageMs: Long = Long.MAX_VALUE, freshMs: Long = 30_000L): P2pOnTarget = when {
        // Being joined overrides every other input.
        joined                               -> P2pOnTarget.SKIP
        active && same
            && ageMs < freshMs               -> P2pOnTarget.SKIP
        active                               -> P2pOnTarget.RESTART
        else                                 -> P2pOnTarget.START
    }

    /**
     * пауза перед k-м rejoin-повтором: 2с, потом 5с, потом 10с до лимита (всего [REJOIN_ATTEMPTS]).
     * null = лимит исчерпан (стоп) или attempt < 0.
     */
    fun rejoinDelayMs(attempt: Int): Long? = when {
        // Attempt 0 waits 2 s, attempt 1 waits 5 s, attempts 2 through 59 wait 10 s each, and
        // attempt 60 returns null. That adds up to 2+5+58×10 = 587 s.
        attempt < 0              -> null
        attempt == 0             -> 2_000L
        attempt == 1             -> 5_000L
        attempt < REJOIN_ATTEMPTS -> 10_000L
        else                     -> null
    }

    /**
     * Attempts 0 through 3 keep BT; BT is dropped from attempt 4 on.
     */
    fun rejoinDropBt(attempt: Int): Boolean = attempt >= REJOIN_DROP_BT_AFTER
}
