package com.torravel.headswap.autosrv

/** Итог сценария автоматизации (см. [AutoOutcome]). */
enum class AutoResult {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal-based comparisons.
     */
    OK,
    LOCKED,
    NOT_FOUND,
    TIMEOUT,
    SERVICE_OFF,
    ERROR,
    CONSENT,
}
