/*
 * Runs as an Android instrumentation inside the app's own process. It reads an audio flag and an
 * activation token from the launch arguments, then on start either rejects the launch or enters a
 * long-running activation. Activation adopts shell permissions through UiAutomation, checks that
 * they took effect, opens a lease and reports a "ready" status. It then polls every five seconds
 * until the lease's stop callback fires or a check fails. Every exit calls finish with a result
 * bundle, and kills the process if finish throws.
 */
package com.torravel.headswap.dex

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Application
import android.app.Instrumentation
import android.app.UiAutomation
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Grants delegated desktop access to the main app process once its activation token matches. */
internal class DelegatedDesktopInstrumentation : Instrumentation() {
    /**
     * Set in onCreate from the "headswap_audio" argument. It adds the two audio permissions to the
     * adopted list and is reported in the ready bundle.
     */
    private var requestAudio = false
    /**
     * Nulled in onStart after a successful match, before activation begins.
     */
    private var token: String? = null

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        requestAudio = DesktopAudioPolicy.requestFromArgument(arguments?.getString("headswap_audio"))
        token = arguments?.getString("headswap_activation_token")
        // Instrumentation.start() runs onStart on a new thread, so both arguments must be stored
        // before this call.
        start()
    }

    override fun onStart() {
        // Below API 33 the launch is rejected before the token is examined.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            reject("Нужен Android 13 или новее")
            return
        }
        val target = targetContext
        if (!ActivationToken(target).matches(token)) {
            Log.w(TAG, "REJECTED activation token mismatch")
            reject("Токен активации не совпал. Скопируйте свежую команду из HeadSwap на телефоне")
            return
        }
        token = null
        activate()
    }

    /**
     * Reports failure as a "failed" status plus error text with RESULT_CANCELED. If finish throws,
     * the process kills itself so the instrumentation still ends.
     */
    private fun reject(reason: String) {
        val output = Bundle().apply {
            putString("headswap_access", "failed")
            putString("headswap_access_error", reason)
        }
        try {
            finish(RESULT_CANCELED, output)
        } catch (exception: Throwable) {
            Log.w(TAG, "Launcher unavailable; ending only the instrumentation process", exception)
            Process.killProcess(Process.myPid())
        }
    }

    private fun activate() {
        val target: Context = targetContext
        // Counted down by the callback passed to DelegatedDesktopAccess.begin. The polling loop
        // ends only when that happens or when a check throws.
        val stop = CountDownLatch(1)
        // Lets finally drop the shell identity only when it was actually adopted.
        var shellPermissionIdentityAdopted = false
        var probe: SleepDiagProbe? = null
        var lease: DelegatedBootstrapState.Lease? = null
        var automation: android.app.UiAutomation? = null
        var conciseFailure: String? = null
        try {
            // The adopted permissions and the lease belong to this process, so activation refuses
            // to run in any other process of the package.
            check(Application.getProcessName() == target.packageName) {
                "Activation requires the main app process"
            }
            automation = checkNotNull(
                getUiAutomation(
                    UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES or
                        UiAutomation.FLAG_DONT_USE_ACCESSIBILITY,
                ),
            )
            // Audio needs the USB playback preference to be on before anything is adopted. The
            // exception text then becomes the failure message.
            if (requestAudio && !DexPrefs(target).usbPlaybackAudio) {
                throw IllegalStateException("Сначала включите «Звук по USB» в HeadSwap; разрешение не добавлено")
            }
            VdmDesktop.loadOptIn(target)
            // Nine permissions are always requested. The two audio ones are added only with
            // requestAudio, and START_ACTIVITIES_FROM_BACKGROUND only when VdmDesktop.supported,
            // giving 9 to 12 entries.
            val permissions = buildList {
                add("android.permission.ADD_TRUSTED_DISPLAY")
                add("android.permission.INJECT_EVENTS")
                add("android.permission.REAL_GET_TASKS")
                add("android.permission.MEDIA_CONTENT_CONTROL")
                if (requestAudio) add("android.permission.CAPTURE_AUDIO_OUTPUT")
                add("android.permission.ADD_ALWAYS_UNLOCKED_DISPLAY")
                add("android.permission.INTERNAL_SYSTEM_WINDOW")
                add("android.permission.MANAGE_ACTIVITY_TASKS")
                add("android.permission.REMOVE_TASKS")
                if (requestAudio) add("android.permission.MODIFY_AUDIO_ROUTING")
                add("android.permission.DUMP")
                if (VdmDesktop.supported) {
                    add("android.permission.START_ACTIVITIES_FROM_BACKGROUND")
                }
            }.toTypedArray()
            automation.adoptShellPermissionIdentity(*permissions)
            shellPermissionIdentityAdopted = true
            // The grants are re-checked after adoption, and the polling loop repeats this check on
            // every interval.
            check(DelegatedDesktopAccess.hasPermissions(target)) {
                "Android не предоставил все права рабочего стола и управления музыкой. Повторите явную активацию HeadSwap."
            }
            if (requestAudio) {
                check(DesktopAudioAccess.hasPermission(target)) {
                    "Android не разрешил захват звука приложений"
                }
            }
            // Begun only after the permissions are confirmed. A non-null lease is one of the two
            // conditions for RESULT_OK.
            lease = DelegatedDesktopAccess.begin(stop::countDown)
            // A pending phone activation nonce means the VDM host is pinned right away.
            val bootstrapActive = runCatching {
                PhoneActivationState(target).nonce != null
            }.getOrDefault(false)
            // Both follow-ups are wrapped in runCatching, so their failures neither stop
            // activation nor get logged.
            runCatching { PhoneActivationService.onAccessReady(target) }
            if (bootstrapActive) {
                runCatching { VdmHostRestart.pinAfterActivation(target) }
            }
            Log.i(
                TAG,
                "READY protocol=1 uid=${Process.myUid()} " +
                    "pid=${Process.myPid()} permissions=${permissions.joinToString(",")} " +
                    "playbackAudio=$requestAudio " +
                    "alwaysUnlocked=${DelegatedDesktopAccess.canKeepUnlocked(target)} " +
                    "localIme=${DisplayIme.available(target)}",
            )
            // sendStatus reports "ready" while the instrumentation keeps running. All values are
            // strings; for example, headswap_playback_audio is "true" only when audio was
            // requested and the permission is held.
            runCatching {
                val output = Bundle().apply {
                    putString("headswap_access", "ready")
                    putString(
                        "headswap_pid",
                        Process.myPid().toString(),
                    )
                    putString(
                        "headswap_media_control",
                        (
                            target.checkSelfPermission(
                                Manifest.permission.MEDIA_CONTENT_CONTROL,
                            ) == PackageManager.PERMISSION_GRANTED
                            ).toString(),
                    )
                    putString(
                        "headswap_playback_audio",
                        (
                            requestAudio &&
                                DesktopAudioAccess.hasPermission(target)
                            ).toString(),
                    )
                }
                sendStatus(0, output)
            }
            // The sleep diagnostics probe is optional; a failure to start it is only logged.
            probe = runCatching { SleepDiagProbe(target, automation).apply { start() } }
                .onFailure {
                    Log.w(TAG, "SLEEPDIAG not started", it)
                }
                .getOrNull()
            var intervals = 0
            // await returns false on each 5-second timeout, so the body runs once per interval,
            // and returns true once countDown is called. The sixth interval, about 30 seconds in,
            // triggers the status log.
            while (!stop.await(POLL_INTERVAL_SECONDS, TimeUnit.SECONDS)) {
                check(DelegatedDesktopAccess.hasPermissions(target)) {
                    "Desktop permissions were revoked"
                }
                runCatching { DelegatedInputGateway.refreshImeRoutes() }
                intervals += 1
                // Log the VDM host status once, after six polling intervals.
                if (intervals == 6 && VdmDesktop.supported) {
                    runCatching { VdmHostLink.logStatus() }
                }
            }
        } catch (exception: Throwable) {
            // Restores the interrupt flag that await cleared before the failure is summarized.
            if (exception is InterruptedException) Thread.currentThread().interrupt()
            conciseFailure = ManualAccessPolicy.conciseFailure(exception)
            Log.e(TAG, "FAILED protocol=1 " + exception.javaClass.simpleName, exception)
        } finally {
            // Cleanup runs on a clean stop, a failure or a revoked permission alike. It stops the
            // probe, ends the lease, cancels music playback, then drops the shell identity.
            probe?.stop()
            lease?.let(DelegatedDesktopAccess::end)
            DesktopMusicPlayback.cancel("activation ended")
            if (shellPermissionIdentityAdopted) {
                runCatching { automation?.dropShellPermissionIdentity() }
            }
            Log.i(TAG, "STOPPED protocol=1")
            val output = Bundle().apply {
                if (conciseFailure != null) {
                    putString("headswap_access", "failed")
                    putString("headswap_access_error", conciseFailure)
                }
            }
            // RESULT_OK requires a lease and no caught exception. An early failure gives
            // RESULT_CANCELED with the error fields, while a clean stop gives an empty bundle.
            val resultCode = if (lease != null && conciseFailure == null) RESULT_OK else RESULT_CANCELED
            try {
                finish(resultCode, output)
            } catch (exception: Throwable) {
                Log.w(TAG, "Launcher unavailable; ending only the instrumentation process", exception)
                Process.killProcess(Process.myPid())
            }
        }
    }

    private companion object {
        const val TAG = "HeadSwapDelegated"
        const val POLL_INTERVAL_SECONDS = 5L
    }
}
