/*
 * Turns one DesktopInputs snapshot into the desktop home screen's DesktopHomeState. compute checks
 * its conditions in order and the first true one wins. Each branch picks a phase, tone, icon,
 * title and subtitle, five stage rows and the buttons to show. state() then pairs those five rows
 * with LABELS.
 */
package com.torravel.headswap.ui

import com.torravel.headswap.R

object DesktopHomeLogic {
    /**
     * Each branch of compute supplies exactly five stage pairs, one per label here. The zip in
     * state() drops extra rows or leaves out labels if the counts differ.
     */
    val LABELS = listOf(
        UiText.res(R.string.home_desk_stage_activation),
        UiText.res(R.string.home_desk_stage_headunit),
        UiText.res(R.string.home_desk_stage_desktop),
        UiText.res(R.string.home_desk_stage_video),
        UiText.res(R.string.home_desk_stage_audio),
    )

    /**
     * Pending stages share NONE, so their rows carry no status text.
     */
    private val NONE = UiText.raw("")
    private val CARLIFE = UiText.raw("CarLife 2.0")
    private val CARLIFE_WIFI = UiText.raw("CarLife 2.0 · Wi-Fi")
    private val ACTIVE = UiText.res(R.string.home_desk_st_active)

    /**
     * Branch order sets priority: if activation is not ready, the ACTIVATE phase shows even when
     * an error is set or the bridge is running.
     */
    fun compute(i: DesktopInputs): DesktopHomeState = when {
        !i.activationReady -> state(
            DesktopPhase.ACTIVATE, Tone.PRI, HeroIcon.KEY, UiText.res(R.string.home_desk_title_activate),
            when {
                // needUsbDebug is checked before paired, so it decides the subtitle when both are
                // true.
                i.needUsbDebug -> UiText.res(R.string.home_desk_sub_usb_debug)
                i.paired -> UiText.res(R.string.home_desk_sub_activate_paired)
                else -> UiText.res(R.string.home_desk_sub_activate)
            },
            listOf(
                StageState.TODO to UiText.res(if (i.paired) R.string.home_desk_st_needed_again else R.string.home_desk_st_needed),
                StageState.PEND to NONE, StageState.PEND to NONE, StageState.PEND to NONE, StageState.PEND to NONE,
            ),
            listOf(DesktopButton.ACTIVATE),
        )

        // Reached only with activation ready, so the first stage is always DONE. The error text is
        // shown raw, and the desktop stage is the one marked ERR. STOP is offered only while the
        // bridge runs.
        i.error != null -> state(
            DesktopPhase.ERROR, Tone.ERR, HeroIcon.ALERT, UiText.res(R.string.home_desk_title_error),
            UiText.raw(i.error),
            listOf(
                StageState.DONE to ACTIVE,
                if (i.bridgeRunning) StageState.DONE to (if (i.wireless) CARLIFE_WIFI else CARLIFE)
                else StageState.PEND to NONE,
                StageState.ERR to UiText.res(R.string.home_desk_st_error),
                StageState.PEND to NONE, StageState.PEND to NONE,
            ),
            if (i.bridgeRunning) listOf(DesktopButton.DIAG, DesktopButton.STOP) else listOf(DesktopButton.DIAG),
        )

        // Recovering without a running bridge does not match here and falls through to the idle
        // branch at the end.
        i.recovering && i.bridgeRunning -> state(
            DesktopPhase.RECOVERING, Tone.WARN, HeroIcon.REFRESH, UiText.res(R.string.home_title_reconnecting),
            UiText.raw(i.status),
            listOf(
                StageState.DONE to ACTIVE,
                StageState.ACTIVE to UiText.res(R.string.home_stage_reconnecting),
                StageState.PAUSE to UiText.res(R.string.home_stage_paused),
                StageState.PAUSE to UiText.res(R.string.home_stage_paused),
                StageState.PAUSE to UiText.res(R.string.home_stage_paused),
            ),
            listOf(DesktopButton.STOP),
        )

        i.bridgeRunning && i.desktopRunning -> {
            val car = if (i.wireless) CARLIFE_WIFI else CARLIFE
            // The video resolution is wrapped in Unicode isolate marks so it reads left to right
            // in right-to-left layouts. The audio row shows Bluetooth when usbAudio is false,
            // otherwise Wi-Fi or USB according to wireless.
            state(
                DesktopPhase.WORKING, Tone.OK, if (i.wireless) HeroIcon.CAR_WIFI else HeroIcon.CAR_USB,
                UiText.res(R.string.home_title_ok), UiText.res(R.string.home_desk_sub_ok, i.desktopName),
                listOf(
                    StageState.DONE to ACTIVE,
                    StageState.DONE to car,
                    StageState.DONE to UiText.raw(i.desktopName),
                    StageState.DONE to UiText.raw("\u2066${i.videoRes}\u2069"),
                    StageState.DONE to UiText.raw(if (!i.usbAudio) "Bluetooth" else if (i.wireless) "Wi-Fi" else "USB"),
                ),
                listOf(DesktopButton.STOP),
            )
        }

        // The bridge runs but no desktop is up yet, so the head-unit stage shows connecting and
        // the later stages stay pending.
        i.bridgeRunning -> state(
            DesktopPhase.WAITING, Tone.PRI, HeroIcon.PLUG, UiText.res(R.string.home_title_connecting),
            UiText.res(R.string.home_desk_sub_starting),
            listOf(
                StageState.DONE to ACTIVE,
                StageState.ACTIVE to UiText.res(R.string.home_stage_connecting),
                StageState.PEND to NONE, StageState.PEND to NONE, StageState.PEND to NONE,
            ),
            listOf(DesktopButton.STOP),
        )

        else -> state(
            DesktopPhase.WAITING, if (i.needUsbDebug) Tone.WARN else Tone.PRI, HeroIcon.PLUG,
            UiText.res(R.string.home_title_ready),
            UiText.res(if (i.needUsbDebug) R.string.home_desk_sub_usb_debug else R.string.home_sub_ready),
            listOf(
                StageState.DONE to ACTIVE,
                StageState.ACTIVE to UiText.res(R.string.home_stage_wait_cable),
                StageState.PEND to NONE, StageState.PEND to NONE, StageState.PEND to NONE,
            ),
            emptyList(),
        )
    }

    /**
     * Pairs LABELS with stages by position, so the stage at index 0 is shown under the activation
     * label.
     */
    private fun state(
        phase: DesktopPhase,
        tone: Tone,
        icon: HeroIcon,
        title: UiText,
        sub: UiText,
        stages: List<Pair<StageState, UiText>>,
        buttons: List<DesktopButton>,
    ) = DesktopHomeState(phase, tone, icon, title, sub, LABELS.zip(stages), buttons)
}
