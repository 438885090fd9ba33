package com.torravel.headswap.autosrv

/** Исход одной автоматизации: результат + диагностическая деталь. */
class AutoOutcome(val result: AutoResult, val detail: String, val tookMs: Long) {
    /**
     * Example: TIMEOUT, "x", 5000 → "TIMEOUT: x (5000 мс)".
     */
    override fun toString(): String = "$result: $detail ($tookMs мс)"
}
