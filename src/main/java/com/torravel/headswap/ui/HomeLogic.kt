/*
 * Turns one snapshot of bridge and server inputs into the whole Home screen state, with no state
 * kept between calls. compute first derives a few flags from the Android Auto status line and its
 * counters. A first-match when then picks one case, and each case hands five stage entries to the
 * private state builder. state pairs those entries with LABELS by position, so every case lists
 * its stages in the label order.
 */
package com.torravel.headswap.ui

import com.torravel.headswap.R

/**
 * Pure mapping from observed service state → Home screen content, keeping the
 * "what should the user see right now" logic in one place.
 */
object HomeLogic {

    /**
     * Five stage labels in display order. state zips them with each case's stage list, and zip
     * stops at the shorter list, so every case supplies exactly five entries.
     */
    val LABELS = listOf(
        UiText.res(R.string.home_stage_server),
        UiText.res(R.string.home_stage_headunit),
        UiText.res(R.string.home_stage_aa),
        UiText.res(R.string.home_stage_video),
        UiText.res(R.string.home_stage_audio),
    )

    // Substrings of the Android Auto status line that drive the decision.
    private const val STATUS_HU_VIDEO = "мост: AA -> CarLife"
    /**
     * This marker and the refused marker below match anywhere in the line through contains. The
     * video marker above only counts at the very start of the line (startsWith).
     */
    private const val STATUS_USB_LOST = "USB потерян"
    private const val STATUS_REFUSED_GU = "жду сервер ГУ"

    // How long the head-unit link must stay refused before the server is
    // treated as down.
    const val REFUSED_DOWN_MS = 15_000L

    // Consecutive hung (up-but-not-listening) probes before the server is
    // treated as down.
    const val HANGS_DOWN = 2

    // Shown once a server that already worked this run keeps refusing or hanging.
    private fun serverDownState() = state(
        Phase.ERROR, Tone.ERR, HeroIcon.ALERT,
        UiText.res(R.string.home_title_server_down),
        UiText.res(R.string.home_sub_server_down),
        listOf(StageState.ERR to UiText.res(R.string.home_stage_no_answer),
            StageState.PEND to NONE, StageState.PEND to NONE,
            StageState.PEND to NONE, StageState.PEND to NONE),
        primary = PrimaryAction.START_SERVER, logLink = true,
        notifText = UiText.res(R.string.notif_server_down))

    /**
     * Branch order is priority: setup error, USB loss, live video, persistent refusal, fresh
     * refusal, generic bridge wait, then the server-only cases. Every status flag requires
     * bridgeRunning, so with the bridge stopped only the setup-error, serverRunning, ended and
     * serverChecking branches can match.
     */
    fun compute(i: Inputs): HomeState {
        val usbLost = i.bridgeRunning && i.aaStatus.contains(STATUS_USB_LOST)
        val videoUp = i.bridgeRunning && i.aaStatus.startsWith(STATUS_HU_VIDEO)
        val refused = i.bridgeRunning && i.aaStatus.contains(STATUS_REFUSED_GU)
        // A non-positive total falls back to 8 seconds. For example, 0 gives 8 and 12 stays 12.
        // The value feeds both the reconnecting subtitle and graceTotal.
        val graceTotal = if (i.graceTotalS > 0) i.graceTotalS else 8
        // True only if the server already worked this run and either the refusal lasted at least
        // 15 000 ms or at least 2 probes hung. For example, 14 999 ms with 1 hang stays false,
        // while 15 000 ms or a second hang makes it true.
        val persistentRefused = i.bridgeRunning && i.serverWorked &&
            (i.refusedForMs >= REFUSED_DOWN_MS || i.versionHangs >= HANGS_DOWN)

        return when {
            // The setup error wins only while the bridge is stopped. Once the bridge runs, the
            // error is ignored and the status-driven branches apply. The error text serves as both
            // the subtitle and the notification text.
            i.setupError != null && !i.bridgeRunning -> state(
                Phase.ERROR, Tone.ERR, HeroIcon.ALERT,
                UiText.res(R.string.home_title_no_bridge), i.setupError,
                listOf(StageState.ERR to UiText.res(R.string.home_stage_no_cert),
                    StageState.PEND to NONE, StageState.PEND to NONE,
                    StageState.PEND to NONE, StageState.PEND to NONE),
                logLink = true,
                notifTitle = UiText.res(R.string.home_title_no_bridge),
                notifText = i.setupError,
            )

            // Checked before videoUp, so a line carrying both the USB-lost and video markers shows
            // reconnecting. The first stage stays done and the last three are paused.
            usbLost -> {
                // Clamps negative remaining grace to 0 for both the countdown and the
                // notification. For example, -3 becomes 0.
                val left = i.graceLeftS.coerceAtLeast(0)
                state(
                    Phase.RECONNECTING, Tone.WARN, HeroIcon.REFRESH,
                    UiText.res(R.string.home_title_reconnecting),
                    UiText.res(R.string.home_sub_reconnecting, graceTotal),
                    listOf(StageState.DONE to UiText.res(R.string.home_stage_holds),
                        StageState.ACTIVE to UiText.res(R.string.home_stage_reconnecting),
                        StageState.PAUSE to UiText.res(R.string.home_stage_paused),
                        StageState.PAUSE to UiText.res(R.string.home_stage_paused),
                        StageState.PAUSE to UiText.res(R.string.home_stage_paused)),
                    graceLeft = left, graceTotal = graceTotal,
                    notifText = UiText.res(R.string.notif_reconnecting, left),
                )
            }

            // Because this is checked before the refusal branches, a line starting with the video
            // marker shows connected even if it also contains the refused marker.
            videoUp -> state(
                Phase.CONNECTED, Tone.OK,
                if (i.wireless) HeroIcon.CAR_WIFI else HeroIcon.CAR_USB,
                UiText.res(R.string.home_title_ok),
                UiText.res(if (i.wireless) R.string.home_sub_ok_wifi else R.string.home_sub_ok),
                listOf(StageState.DONE to UiText.res(R.string.home_stage_working),
                    StageState.DONE to (if (i.wireless) CARLIFE_WIFI else CARLIFE),
                    StageState.DONE to UiText.res(R.string.home_stage_connected),
                    StageState.DONE to UiText.raw("\u2066${i.videoRes}\u2069"),
                    if (i.usbAudio) StageState.DONE to UiText.raw(if (i.wireless) "Wi-Fi" else "USB")
                    else StageState.PEND to UiText.res(R.string.home_stage_off)),
                notifText = UiText.res(
                    if (!i.usbAudio) {
                        // Without USB audio, the wireless flag does not affect the notification,
                        // and the fifth stage shows off.
                        R.string.notif_video
                    } else if (i.wireless) {
                        R.string.notif_video_wifi
                    } else {
                        R.string.notif_video_usb
                    }
                ),
            )

            // Comes before the fresh-refusal branch, so once either threshold is crossed the
            // server-down screen replaces the start-server prompt.
            persistentRefused -> serverDownState()

            // Shows the off prompt only when the server is not known to be up and it never worked,
            // the refusal is fresh, or it is known to be down. A stale refusal after the server
            // worked, with unknown status, falls through to the bridge wait below.
            refused && i.serverRunning != true &&
                (!i.serverWorked || i.refusedFresh || i.serverRunning == false) ->
                state(
                    Phase.OFF, Tone.PRI, HeroIcon.POWER,
                    UiText.res(R.string.home_title_off),
                    UiText.res(R.string.home_sub_refused, TEXT_START_CHAIN),
                    listOf(StageState.TODO to UiText.res(R.string.home_stage_not_started),
                        StageState.DONE to CARLIFE,
                        StageState.PEND to NONE, StageState.PEND to NONE,
                        StageState.PEND to NONE),
                    primary = PrimaryAction.START_SERVER, chain = true,
                    notifText = UiText.res(R.string.notif_server_off),
                )

            // Catch-all while the bridge runs. The second stage shows CarLife as done once
            // protocolKnown, and otherwise shows an active handshake.
            i.bridgeRunning -> {
                val sub = if (i.aaStatus.contains("отключился"))
                    R.string.home_sub_aa_dropped else R.string.home_sub_cable_ok
                state(
                    Phase.WAITING, Tone.PRI, HeroIcon.PLUG,
                    UiText.res(R.string.home_title_connecting),
                    UiText.res(sub),
                    listOf(StageState.ACTIVE to UiText.res(R.string.home_stage_connecting),
                        if (i.protocolKnown) StageState.DONE to CARLIFE
                        else StageState.ACTIVE to UiText.res(R.string.home_stage_handshake),
                        StageState.PEND to NONE, StageState.PEND to NONE,
                        StageState.PEND to NONE),
                    notifText = UiText.res(R.string.notif_cable_waiting),
                )
            }

            // Reached only with the bridge stopped. A known-down server is tested before ended, so
            // an ended session with the server down shows off rather than parked.
            i.serverRunning == false -> offState()

            // Here serverRunning is null or true, so parkedState gets true only when the server is
            // known up. That choice picks the certain wording over the unknown one.
            i.ended -> parkedState(i.serverRunning == true)

            i.serverRunning == true -> state(
                Phase.WAITING, Tone.PRI, HeroIcon.PLUG,
                UiText.res(R.string.home_title_ready),
                UiText.res(R.string.home_sub_ready),
                listOf(StageState.DONE to UiText.res(R.string.home_stage_started),
                    StageState.ACTIVE to UiText.res(R.string.home_stage_wait_cable),
                    StageState.PEND to NONE, StageState.PEND to NONE,
                    StageState.PEND to NONE),
                outline = OutlineAction.OPEN_AA,
                notifText = UiText.res(R.string.notif_server_started),
            )

            // Reached only when serverRunning is null and the session has not ended. The checking
            // title doubles as the notification text.
            i.serverChecking -> state(
                Phase.WAITING, Tone.PRI, HeroIcon.POWER,
                UiText.res(R.string.home_title_checking),
                UiText.res(R.string.home_sub_checking),
                listOf(StageState.ACTIVE to UiText.res(R.string.home_stage_checking),
                    StageState.PEND to NONE, StageState.PEND to NONE,
                    StageState.PEND to NONE, StageState.PEND to NONE),
                notifText = UiText.res(R.string.home_title_checking),
            )

            else -> unknownState()
        }
    }

    /**
     * Matches the fresh-refusal case in title, first stage, action and notification. It differs by
     * using the start-chain text directly as the subtitle and leaving the second stage pending.
     */
    private fun offState(): HomeState {
        return state(
            Phase.OFF, Tone.PRI, HeroIcon.POWER,
            UiText.res(R.string.home_title_off),
            TEXT_START_CHAIN,
            listOf(StageState.TODO to UiText.res(R.string.home_stage_not_started),
                StageState.PEND to NONE, StageState.PEND to NONE,
                StageState.PEND to NONE, StageState.PEND to NONE),
            primary = PrimaryAction.START_SERVER, chain = true,
            notifText = UiText.res(R.string.notif_server_off),
        )
    }

    private fun unknownState(): HomeState {
        return state(
            Phase.OFF, Tone.PRI, HeroIcon.POWER,
            UiText.res(R.string.home_title_unknown),
            UiText.res(R.string.home_sub_unknown),
            listOf(StageState.PEND to UiText.res(R.string.home_stage_unknown),
                StageState.PEND to NONE, StageState.PEND to NONE,
                StageState.PEND to NONE, StageState.PEND to NONE),
            primary = PrimaryAction.START_SERVER,
            notifText = UiText.res(R.string.notif_server_unknown),
        )
    }

    /**
     * knownUp chooses between the certain and unknown variants of both the subtitle and the
     * notification text.
     */
    private fun parkedState(knownUp: Boolean): HomeState {
        return state(
            Phase.PARKED, Tone.PRI, HeroIcon.CAR,
            UiText.res(R.string.home_title_parked),
            UiText.res(if (knownUp) R.string.home_sub_parked else R.string.home_sub_parked_unknown),
            listOf(StageState.DONE to UiText.res(R.string.home_stage_working),
                StageState.PEND to UiText.res(R.string.home_stage_hu_parked),
                StageState.PEND to NONE, StageState.PEND to NONE,
                StageState.PEND to NONE),
            notifText = UiText.res(if (knownUp) R.string.notif_parked else R.string.notif_parked_unknown),
        )
    }

    /**
     * By default notifTitle repeats title, and graceLeft -1 with graceTotal 0 means no countdown;
     * only the reconnecting case overrides these. The arguments go into HomeState positionally,
     * with the zipped stages right after sub.
     */
    private fun state(
        phase: Phase, tone: Tone, hero: HeroIcon, title: UiText, sub: UiText,
        stages: List<Pair<StageState, UiText>>,
        primary: PrimaryAction? = null, outline: OutlineAction? = null,
        logLink: Boolean = false, chain: Boolean = false,
        graceLeft: Int = -1, graceTotal: Int = 0,
        notifTitle: UiText = title, notifText: UiText,
    ) = HomeState(phase, tone, hero, title, sub, LABELS.zip(stages), graceLeft, graceTotal,
        primary, outline, logLink, chain, notifTitle, notifText)

    /**
     * Blank detail text paired with stages that have nothing to show yet.
     */
    private val NONE = UiText.raw("")
    /**
     * Raw text for the protocol stage. The Wi-Fi variant below is used only in the wireless
     * connected case.
     */
    private val CARLIFE = UiText.raw("CarLife 2.0")
    private val CARLIFE_WIFI = UiText.raw("CarLife 2.0 · Wi-Fi")
    /**
     * Reused both as the offState subtitle and as a format argument of the refusal subtitle.
     */
    private val TEXT_START_CHAIN = UiText.res(R.string.home_sub_start_chain)
}
