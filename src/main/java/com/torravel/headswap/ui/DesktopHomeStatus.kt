/*
 * Collects the live desktop-mode state from the bridge, Android Auto and desktop singletons and
 * their prefs into one DesktopInputs snapshot. current passes that snapshot to
 * DesktopHomeLogic.compute to get the home screen's state. Every call reads all of these sources
 * again, so a caller polling on a tick always gets fresh values.
 */
package com.torravel.headswap.ui

import android.content.Context
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.dex.DesktopModePolicy
import com.torravel.headswap.dex.DexPrefs
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.dex.PhoneActivationState
import com.torravel.headswap.dex.VdmDesktop

/** Живое состояние режима рабочего стола для главного экрана. */
object DesktopHomeStatus {
    /**
     * CarLifeState.running and AaState.status are each read once into a local, so bridgeRunning,
     * recovering and status all come from the same reading.
     */
    fun inputs(ctx: Context): DesktopInputs {
        val running = CarLifeState.running
        val status = AaState.status
        val aa = AaPrefs(ctx)
        val dex = DexPrefs(ctx)
        // videoRes takes the video mode the running session reports. When there is none, it uses
        // the stored geometry resolved against the transcode setting.
        return DesktopInputs(
            activationReady = DelegatedDesktopAccess.isReady(ctx),
            needUsbDebug = VdmDesktop.usbDebugMissing(ctx),
            paired = PhoneActivationState(ctx).paired,
            error = DexState.error,
            bridgeRunning = running,
            wireless = CarLifeState.wirelessSession,
            // The same USB-hang signal as the Android Auto flow (HeadswapStatus).
            recovering = running && status.contains("USB потерян"),
            status = status,
            desktopRunning = DexState.running,
            desktopName = DesktopModePolicy.label(dex.desktopMode),
            videoRes = (CarLifeState.videoMode ?: aa.videoGeometry.effective(aa.transcode)).outLabel,
            usbAudio = dex.usbPlaybackAudio,
        )
    }

    fun current(ctx: Context): DesktopHomeState = DesktopHomeLogic.compute(inputs(ctx))
}
