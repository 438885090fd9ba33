package com.torravel.headswap.carapp

/**
 * Причина, по которой приложение отказало в сеансе.
 */
enum class CarAppRefusal {
    /**
     * Passed with the target to CarAppCatalog.verdicts.refuse on refusal.
     */
    BIND,

    PERMISSION,

    NO_APP_INFO,

    API_LEVEL,

    HANDSHAKE,

    CREATE,

    FINISHED,

    DIED;

}
