package com.torravel.headswap.dex

enum class DesktopFailure {
    /** Privileged helper unavailable. */
    HELPER_UNAVAILABLE,
    /**
     * Any failure other than an unavailable helper.
     */
    OTHER,
}
