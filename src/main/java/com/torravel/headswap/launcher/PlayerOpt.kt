package com.torravel.headswap.launcher

/** Player option: the last online player or a concrete player app. */
internal sealed interface PlayerOpt {
    /** Current streamer ([PlayerChip.onlineSlot]). */
    data object Last : PlayerOpt

    /** Concrete player package. */
    data class App(val pkg: String) : PlayerOpt
}
