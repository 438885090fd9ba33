package com.torravel.headswap.launcher

// State and timing logic for checking the launcher task around a Back.
// No Android in it, so it's unit testable.
object TaskCheck {
    /**
     * Must stay negative: needsRelaunch treats any state below zero as unknown.
     */
    const val UNKNOWN = -1
    const val NONE = 0
    const val BACKGROUND = 1
    const val TOP = 2
    const val MOVED_TO_BACK = 3

    // delays in ms between the task checks after a Back
    val BACK_CHECKS = longArrayOf(300, 400, 400, 400)

    enum class AfterBack { CLOSED, STAYED_MORE, STAYED, UNKNOWN_MORE, UNKNOWN }

    // after a Back: task not on top -> CLOSED; still on top -> STAYED;
    // anything else -> UNKNOWN. The _MORE variants mean it wasn't the `last`
    // check, so another one follows.
    fun afterBack(state: Int, last: Boolean): AfterBack = when (state) {
        // MOVED_TO_BACK counts as closed, just like no task or a background task.
        NONE, BACKGROUND, MOVED_TO_BACK -> AfterBack.CLOSED
        TOP -> if (last) AfterBack.STAYED else AfterBack.STAYED_MORE
        else -> if (last) AfterBack.UNKNOWN else AfterBack.UNKNOWN_MORE
    }

    // a Back within BACK_BLOCK_MS of the previous one is blocked
    const val BACK_BLOCK_MS = 1_000L

    /**
     * backAt 0 means no Back was recorded. With backAt 5000, now 5999 is blocked and 6000 is not;
     * a now earlier than backAt is never blocked.
     */
    fun blockedAfterBack(now: Long, backAt: Long): Boolean =
        backAt != 0L && now - backAt in 0..<BACK_BLOCK_MS

    // relaunch when the task is known not to be on top; an unknown (negative)
    // state counts only when `stale`
    fun needsRelaunch(state: Int, stale: Boolean): Boolean =
        state == NONE || state == BACKGROUND || state == MOVED_TO_BACK || (state < 0 && stale)

    // the task was seen on top before and there is no task now
    fun vanished(state: Int, seenTop: Boolean): Boolean = state == NONE && seenTop
}
