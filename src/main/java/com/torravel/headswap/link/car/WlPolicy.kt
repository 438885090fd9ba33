package com.torravel.headswap.link.car

/**
 * All wireless decisions with no Android state in them -- unit-testable.
 */
object WlPolicy {
    /** True when the switch crosses into or out of BOX. */
    fun forgetOnSwitch(old: WlMode, new: WlMode): Boolean = (old == WlMode.BOX) != (new == WlMode.BOX)

    /**
     * The BT-ACL rule: BOX starts its auto-scan only while the ACL is up; the other modes
     * switch car auto on and off with the ACL.
     */
    fun aclCmd(mode: WlMode, connected: Boolean): AclCmd? = when {
        // BOX checks first, so a connected BOX gets BOX_AUTO, not CAR_AUTO. An ACL drop in BOX
        // returns null, so no command is sent, unlike CAR_AUTO_OFF for the other modes.
        mode == WlMode.BOX -> if (connected) AclCmd.BOX_AUTO else null
        // For any non-BOX mode, including NONE, auto follows the ACL: up gives CAR_AUTO, down
        // gives CAR_AUTO_OFF.
        connected -> AclCmd.CAR_AUTO
        else -> AclCmd.CAR_AUTO_OFF
    }

    /** When muted, auto-start only if the box was last seen at least 3 minutes ago. */
    fun boxAutoStart(muted: Boolean, prevSeenMs: Long, nowMs: Long): Boolean =
        !muted || nowMs - prevSeenMs >= 180_000

    /** Any non-BOX mode with a car set, idle and not muted. */
    fun carOpenCheck(mode: WlMode, carSet: Boolean, working: Boolean, muted: Boolean): Boolean =
        mode != WlMode.BOX && carSet && !working && !muted

    /**
     * This is the BOX twin of carOpenCheck. The mode split means the two never both return true.
     */
    fun boxOpenStart(mode: WlMode, boxSet: Boolean, working: Boolean, muted: Boolean): Boolean =
        mode == WlMode.BOX && boxSet && !working && !muted

    /** The car-WiFi path is used in NONE and CAR_WIFI. */
    fun useCarWifi(mode: WlMode): Boolean = mode == WlMode.NONE || mode == WlMode.CAR_WIFI

    /**
     * Backoff for re-arming the box; give up after 8 fails.
     * null = stop. afterSession -> re-arm fast.
     */
    fun boxRearmMs(mode: WlMode, wanted: Boolean, afterSession: Boolean, fails: Int): Long? =
        if (mode != WlMode.BOX || !wanted) null
        else if (afterSession) 2_000L
        else if (fails >= 8) null
        else if (fails > 3) 10_000L else 1_500L
}
