/*
 * Runs wireless ADB pairing and activation of the phone on a worker thread, while a foreground
 * service keeps the process alive and notifications report progress. onStartCommand starts one of
 * three jobs (interactive run, quiet auto repair, failure-log collect) unless a worker is already
 * alive, and it routes notification replies and cancels to that worker. The worker moves through
 * pair and connectAndActivate. It uses endpoints that the AdbDiscovery callback writes into
 * volatile fields, and it receives pairing codes through a blocking queue. Every job ends in
 * finishWork, which stops discovery and posts the service stop back to the main looper; progress
 * is published through PhoneActivation.status.
 */
package com.torravel.headswap.dex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.torravel.headswap.AppLog
import com.torravel.headswap.R
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Foreground service that pairs with and activates the phone's own wireless
 * debugging, asking for the pairing code through a notification reply.
 */
class PhoneActivationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Handler for the main looper. Discovery is created and closed, and the service is stopped,
     * only through posts to it, so the worker thread never touches them directly.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Hands typed pairing codes from onStartCommand to the worker blocked in pair. An empty string
     * is the wake-up sentinel for cancel and destroy.
     */
    private val codes = LinkedBlockingQueue<String>()

    /**
     * Written on the main thread and polled by the worker in pair, waitFor, withHosts and the
     * survive loop of connectAndActivate, each of which turns it into a Cancelled exception.
     */
    @Volatile private var cancelled = false
    /**
     * Pairing and connect endpoints last reported by the discovery callback. They are null until
     * reported, and each startDiscovery resets them so a stale endpoint is not reused.
     */
    @Volatile private var pairing: AdbEndpoint? = null
    @Volatile private var connect: AdbEndpoint? = null

    private lateinit var manager: NotificationManager
    /**
     * Read and replaced only in onStartCommand. While a worker is alive, every start action
     * returns at once.
     */
    private var worker: Thread? = null
    private var discovery: AdbDiscovery? = null

    override fun onCreate() {
        super.onCreate()
        manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PROGRESS,
                getString(R.string.pa_notif_channel_progress),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CODE,
                getString(R.string.pa_notif_channel_code),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every delivery, including code replies and cancels, because the notification
        // actions start the service with getForegroundService and such a start must be promoted to
        // foreground.
        startForeground(
            ID_PROGRESS,
            serviceNotification(getString(R.string.pa_s_searching)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        when (intent?.action) {
            ACTION_START -> {
                if (worker?.isAlive == true) return START_NOT_STICKY
                cancelled = false
                codes.clear()
                // A port of 0 means no manual port was given, so the endpoint comes from
                // discovery. An empty code extra counts as no code, so the user is prompted for
                // one.
                val manualPair = intent!!.getIntExtra(EXTRA_PAIR_PORT, 0)
                val manualCode = intent.getStringExtra(EXTRA_CODE)?.takeIf { it.isNotEmpty() }
                val manualConnect = intent.getIntExtra(EXTRA_CONNECT_PORT, 0)
                worker = Thread({ run(manualPair, manualCode, manualConnect) }, "headswap-phone-activation")
                    .also(Thread::start)
            }
            ACTION_AUTO -> {
                if (worker?.isAlive == true) return START_NOT_STICKY
                cancelled = false
                worker = Thread(::auto, "headswap-phone-auto").also(Thread::start)
            }
            ACTION_COLLECT -> {
                if (worker?.isAlive == true) return START_NOT_STICKY
                cancelled = false
                worker = Thread(::collect, "headswap-phone-collect").also(Thread::start)
            }
            ACTION_CODE -> {
                // A missing reply, or one made only of spaces, becomes the empty string after
                // trim, and pair treats that as a cancel.
                val typed = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_CODE)
                    ?.toString()
                    .orEmpty()
                // Replaces the reply notification with one that has no reply action and shows the
                // pairing text.
                codeReceived()
                if (worker?.isAlive == true) {
                    codes.offer(typed.trim())
                } else {
                    // No worker is waiting for the code, so the notification is cleared and the
                    // service stopped.
                    manager.cancel(ID_CODE)
                    stopSelf()
                }
            }
            ACTION_CANCEL -> {
                cancelled = true
                // Wakes a worker blocked in codes.poll; other waits notice the flag at their next
                // check.
                codes.offer("")
                if (worker?.isAlive != true) stopSelf()
            }
            else -> if (worker?.isAlive != true) stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Same wake-up as ACTION_CANCEL, so a worker still running ends at its next check instead
        // of waiting out its timeouts.
        cancelled = true
        codes.offer("")
        stopDiscovery()
        manager.cancel(ID_CODE)
        super.onDestroy()
    }

    private fun run(
        manualPair: Int,
        manualCode: String?,
        manualConnect: Int,
    ) {
        // Reuses an existing pairing when the state reports one; otherwise it asks for a code and
        // pairs, then connects and activates.
        val state = PhoneActivationState(this)
        try {
            step(PhoneActivation.Step.SEARCHING)
            if (!PhoneAdb.wifiAvailable(this)) {
                throw AdbAccessException(AdbStage.VALIDATE, AdbReason.NO_WIFI)
            }
            startDiscovery()

            // A NOT_PAIRED failure clears the paired flag and drops to a new pairing with the same
            // manual ports. Any other failure goes to the catch blocks below.
            if (state.paired && PhoneAdb.hasIdentity(this)) {
                try {
                    connectAndActivate(manualConnect, state)
                    return
                } catch (e: AdbAccessException) {
                    // Only a lost pairing falls through to a new pairing;
                    // every other failure is rethrown.
                    if (e.reason != AdbReason.NOT_PAIRED) throw e
                    state.paired = false
                }
            }

            pair(manualPair, manualCode, state)
            connectAndActivate(manualConnect, state)
        } catch (_: Cancelled) {
            // Leave authorization intact; only this activation process stops.
            PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.IDLE)
        } catch (e: AdbAccessException) {
            // Known ADB failures set FAILED status and post their message as a result
            // notification. Cancels and interrupts end at IDLE with no result notification.
            fail(e.reason)
        } catch (_: InterruptedException) {
            PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.IDLE)
        } catch (e: Exception) {
            // Any unexpected exception is logged with a trace and reported as INTERNAL.
            AppLog.e("PHONE activation failed trace=${AdbDiagnostics.safeTrace(e)}")
            fail(AdbReason.INTERNAL)
        } finally {
            // Runs on every exit, including the early return after a successful reconnect.
            finishWork()
        }
    }

    /**
     * Quiet repair that never asks for a pairing code. It tries the known
     * ports first, then the discovered endpoint.
     */
    private fun auto() {
        // Returns at once unless a pairing and an identity already exist, so this job never
        // reaches pair and never prompts for a code.
        val state = PhoneActivationState(this)
        try {
            if (!state.paired || !PhoneAdb.hasIdentity(this)) return

            val ports = PhoneActivationPolicy.autoPorts(state.connectPort, VdmHostRestart.tlsPort())
            for (port in ports) {
                try {
                    connectAndActivate(port, state)
                    return
                } catch (e: AdbAccessException) {
                    // Unreachable ports and lost pairings move on to the next port; any other
                    // reason aborts the whole repair through the catch below. If every port fails,
                    // discovery is tried with port 0.
                    if (e.reason in UNREACHABLE || e.reason == AdbReason.NOT_PAIRED) {
                        AppLog.i("PHONE \u0430\u0432\u0442\u043e: \u043f\u043e\u0440\u0442 $port ${e.reason}")
                        continue
                    }
                    throw e
                }
            }

            if (!PhoneAdb.wifiAvailable(this)) {
                throw AdbAccessException(AdbStage.VALIDATE, AdbReason.NO_WIFI)
            }
            startDiscovery()
            connectAndActivate(0, state)
        } catch (_: Cancelled) {
            AppLog.i("PHONE \u0430\u0432\u0442\u043e-\u043f\u0435\u0440\u0435\u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430")
        } catch (e: AdbAccessException) {
            // Automatic repair stays quiet: failures are only logged.
            AppLog.i("PHONE \u0430\u0432\u0442\u043e-\u043f\u0435\u0440\u0435\u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c: ${e.reason}")
        } catch (_: InterruptedException) {
            // Interrupted while waiting; finish quietly.
        } catch (e: Exception) {
            AppLog.e("PHONE \u0430\u0432\u0442\u043e-\u043f\u0435\u0440\u0435\u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f trace=${AdbDiagnostics.safeTrace(e)}")
        } finally {
            // connectAndActivate can leave FAILED behind. Resetting it here stops finishWork from
            // keeping a failure for this quiet job.
            if (PhoneActivation.status.step == PhoneActivation.Step.FAILED) {
                PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.IDLE)
            }
            finishWork()
        }
    }

    private fun pair(
        manualPair: Int,
        manualCode: String?,
        state: PhoneActivationState,
    ) {
        // One five-minute deadline covers all prompts and retries, so repeated wrong codes do not
        // extend it.
        val deadline = SystemClock.elapsedRealtime() + CODE_WAIT_MS
        var code = manualCode
        var retryReason: AdbReason? = null
        while (true) {
            // A manual code skips the prompt on the first pass. After a failed attempt, code is
            // reset to null and the prompt returns, showing retryReason.
            if (code == null) {
                step(PhoneActivation.Step.WAIT_CODE)
                showCodeNotification(retryReason)
                val left = deadline - SystemClock.elapsedRealtime()
                // Waits at most the time left. Once the deadline has passed, poll is skipped and
                // the null result becomes TIMEOUT.
                code = if (left > 0) codes.poll(left, TimeUnit.MILLISECONDS) else null
                if (code == null) throw AdbAccessException(AdbStage.PAIR_CONNECT, AdbReason.TIMEOUT)
                // The empty string is the cancel sentinel offered by ACTION_CANCEL and onDestroy.
                if (cancelled || code.isEmpty()) throw Cancelled()
            }

            step(PhoneActivation.Step.PAIRING)
            try {
                if (!PhoneActivationPolicy.isValidCode(code)) {
                    throw AdbAccessException(AdbStage.VALIDATE, AdbReason.INVALID_CODE)
                }
                // Copied to a val so the lambda below captures a non-null value.
                val activeCode = code
                val endpoint = if (manualPair > 0) {
                    AdbEndpoint("127.0.0.1", manualPair)
                } else {
                    waitFor(PAIRING_WAIT_MS) { pairing }
                        ?: throw AdbAccessException(AdbStage.PAIR_CONNECT, AdbReason.NO_PAIRING_PORT)
                }
                withHosts(endpoint) { host ->
                    PhoneAdb.pair(this, host, endpoint.port, activeCode)
                }
                state.paired = true
                manager.cancel(ID_CODE)
                return
            } catch (e: AdbAccessException) {
                // Retries only for prompted codes, only for reasons in ASK_AGAIN and only before
                // the deadline; a manual code or any other reason is rethrown. For example, a
                // rejected code two minutes in brings the prompt back with the rejection message.
                if (manualCode != null || e.reason !in ASK_AGAIN || SystemClock.elapsedRealtime() >= deadline) {
                    throw e
                }
                retryReason = e.reason
                code = null
            }
        }
    }

    private fun connectAndActivate(
        manualConnect: Int,
        state: PhoneActivationState,
    ) {
        // Finds the connect endpoint and activates through it. It then watches for up to 25
        // seconds and reads the activation log to choose between IDLE and FAILED.
        step(PhoneActivation.Step.CONNECTING)
        val endpoint = if (manualConnect > 0) {
            AdbEndpoint("127.0.0.1", manualConnect)
        } else {
            waitFor(CONNECT_WAIT_MS) { connect }
                ?: throw AdbAccessException(AdbStage.CONNECT, AdbReason.NO_CONNECT_PORT)
        }

        step(PhoneActivation.Step.STARTING)
        // Readiness before dispatch is recorded, so only a change from not ready to ready counts
        // as early confirmation. If access was already ready, the loop waits the full 25 seconds.
        val ready = DelegatedDesktopAccess.isReady(this)
        val usbPlaybackAudio = DexPrefs(this).usbPlaybackAudio
        // Set inside the lambda, so after withHosts returns it holds the host that succeeded, and
        // readLog below talks to that same host.
        var host = "127.0.0.1"
        val nonce = withHosts(endpoint) { candidate ->
            host = candidate
            PhoneAdb.activate(this, candidate, endpoint.port, usbPlaybackAudio, state)
        }
        // Reaching this line means activation was dispatched, which also confirms the pairing.
        state.paired = true
        manager.cancel(ID_CODE)

        val deadline = SystemClock.elapsedRealtime() + SURVIVE_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            // Access that became ready during the wait confirms success early.
            if (!ready && DelegatedDesktopAccess.isReady(this)) {
                PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.IDLE)
                return
            }
            if (cancelled) throw Cancelled()
            // Checked every 500 ms, so the 25-second window holds about 50 checks.
            Thread.sleep(500)
        }

        // A failed log read gives null, which is passed on to the policy checks.
        val logText = runCatching { PhoneAdb.readLog(this, host, endpoint.port, nonce) }.getOrNull()
        val failure = PhoneActivationPolicy.failureMessage(logText)
        state.failure = failure
        state.failureChecked = true
        // IDLE needs no failure text and either the log or the access check showing ready. No
        // failure text without that proof gives FAILED with DISPATCH_UNCONFIRMED; failure text
        // gives FAILED with that text posted.
        if (failure == null && (PhoneActivationPolicy.logShowsReady(logText) || DelegatedDesktopAccess.isReady(this))) {
            PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.IDLE)
        } else if (failure == null) {
            // Success needs positive evidence; an unconfirmed dispatch counts as a failure.
            PhoneActivation.status =
                PhoneActivation.Status(PhoneActivation.Step.FAILED, AdbReason.DISPATCH_UNCONFIRMED, failure)
            postResult(getString(AdbReason.DISPATCH_UNCONFIRMED.messageRes))
        } else {
            PhoneActivation.status =
                PhoneActivation.Status(PhoneActivation.Step.FAILED, AdbReason.DISPATCH_UNCONFIRMED, failure)
            postResult(failure)
        }
    }

    private fun collect() {
        val state = PhoneActivationState(this)
        try {
            // Each early return happens inside try, so finally still marks the check done and
            // stops the service.
            val nonce = state.nonce ?: return
            if (!PhoneAdb.hasIdentity(this) || !PhoneAdb.wifiAvailable(this)) return
            startDiscovery()
            // Waits up to 10 seconds for a discovered connect endpoint; without one, the log is
            // not read.
            val endpoint = waitFor(COLLECT_WAIT_MS) { connect } ?: return
            val logText = withHosts(endpoint) { host ->
                PhoneAdb.readLog(this, host, endpoint.port, nonce)
            }
            // The failureMessage result is stored even when it is null.
            state.failure = PhoneActivationPolicy.failureMessage(logText)
        } catch (e: Exception) {
            AppLog.i("PHONE failure log unavailable ${e.javaClass.simpleName}")
        } finally {
            // Set on every exit, whether the log was read, skipped or failed.
            state.failureChecked = true
            finishWork()
        }
    }

    private fun fail(reason: AdbReason) {
        // The status carries the reason, and that reason's message goes out as a result
        // notification.
        PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.FAILED, reason)
        AppLog.i("PHONE activation failed reason=$reason")
        postResult(getString(reason.messageRes))
    }

    private fun finishWork() {
        // Called from the worker. The discovery close and the stop are posted to the main looper
        // in that order, so discovery closes before the service stops.
        stopDiscovery()
        manager.cancel(ID_CODE)
        // A FAILED status is kept for readers of PhoneActivation.status; any other step returns to
        // IDLE.
        if (PhoneActivation.status.step != PhoneActivation.Step.FAILED) {
            PhoneActivation.status = PhoneActivation.Status(PhoneActivation.Step.IDLE)
        }
        main.post {
            // Removing the foreground notification leaves the result notification, which is posted
            // under its own ID.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun <T> withHosts(endpoint: AdbEndpoint, block: (String) -> T): T {
        val hosts = listOf("127.0.0.1", endpoint.host).distinct()
        for ((index, host) in hosts.withIndex()) {
            if (cancelled) throw Cancelled()
            try {
                return block(host)
            } catch (e: AdbAccessException) {
                // Only an unreachable reason on a host that is not the last one moves on to the
                // next host. A failure on the last host, or any other reason, is rethrown.
                if (e.reason !in UNREACHABLE || index == hosts.lastIndex) throw e
            }
        }
        throw AdbAccessException(AdbStage.CONNECT, AdbReason.INTERNAL)
    }

    private fun <T> waitFor(timeoutMs: Long, value: () -> T?): T? {
        // The value is checked before cancel and the deadline, so a value already present is
        // returned even at timeout. With 8000 ms and 200 ms sleeps, that is about 40 checks.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            value()?.let { return it }
            if (cancelled) throw Cancelled()
            if (SystemClock.elapsedRealtime() >= deadline) return null
            Thread.sleep(200)
        }
    }

    private fun step(step: PhoneActivation.Step) {
        // Publishes the step globally and refreshes the foreground progress notification; steps
        // without their own text show the searching text.
        PhoneActivation.status = PhoneActivation.Status(step)
        val text = getString(
            when (step) {
                PhoneActivation.Step.WAIT_CODE -> R.string.pa_s_wait_code
                PhoneActivation.Step.PAIRING -> R.string.pa_s_pairing
                PhoneActivation.Step.CONNECTING -> R.string.pa_s_connecting
                PhoneActivation.Step.STARTING -> R.string.pa_s_starting
                else -> R.string.pa_s_searching
            },
        )
        manager.notify(ID_PROGRESS, serviceNotification(text))
    }

    private fun startDiscovery() {
        // Cleared first so waitFor only sees endpoints reported after this call. If a discovery
        // already exists, both fields stay null until its callback reports again.
        pairing = null
        connect = null
        main.post {
            if (discovery == null) {
                // The callback writes both volatile fields that waitFor reads on the worker.
                discovery = AdbDiscovery(this) { pairingEndpoint, connectEndpoint ->
                    pairing = pairingEndpoint
                    connect = connectEndpoint
                }.also(AdbDiscovery::start)
            }
        }
    }

    private fun stopDiscovery() {
        main.post {
            // Does nothing when no discovery exists; resetting the field lets a later
            // startDiscovery create a new one.
            discovery?.close()
            discovery = null
        }
    }

    /**
     * Ongoing progress notification with a Cancel action that sends ACTION_CANCEL to this service.
     */
    private fun serviceNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_headswap)
            .setContentTitle(getString(R.string.pa_notif_title))
            .setContentText(text)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stat_headswap),
                    getString(R.string.pa_notif_cancel),
                    servicePending(ACTION_CANCEL, 1, mutable = false),
                ).build(),
            )
            .build()

    private fun showCodeNotification(error: AdbReason?) {
        val input = RemoteInput.Builder(KEY_CODE)
            .setLabel(getString(R.string.pa_notif_code_label))
            .build()
        // Request codes 1 to 4 are each used once in this class, so each PendingIntent stays
        // separate under FLAG_UPDATE_CURRENT.
        val action = Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_stat_headswap),
            getString(R.string.pa_notif_reply),
            servicePending(ACTION_CODE, 2, mutable = true),
        ).addRemoteInput(input).build()
        // Tapping the notification body opens the intent returned by
        // PhoneActivation.developerSettingsIntent.
        val settings = PendingIntent.getActivity(
            this,
            3,
            PhoneActivation.developerSettingsIntent(),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // After a failed attempt, the prompt includes that reason's message.
        val text = if (error == null) {
            getString(R.string.pa_notif_code_text)
        } else {
            getString(R.string.pa_notif_code_error, getString(error.messageRes))
        }
        manager.notify(
            ID_CODE,
            Notification.Builder(this, CHANNEL_CODE)
                .setSmallIcon(R.drawable.ic_stat_headswap)
                .setContentTitle(getString(R.string.pa_notif_code_title))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(settings)
                .setOngoing(true)
                .addAction(action)
                .build(),
        )
    }

    private fun codeReceived() {
        // Has no action or reply input, and setOnlyAlertOnce keeps this update from alerting
        // again.
        manager.notify(
            ID_CODE,
            Notification.Builder(this, CHANNEL_CODE)
                .setSmallIcon(R.drawable.ic_stat_headswap)
                .setContentTitle(getString(R.string.pa_notif_code_title))
                .setContentText(getString(R.string.pa_s_pairing))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build(),
        )
    }

    private fun postResult(text: String) {
        // Uses ID_RESULT, separate from the progress and code notifications, so it stays after
        // finishWork removes the foreground notification; it is dismissed when tapped.
        manager.notify(
            ID_RESULT,
            Notification.Builder(this, CHANNEL_PROGRESS)
                .setSmallIcon(R.drawable.ic_stat_headswap)
                .setContentTitle(getString(R.string.pa_notif_title))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build(),
        )
    }

    // Reply actions need a mutable intent so RemoteInput can fill in the typed code.
    private fun servicePending(action: String, requestCode: Int, mutable: Boolean): PendingIntent {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
        // keeping old ones.
        val flags = (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or
            PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getForegroundService(
            this,
            requestCode,
            intent(this, action),
            flags,
        )
    }

    /**
     * Private control-flow exception raised on cancel; run and auto turn it into a quiet end.
     */
    private class Cancelled : Exception()

    companion object {
        const val ACTION_START = "com.torravel.headswap.PHONE_ACTIVATION_START"
        const val ACTION_COLLECT = "com.torravel.headswap.PHONE_ACTIVATION_COLLECT"
        const val ACTION_AUTO = "com.torravel.headswap.PHONE_ACTIVATION_AUTO"
        const val ACTION_CODE = "com.torravel.headswap.PHONE_ACTIVATION_CODE"
        const val ACTION_CANCEL = "com.torravel.headswap.PHONE_ACTIVATION_CANCEL"
        const val EXTRA_PAIR_PORT = "pair_port"
        const val EXTRA_CODE = "code"
        const val EXTRA_CONNECT_PORT = "connect_port"

        private const val CHANNEL_PROGRESS = "phone_activation"
        private const val CHANNEL_CODE = "phone_activation_code"
        private const val KEY_CODE = "pairing_code"
        private const val ID_PROGRESS = 41
        private const val ID_CODE = 42
        private const val ID_RESULT = 43
        /**
         * Five minutes, or 300000 ms, shared by all code prompts in one pairing.
         */
        private const val CODE_WAIT_MS = 5 * 60 * 1000L
        private const val CONNECT_WAIT_MS = 15_000L
        private const val PAIRING_WAIT_MS = 8_000L
        private const val COLLECT_WAIT_MS = 10_000L
        /**
         * Window after dispatch in which readiness may appear before the log is read.
         */
        private const val SURVIVE_MS = 25_000L
        /**
         * Reasons where another host or port may still answer; withHosts and auto move on for
         * these.
         */
        private val UNREACHABLE = setOf(
            AdbReason.REFUSED,
            AdbReason.TIMEOUT,
            AdbReason.NETWORK_UNREACHABLE,
        )
        /**
         * Pairing failures that lead to a new code prompt instead of ending the run.
         */
        private val ASK_AGAIN = setOf(
            AdbReason.INVALID_CODE,
            AdbReason.PAIR_REJECTED,
            AdbReason.NO_PAIRING_PORT,
        )

        /** Clears the pending activation and posts the done notification. */
        fun onAccessReady(context: Context) {
            val state = PhoneActivationState(context)
            // With no pending nonce, nothing is cleared and no done notification is posted.
            if (state.nonce == null) return
            state.clear()
            val nm = context.getSystemService(NotificationManager::class.java)!!
            nm.cancel(ID_PROGRESS)
            nm.cancel(ID_CODE)
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Without a launch intent, the done notification has no tap action.
            val open = launch?.let {
                PendingIntent.getActivity(
                    context,
                    4,
                    it,
                    PendingIntent.FLAG_IMMUTABLE,
                )
            }
            nm.notify(
                ID_RESULT,
                Notification.Builder(context, CHANNEL_PROGRESS)
                    .setSmallIcon(R.drawable.ic_stat_headswap)
                    .setContentTitle(context.getString(R.string.pa_notif_done))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }

        /** Builds an intent with the given action, addressed to this service. */
        fun intent(context: Context, action: String): Intent =
            Intent(context, PhoneActivationService::class.java).setAction(action)
    }
}
