package com.torravel.headswap.ui

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaServerCheck
import com.torravel.headswap.aa.AaState

/**
 * Shared, in-memory state (lives as long as the app process): whether the last session ended
 * after it had connected, a grace countdown while the USB link is lost, and the most recent
 * moment the link came up.
 */
object HeadswapStatus {
    private val graceRe = Regex("\u0436\u0438\u0432\u0430\\s+(\\d+)\\s*\u0441")
    private var ended = false
    private var prevRunning = false
    private var sawConnected = false
    private var graceDeadline = 0L
    private var graceTotalS = 0
    /** System.currentTimeMillis() at the moment the AA -> CarLife link most recently came up, 0 if not up. */
    var connectedSince = 0L
        private set

    fun markServerRequested() {
        ended = false
        AaServerCheck.forgetAuto()
    }

    /** Gather the raw `HomeLogic` inputs without folding them into a state. */
    fun inputs(ctx: Context): Inputs {
        val now = SystemClock.elapsedRealtime()
        val running = CarLifeState.running
        val statusNow = AaState.status
        val isAaLink = running && statusNow.startsWith("мост: AA -> CarLife")
        val isHang = running && statusNow.contains("USB потерян")
        // A new run clears the previous session's flags, so an earlier end does not carry over.
        if (running && !prevRunning) {
            ended = false
            sawConnected = false
            connectedSince = 0L
            AaServerCheck.forgetAuto()
        }
        if (isAaLink || isHang) sawConnected = true
        // During a USB hang, connectedSince keeps its value, so a link that recovers keeps its
        // original start time.
        if (isAaLink) {
            if (connectedSince == 0L) connectedSince = System.currentTimeMillis()
        } else if (!isHang) {
            connectedSince = 0L
        }
        if (isHang) {
            // The deadline is fixed on the first poll that sees the hang, so later polls count
            // down instead of restarting. The seconds come from the status text, or 8 if none are
            // found. The remaining time is rounded up: 7200 ms left shows as 8.
            if (graceDeadline == 0L) {
                graceTotalS = graceRe.find(statusNow)?.groupValues?.get(1)?.toIntOrNull() ?: 8
                graceDeadline = now + graceTotalS * 1000L
            }
        } else {
            graceDeadline = 0L
        }
        // A run counts as ended only if it had reached the link or a USB hang before stopping.
        if (!running && prevRunning) {
            if (sawConnected) ended = true
            sawConnected = false
            connectedSince = 0L
        }
        // This must be the last update so that each start or stop transition is seen by exactly
        // one call.
        prevRunning = running
        val prefs = AaPrefs(ctx)
        // Sticky: once the server has worked, remember it in the prefs.
        val serverWorked = AaState.serverFailures.worked.also {
            if (it && !prefs.serverWorked) prefs.serverWorked = true
        } || prefs.serverWorked
        val setupError = AaState.setupError
        // Only this exact message maps to a localized string. Any other error is shown verbatim.
        val setupText = if (setupError != null) {
            if (setupError == "Нет сертификата head unit: положите cert.pem и key.pem в app/src/main/assets/aa/jvc/ (см. README)")
                UiText.res(R.string.home_err_no_cert)
            else
                UiText.raw(setupError)
        } else null
        return Inputs(
            running,
            statusNow,
            CarLifeState.protocol != "-",
            AaServerCheck.autoServerRunning,
            ended,
            if (graceDeadline > 0) ((graceDeadline - now + 999) / 1000).toInt() else -1,
            graceTotalS,
            prefs.usbAudio,
            setupText,
            (CarLifeState.videoMode
                ?: prefs.videoGeometry.effective(prefs.transcode)).outLabel, // without a live video mode, the configured geometry is shown
            CarLifeState.wirelessSession,
            AaState.serverFailures.refusedForMs,
            AaState.serverFailures.versionHangs,
            serverWorked,
            AaState.serverFailures.refusedFresh,
            AaServerCheck.autoBusy)
    }

    /** Derive the home screen state from the live [inputs]. */
    fun current(ctx: Context): HomeState = HomeLogic.compute(inputs(ctx))

    /**
     * accessoryList can be null when no accessory is attached.
     */
    fun accessoryPresent(ctx: Context): Boolean =
        !ctx.getSystemService(UsbManager::class.java)!!.accessoryList.isNullOrEmpty()
}
