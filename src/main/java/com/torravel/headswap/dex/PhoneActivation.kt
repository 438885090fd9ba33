package com.torravel.headswap.dex

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.torravel.headswap.AppLog
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.BridgeMode

/**
 * Entry point for phone activation: tracks the current status and sends commands to
 * [PhoneActivationService].
 */
object PhoneActivation {
    /** Activation steps; [Step.IDLE] and [Step.FAILED] mean no run is in progress. */
    enum class Step { IDLE, SEARCHING, WAIT_CODE, PAIRING, CONNECTING, STARTING, FAILED }

    class Status(val step: Step, val reason: AdbReason? = null, val detail: String? = null)

    /**
     * Written from other threads and read from the UI. Only this module may set it.
     */
    @Volatile
    var status: Status = Status(Step.IDLE)
        internal set

    /**
     * FAILED counts as not busy, so a new run or a failure collection can start after a failure.
     */
    val busy: Boolean
        get() {
            val step = status.step
            return step != Step.IDLE && step != Step.FAILED
        }

    /** Starts an activation run in the foreground service unless one is already running. */
    fun start(context: Context, pairPort: Int = 0, code: String? = null, connectPort: Int = 0) {
        // Repeated taps while a run is active are ignored. The defaults (port 0, null code) are
        // still sent as extras.
        if (busy) return
        context.startForegroundService(
            PhoneActivationService.intent(context, "com.torravel.headswap.PHONE_ACTIVATION_START")
                .putExtra("pair_port", pairPort)
                .putExtra("code", code)
                .putExtra("connect_port", connectPort),
        )
    }

    /**
     * Starts an automatic re-activation when [PhoneActivationPolicy.shouldAutoReactivate] allows it,
     * and records the attempt time.
     */
    fun maybeAutoReactivate(context: Context) {
        val state = PhoneActivationState(context)
        val ready = DelegatedDesktopAccess.isReady(context)
        val now = System.currentTimeMillis()
        // Access is available again: reset the last auto-attempt marker.
        if (ready && state.autoTriedMs != 0L) state.autoTriedMs = 0L
        // Progress is computed with the same "now" that is passed to the policy and stored below.
        if (!PhoneActivationPolicy.shouldAutoReactivate(
                DexPrefs(context).autoReactivate,
                AaPrefs(context).bridgeMode == BridgeMode.DESKTOP,
                ready,
                state.paired && PhoneAdb.hasIdentity(context),
                busy,
                state.progress(ready, now) == PhoneActivationPolicy.Progress.PENDING,
                state.autoTriedMs,
                now,
            )
        ) return
        // Written synchronously before the service starts, so the next call already passes this
        // attempt time to the policy.
        state.autoTriedMs = now
        AppLog.i("PHONE авто-переактивация: запуск")
        context.startForegroundService(
            PhoneActivationService.intent(context, "com.torravel.headswap.PHONE_ACTIVATION_AUTO"),
        )
    }

    fun cancel(context: Context) {
        // Only sent while a run is in progress, so it is delivered with startService rather than
        // startForegroundService.
        if (!busy) return
        context.startService(PhoneActivationService.intent(context, "com.torravel.headswap.PHONE_ACTIVATION_CANCEL"))
    }

    /** Asks the service to collect failure details when no activation run is in progress. */
    fun collectFailure(context: Context) {
        if (busy) return
        context.startForegroundService(
            PhoneActivationService.intent(context, "com.torravel.headswap.PHONE_ACTIVATION_COLLECT"),
        )
    }

    /** Drops the pairing identity and the stored activation state, and resets the status. */
    fun forgetPairing(context: Context) {
        PhoneAdb.forget(context)
        val state = PhoneActivationState(context)
        // clear() leaves "paired" alone, so it is reset here. Connect port and the auto-attempt
        // time survive.
        state.paired = false
        state.clear()
        // Status is reset last, after the stored state is gone.
        status = Status(Step.IDLE)
    }

    /** Intent that opens the system developer settings. */
    fun developerSettingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
