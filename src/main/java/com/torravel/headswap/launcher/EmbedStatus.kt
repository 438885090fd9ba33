package com.torravel.headswap.launcher

/** Embed lifecycle status. */
enum class EmbedStatus {
    /**
     * IDLE is the value every new EmbedSlot starts with.
     */
    IDLE,

    CONNECTING,

    STARTING,

    READY,

    FAILED,
}
