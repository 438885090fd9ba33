/*
 * Decides which onboarding steps appear and in what order for a bridge mode. full picks the
 * LAUNCHER list for desktop mode or the AA list otherwise, and puts a MODE step first when desktop
 * is supported. queue filters that list by completion, and progress gives a step's 1-based
 * position. modeFor lets a launcher-only start step override the stored mode.
 */
package com.torravel.headswap.ui

import com.torravel.headswap.aa.BridgeMode

internal object OnboardingPath {
    val AA = listOf(
        StepId.AA_DEV, StepId.AA_UNKNOWN,
        StepId.AUTOSTART, StepId.NOTIF, StepId.BACKGROUND,
        StepId.MIC, StepId.BLUETOOTH, StepId.LOCATION,
        StepId.FIRST, StepId.CAR
    )
    val LAUNCHER = listOf(
        StepId.DEVMODE, StepId.NOTIF, StepId.ACTIVATE, StepId.BACKGROUND,
        StepId.MIC, StepId.BLUETOOTH, StepId.LOCATION, StepId.FIRST, StepId.CAR
    )
    private val LAUNCHER_ONLY = setOf(StepId.DEVMODE, StepId.ACTIVATE)

    fun full(mode: BridgeMode, desktopSupported: Boolean): List<StepId> =
        (if (desktopSupported) listOf(StepId.MODE) else emptyList()) +
            if (mode == BridgeMode.DESKTOP) LAUNCHER else AA

    /** Starting at a launcher-only step forces desktop mode. */
    fun modeFor(stored: BridgeMode, startAt: StepId?): BridgeMode =
        if (startAt in LAUNCHER_ONLY) BridgeMode.DESKTOP else stored

    /** Steps of the full path; done steps are dropped unless showAll, except for keep. */
    fun queue(
        mode: BridgeMode,
        desktopSupported: Boolean,
        showAll: Boolean,
        isDone: (StepId) -> Boolean,
        keep: StepId? = null,
    ): List<StepId> = full(mode, desktopSupported).filter { id ->
        showAll || id == keep || !isDone(id)
    }

    /**
     * A step missing from ids gives indexOf -1, which is raised to position 1; the second of ten
     * steps gives (2, 10).
     */
    fun progress(ids: List<StepId>, id: StepId): Pair<Int, Int> =
        (ids.indexOf(id) + 1).coerceAtLeast(1) to ids.size
}
