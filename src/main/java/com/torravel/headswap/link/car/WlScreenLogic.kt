/*
 * Maps the wireless mode, connection stage and setup facts to one screen value with no side
 * effects. Each mode first shows setup until its device or network is set, then a ready or wait
 * screen while OFF, then a step list built from shared stage-derived states. needsBt separately
 * reports when Bluetooth is required.
 */
package com.torravel.headswap.link.car

/**
 * Pure state -> screen. No Android, no prefs: given everything the UI knows, the verdict.
 */
object WlScreenLogic {
    fun screen(
        mode: WlMode, choosing: Boolean, stage: WlStage,
        deviceSet: Boolean, netSet: Boolean, btNear: Boolean, hotspotUp: Boolean,
        flashed: Boolean = false,
    ): WlScreen {
        // NONE or an open chooser shows CHOOSE whatever the stage or setup state.
        if (mode == WlMode.NONE || choosing) return WlScreen(WlKind.CHOOSE, mode)
        val off = stage == WlStage.OFF
        val up = stage == WlStage.UP
        // Link step state: LINK and UP count as done, WAIT as active, OFF and NO_LINK as waiting.
        // For example, P2P at LINK gives WIFI_DIRECT DONE but CAR_LIVE WAIT until UP.
        val hop = when (stage) {
            WlStage.LINK, WlStage.UP -> WlStepState.DONE
            WlStage.WAIT -> WlStepState.ACTIVE
            else -> WlStepState.WAIT
        }
        val live = if (up) WlStepState.DONE else WlStepState.WAIT
        val baseTitle = if (up) WlTitle.CONNECTED else WlTitle.WAITING_CAR
        val baseDot = if (up) WlDot.OK else WlDot.PRI
        // Helper for STATE screens: stop is shown, the device row appears except in HOTSPOT, and
        // dot and title default to the UP-based values.
        fun state(
            dot: WlDot = baseDot, title: WlTitle = baseTitle,
            steps: List<Pair<WlStep, WlStepState>>, main: WlMain = WlMain.NONE,
        ) = WlScreen(
            kind = WlKind.STATE, mode = mode, deviceRow = mode != WlMode.HOTSPOT,
            title = title,
            dot = dot, steps = steps, main = main, stop = true,
        )
        return when (mode) {
            WlMode.BOX -> when {
                // BOX setup runs in order: with no box picked and no flash recorded, offer
                // flashing; once flashed, offer picking the box.
                !deviceSet && !flashed -> WlScreen(
                    kind = WlKind.SETUP, mode = mode, secondary = WlSecondary.ALREADY_FLASHED,
                    main = WlMain.FLASH_BOX,
                )
                !deviceSet -> WlScreen(
                    kind = WlKind.SETUP, mode = mode, flashedRow = true,
                    secondary = WlSecondary.RESTORE_STOCK, main = WlMain.PICK_BOX,
                )
                // OFF offers the connect button without stop; WAIT hides the main action and shows
                // stop.
                stage == WlStage.OFF || stage == WlStage.WAIT -> WlScreen(
                    kind = WlKind.BOX_WAIT, mode = mode, deviceRow = true,
                    main = if (off) WlMain.CONNECT_BOX else WlMain.NONE,
                    stop = !off, flashedRow = false,
                )
                // NO_LINK means Bluetooth to the box worked but its WiFi failed, so the box WiFi
                // step errors and the action opens WiFi settings.
                stage == WlStage.NO_LINK -> state(
                    WlDot.WARN, title = WlTitle.NO_BOX_WIFI,
                    steps = listOf(
                        WlStep.BT_BOX to WlStepState.DONE, WlStep.WIFI_BOX to WlStepState.ERROR,
                        WlStep.CAR_LIVE to WlStepState.WAIT,
                    ),
                    main = WlMain.OPEN_WIFI,
                )
                else -> state(title = if (up) WlTitle.CONNECTED else WlTitle.CONNECTING, steps = listOf(
                    WlStep.BT_BOX to WlStepState.DONE, WlStep.WIFI_BOX to WlStepState.DONE,
                    WlStep.CAR_LIVE to if (up) WlStepState.DONE else WlStepState.ACTIVE,
                ))
            }
            WlMode.P2P -> when {
                !deviceSet -> WlScreen(kind = WlKind.SETUP, mode = mode, main = WlMain.PICK_CAR)
                off -> WlScreen(
                    kind = WlKind.READY, mode = mode, deviceRow = true,
                    main = WlMain.WAIT_WIFI,
                )
                else -> state(steps = listOf(
                    WlStep.BT_CAR to if (btNear) WlStepState.DONE else WlStepState.WAIT,
                    WlStep.WIFI_DIRECT to hop, WlStep.CAR_LIVE to live,
                ))
            }
            WlMode.CAR_WIFI -> when {
                !netSet -> WlScreen(kind = WlKind.SETUP, mode = mode, main = WlMain.SAVE_NET)
                off -> WlScreen(
                    kind = WlKind.READY, mode = mode, deviceRow = true,
                    main = WlMain.WAIT_WIFI,
                )
                else -> state(steps = listOf(
                    WlStep.JOIN_CAR_WIFI to hop, WlStep.CAR_LIVE to live,
                ))
            }
            WlMode.HOTSPOT -> when {
                off -> WlScreen(kind = WlKind.SETUP, mode = mode, main = WlMain.WAIT_WIFI)
                // The hotspot warning applies only before UP; once UP, the steps all show done
                // even if hotspotUp is false.
                !hotspotUp && !up -> state(
                    WlDot.WARN, title = WlTitle.HOTSPOT_OFF,
                    steps = listOf(
                        WlStep.HOTSPOT to WlStepState.ERROR,
                        WlStep.CAR_IN_NET to WlStepState.WAIT, WlStep.CAR_LIVE to WlStepState.WAIT,
                    ),
                    main = WlMain.HOTSPOT_ON,
                )
                else -> state(steps = listOf(
                    WlStep.HOTSPOT to WlStepState.DONE,
                    WlStep.CAR_IN_NET to if (up) WlStepState.DONE else WlStepState.ACTIVE,
                    WlStep.CAR_LIVE to live,
                ))
            }
            WlMode.NONE -> WlScreen(kind = WlKind.CHOOSE, mode = mode)
        }
    }

    /** BT is needed only for a set P2P device once the stage is past OFF. */
    fun needsBt(mode: WlMode, deviceSet: Boolean, stage: WlStage): Boolean = when {
        // True only for P2P with a set device at WAIT, LINK, UP or NO_LINK.
        !deviceSet -> false
        mode != WlMode.P2P -> false
        stage != WlStage.OFF -> true
        else -> false
    }
}
