/*
 * Runs a desktop session by binding to a delegated user service that creates a virtual display,
 * renders it into a surface the core supplies, and forwards touch, key and rotary input into that
 * display. start() prepares the core, posts the bind to the main looper and starts a 500 ms
 * watchdog. onSurfaceAvailable waits for the connection and starts a display for one surface
 * generation, onFirstFrame marks it live, and onSurfaceClosing stops it again. The atomic flags,
 * volatile generation fields, stateLock and three latches coordinate the binder, main, input and
 * watchdog threads. stop() tears everything down once, and every caller's onDone waits for that
 * teardown to finish.
 */
package com.torravel.headswap.dex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import com.torravel.headswap.AppLocale
import com.torravel.headswap.AppLog
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaLifecycle
import com.torravel.headswap.aa.AaPeer
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.aa.DesktopNavigation
import com.torravel.headswap.aa.DesktopSurfaceListener
import com.torravel.headswap.aa.SurfaceVideoInput
import com.torravel.headswap.aa.TerminalSource
import com.torravel.headswap.aa.TouchPoint
import com.torravel.headswap.embed.EmbeddedSessionRegistry
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Android desktop engine: a virtual Android display owned by a delegated user service.
 * Touch, buttons and the rotary knob are injected into that display.
 */
internal class DelegatedDexConnector(
    context: Context,
    private val core: AaBridgeCore,
    private val onFailed: (DesktopFailure) -> Unit = {},
) : AaLifecycle, AaPeer, DesktopSurfaceListener, DesktopNavigation, TerminalSource {
    // The application context is kept so the connector does not hold on to whichever component
    // created it.
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    // Set once by start(); a second start() call returns without doing anything.
    private val started = AtomicBoolean()
    // Set once by the first stop() call; almost every path checks it and does nothing after
    // teardown has begun.
    private val stopping = AtomicBoolean()
    // Only the first fail() call takes effect; later failures are dropped.
    private val failureSignalled = AtomicBoolean()
    // Serializes generation activation and deactivation against stop(), so a display is never
    // registered after stop has deactivated the registry and gateway.
    private val stateLock = Any()
    // Released on connect, null binding, dead binding, bind error or stop; onSurfaceAvailable
    // waits up to 12 s on it.
    private val connected = CountDownLatch(1)
    // Released by the death recipient; onSurfaceClosing skips the remote stop once it is zero and
    // otherwise may wait on it for the service to die.
    private val serviceDied = CountDownLatch(1)
    // Released as the last step of the core's stop callback; every stop() caller's onDone waits
    // for it.
    private val finished = CountDownLatch(1)
    private val inputGateway = DelegatedInputGateway(this.context)
    // A random action keeps this connector's bind Intent from comparing equal to one made by
    // another instance, so two bindings are not merged.
    private val bindAction = "headswap.delegated.session." + UUID.randomUUID()
    // The single thread behind bounded(): remote calls run here so the caller can give up after a
    // timeout.
    private val binderCalls = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dex-binder").apply { isDaemon = true }
    }
    // One worker and room for 128 pending tasks keep input in order; when the queue is full or
    // shut down, execute throws RejectedExecutionException, which enqueue turns into a failure.
    private val input = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS,
        LinkedBlockingQueue(128)
    ) { runnable -> Thread(runnable, "dex-mouse").apply { isDaemon = true } }

    override fun isTerminated(): Boolean = stopping.get() || failureSignalled.get()

    private val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "dex-watch").apply { isDaemon = true }
    }
    @Volatile private var service: IDexUserService? = null
    @Volatile private var serviceBinder: IBinder? = null
    // The current surface generation; 0 means no display is active. retiringGeneration equals it
    // while that generation is closing, which makes enqueue and showDesktop drop input.
    @Volatile private var generation = 0L
    // Set from System.nanoTime() when a surface arrives; the watchdog fails the session if no
    // first frame follows within 30 s. A value of 0 disables that timer.
    @Volatile private var generationStartedAt = 0L
    @Volatile private var retiringGeneration = 0L
    @Volatile private var firstFrame = false
    @Volatile private var established = false
    @Volatile private var displayId = -1
    @Volatile private var desktopMode = DesktopModePolicy.ANDROID_DESKTOP
    @Volatile private var failure: String? = null
    // Only read and written inside blocks posted to the main looper.
    private var bindRequested = false

    // Runs when the service process dies. If a generation is being retired, the core is told its
    // producer closed, so the close does not wait on a dead service.
    private val death = IBinder.DeathRecipient {
        EmbeddedSessionRegistry.producerStopped(this)
        serviceDied.countDown()
        val expected = retiringGeneration
        if (expected != 0L) {
            core.desktopSurfaceProducerClosed(expected)
        }
        fail(helperUnavailableMessage(), DesktopFailure.HELPER_UNAVAILABLE)
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            try {
                serviceBinder = binder
                binder.linkToDeath(death, 0)
                service = IDexUserService.Stub.asInterface(binder)
                // If stop() ran before the connection arrived, the new binding is released at
                // once.
                if (stopping.get()) unbind()
            } catch (e: Exception) {
                fail(text(R.string.desk_err_open_service, e.message.toString()))
            } finally {
                // Counted down in finally, so a waiting onSurfaceAvailable is released even when
                // linking fails.
                connected.countDown()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            fail(helperUnavailableMessage(), DesktopFailure.HELPER_UNAVAILABLE)
        }

        override fun onBindingDied(name: ComponentName) {
            connected.countDown()
            fail(helperUnavailableMessage(), DesktopFailure.HELPER_UNAVAILABLE)
        }

        override fun onNullBinding(name: ComponentName) {
            connected.countDown()
            fail(text(R.string.desk_err_service_null))
        }
    }
    // The hooks are kept as fields so stop() can compare identities and clear a DesktopKeys slot
    // only if it still holds this instance's hook.
    private val keyHook = { key: Int -> inject(key) }
    private val voiceHook = { on: Boolean -> core.desktopVoiceOn = on }
    private val volumeHook = { direction: Int ->
        val media = core.desktopMedia
        if (media == null) {
            AppLog.i(
                "DESKTOP громкость ${if (direction > 0) "+" else ""}$direction: плеера рабочего стола нет",
                false,
            )
        } else {
            AppLog.i(
                "DESKTOP громкость ${if (direction > 0) "+" else ""}$direction -> ${media.adjustVolume(direction)}",
                false,
            )
        }
    }

    init {
        DesktopKeys.injectKey = keyHook
        DesktopKeys.adjustVolume = volumeHook
        DesktopKeys.voiceStatus = voiceHook
    }

    // Ignores closings for any generation other than the current one. Input is cut off under the
    // lock before anything else, so no injection reaches the display while it is being stopped.
    @Throws(IOException::class)
    override fun onSurfaceClosing(generation: Long) {
        if (this.generation != generation) return
        synchronized(stateLock) {
            EmbeddedSessionRegistry.deactivate(this)
            inputGateway.deactivate()
            retiringGeneration = generation
        }
        // Removes still-queued input tasks so none run against the closing display; anything that
        // is a Future is also cancelled.
        while (true) {
            when (val task = input.queue.poll()) {
                null -> break
                is Future<*> -> task.cancel(false)
                else -> {}
            }
        }
        firstFrame = false
        generationStartedAt = 0L
        DexState.running = false
        DexState.displayId = -1
        val delegate = service
        val binder = serviceBinder
        // The remote stop is tried only while the binder is alive and no death has been seen.
        if (delegate != null && binder != null && binder.isBinderAlive && serviceDied.count != 0L) {
            try {
                // If stop fails or takes longer than 8 s, destroy is tried with its own 8 s limit.
                // If that also fails, up to 6 s are given for the process to die. If none of these
                // succeed, the close is unconfirmed: the failure is recorded and an IOException
                // goes to the caller.
                bounded(8L) { delegate.stop() }
            } catch (e: Exception) {
                AppLog.i(
                    "DESKTOP delegated: stop failed (${e::class.java.simpleName}); closing producer",
                    false,
                )
                val forced = runCatching {
                    bounded(8L) { delegate.destroy() }
                    true
                }.getOrDefault(false)
                // The wait runs only when destroy did not succeed; `died` is false whenever
                // `forced` is true.
                val died = !forced && try {
                    serviceDied.await(6L, TimeUnit.SECONDS) || !binder.isBinderAlive
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    !binder.isBinderAlive
                }
                if (!forced && !died) {
                    val closeError = text(R.string.desk_err_close_unconfirmed)
                    failure = closeError
                    DexState.error = closeError
                    fail(closeError)
                    throw IOException(closeError, e)
                }
            }
        }
        // Reset only after the producer is known closed, so showDesktop and enqueue stay blocked
        // for the whole close.
        EmbeddedSessionRegistry.producerStopped(this)
        this.generation = 0L
        retiringGeneration = 0L
        displayId = -1
        // The "wait for USB" placeholder is shown only when the session continues.
        if (!stopping.get()) status(text(R.string.desk_ph_wait_usb))
    }

    // Frames from stale generations are ignored. `established` stays true after the first frame
    // and is passed to core.onAaEnded during stop.
    override fun onFirstFrame(generation: Long) {
        if (stopping.get() || this.generation != generation) return
        firstFrame = true
        established = true
        DexState.running = true
        DexState.displayId = displayId
        status("${DesktopModePolicy.label(desktopMode)} → CarLife · ${core.videoMode.outLabel}", false)
    }

    // Events with no points or with more than two points are dropped. Coordinates are clamped to
    // the output size; for example, with outW 1280 an x of 1300 becomes 1279.
    override fun sendTouch(action: Int, actionIndex: Int, points: List<TouchPoint>) {
        if (points.isEmpty() || points.size > 2) return
        val width = core.videoMode.outW
        val height = core.videoMode.outH
        if (desktopMode != DesktopModePolicy.SAMSUNG_DEX) {
            val ids = points.map { it.id }.toIntArray()
            val xs = points.map { it.x.coerceIn(0, width - 1).toFloat() }.toFloatArray()
            val ys = points.map { it.y.coerceIn(0, height - 1).toFloat() }.toFloatArray()
            // The event is queued only if DesktopTouchState.validate does not throw.
            if (runCatching { DesktopTouchState.validate(action, actionIndex, ids, xs, ys) }.isSuccess) {
                enqueue { it.injectTouchPoints(action, actionIndex, ids, xs, ys) }
            }
            return
        }
        // Off mode injects only the first pointer.
        val point = points.first()
        if (action in setOf(
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_CANCEL,
            )
        ) {
            // For the four accepted actions, UP and CANCEL send pressed 0 and DOWN and MOVE send
            // 1. Any other action, such as a pointer-down, is dropped.
            val pressed = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) 0 else 1
            enqueue {
                it.injectPointer(
                    action,
                    point.x.coerceIn(0, width - 1),
                    point.y.coerceIn(0, height - 1),
                    pressed,
                )
            }
        }
    }

    override fun sendKey(keycode: Int) {
        // The registered sink gets the key first, the voice key as its voice button. Only keys it
        // does not take are injected.
        if (keycode == KeyEvent.KEYCODE_SEARCH && DesktopKeys.sink?.voice() == true) return
        if (DesktopKeys.sink?.key(keycode) == true) return
        // Each injected key becomes a down/up pair through inject().
        if (keycode in 0..1000) inject(keycode)
        else AppLog.i("DESKTOP кнопка $keycode: лаунчер не взял, в Android аналога нет", false)
    }

    // When the sink does not take the turn, a positive delta becomes DPAD_DOWN presses and a
    // negative one DPAD_UP presses, capped at 8. A delta of -12 gives 8 UP presses, and 0 gives
    // none.
    override fun sendRotary(delta: Int) {
        if (DesktopKeys.sink?.rotate(delta) == true) return
        val key = if (delta > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP
        repeat(abs(delta).coerceAtMost(8)) { inject(key) }
    }

    // Both events go into one task, so nothing queued can come between the down and the up.
    private fun inject(keycode: Int) {
        enqueue {
            it.injectKey(KeyEvent.ACTION_DOWN, keycode)
            it.injectKey(KeyEvent.ACTION_UP, keycode)
        }
    }

    override fun requestKeyFrame() = Unit

    // Returns false unless a live generation has shown its first frame. True only means the
    // request was queued; the remote call runs later on the input thread.
    override fun showDesktop(): Boolean {
        if (stopping.get() || generation == 0L || retiringGeneration == generation || !firstFrame) return false
        enqueue { it.showDesktop() }
        return true
    }

    // The generation is captured at submit time and checked again when the task runs, so input
    // queued before a surface change is dropped. A remote error fails the session only if that
    // generation is still the live one.
    private fun enqueue(block: (IDexUserService) -> Unit) {
        val captured = generation
        if (stopping.get() || captured == 0L || retiringGeneration == captured || !firstFrame) return
        try {
            input.execute {
                if (stopping.get() || generation != captured || retiringGeneration == captured || !firstFrame) return@execute
                try {
                    service?.let(block)
                } catch (e: Exception) {
                    if (!stopping.get() && generation == captured && retiringGeneration != captured && firstFrame) {
                        fail(text(R.string.desk_err_input, e.message.toString()), failureKind(e))
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            if (!stopping.get()) fail(text(R.string.desk_err_input_queue))
        }
    }

    // A timeout throws TimeoutException but does not stop the remote call, and because the
    // executor has one thread, a hung call delays later bounded calls. Remote exceptions come back
    // wrapped in ExecutionException, which is why callers look at the cause.
    private fun <T> bounded(seconds: Long, block: () -> T): T =
        binderCalls.submit(Callable { block() }).get(seconds, TimeUnit.SECONDS)

    // Tells apart a service that died while access is still granted from access having been
    // withdrawn.
    private fun helperUnavailableMessage(): String =
        if (DelegatedDesktopAccess.isReady(context)) text(R.string.desk_err_service_died)
        else text(R.string.desk_err_access_ended)

    // A DeadObjectException, direct or wrapped by bounded(), is reported as the helper being
    // unavailable.
    private fun failureKind(error: Throwable): DesktopFailure =
        if (error is DeadObjectException || error.cause is DeadObjectException) {
            DesktopFailure.HELPER_UNAVAILABLE
        } else {
            DesktopFailure.OTHER
        }

    // Records the message for stop() to publish, lets the owner react through onFailed (any
    // exception it throws is only logged), then starts teardown.
    private fun fail(message: String, reason: DesktopFailure = DesktopFailure.OTHER) {
        if (stopping.get() || !failureSignalled.compareAndSet(false, true)) return
        failure = message
        DexState.error = message
        AppLog.i("DESKTOP delegated: $message")
        runCatching { onFailed(reason) }
            .onFailure { AppLog.i("DEX failure callback: ${it::class.java.simpleName}", false) }
        stop {}
    }

    // The synchronous part registers this connector with the core. An error there fails the
    // session before any bind or watchdog is started.
    override fun start() {
        synchronized(stateLock) {
            if (!started.compareAndSet(false, true) || stopping.get()) return
            try {
                inputGateway.preflight()
                DexState.error = null
                DexState.running = false
                DexState.displayId = -1
                core.onAaConnecting()
                core.peer = this
                core.enableDesktopSurface(this)
                core.desktopMedia = DesktopMediaControl(context)
                status(text(R.string.desk_ph_starting))
            } catch (e: Exception) {
                fail(e.message ?: text(R.string.desk_err_prepare))
                return
            }
        }
        main.post {
            if (stopping.get()) return@post
            try {
                // Access is checked again on the main looper right before binding.
                check(DelegatedDesktopAccess.isReady(context)) { text(R.string.desk_err_activate) }
                val intent = Intent(context, DelegatedDesktopService::class.java)
                    .setAction(bindAction)
                    .putExtras(Bundle().apply {
                        putBinder("headswap_delegated_input_gateway", inputGateway)
                    })
                // A failed bind still has its connection released, and `check` then turns the
                // false result into the failure path.
                bindRequested = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                if (!bindRequested) runCatching { context.unbindService(connection) }
                check(bindRequested) { text(R.string.desk_err_bind) }
            } catch (e: Exception) {
                // Releases the latch so onSurfaceAvailable does not wait the full 12 s for a
                // connection that will never come.
                connected.countDown()
                fail(e.message ?: text(R.string.desk_err_access))
            }
        }
        try {
            // Every 500 ms the watchdog checks access, drives core.tick(), turns a video error
            // into a failure and enforces the 30 s first-frame limit. The scheduling call throws
            // RejectedExecutionException if stop() has already shut the watchdog down.
            watchdog.scheduleWithFixedDelay({
                if (stopping.get()) return@scheduleWithFixedDelay
                try {
                    check(DelegatedDesktopAccess.isReady(context)) { text(R.string.desk_err_access_ended) }
                    core.tick()
                    core.desktopVideoError?.let { error -> fail(error) }
                    if (generationStartedAt != 0L && !firstFrame &&
                        System.nanoTime() - generationStartedAt > TimeUnit.SECONDS.toNanos(30L)
                    ) {
                        fail(text(R.string.desk_err_no_first_frame))
                    }
                } catch (e: Exception) {
                    fail(e.message ?: text(R.string.desk_err_generic))
                }
            }, 500L, 500L, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
        }
    }

    // Blocks its caller for up to 12 s waiting for the connection and up to 25 s for the remote
    // start. The generation is stored first so that an onSurfaceClosing for it is accepted while
    // the start is still in progress.
    override fun onSurfaceAvailable(generation: Long, input: SurfaceVideoInput) {
        if (stopping.get()) return
        this.generation = generation
        firstFrame = false
        generationStartedAt = System.nanoTime()
        try {
            check(connected.await(12L, TimeUnit.SECONDS)) { text(R.string.desk_err_service_timeout) }
            check(!stopping.get()) { text(R.string.desk_err_stopped) }
            val delegate = checkNotNull(service) { text(R.string.desk_err_service_unavailable) }
            val prefs = DexPrefs(context)
            val density = input.density
            desktopMode = prefs.desktopMode
            check(desktopMode != DesktopModePolicy.SAMSUNG_DEX) { text(R.string.desk_err_need_android_desktop) }
            check(DelegatedDesktopAccess.isReady(context)) { text(R.string.desk_err_activate) }
            // A fresh token is given both to the input gateway and to the remote display, linking
            // the two to this generation.
            val producerToken = Binder()
            synchronized(stateLock) {
                check(!stopping.get()) { text(R.string.desk_err_stopped) }
                inputGateway.beginGeneration(generation, producerToken)
            }
            val startedDisplay = bounded(25L) {
                check(delegate.protocolVersion() == DexUserService.PROTOCOL_VERSION) { text(R.string.desk_err_version) }
                delegate.startDesktopSized(
                    input.surface,
                    producerToken,
                    input.width,
                    input.height,
                    density,
                    desktopMode,
                )
            }
            // A display id of 0 or less counts as a failed start.
            check(startedDisplay > 0) { text(R.string.desk_err_display) }
            displayId = startedDisplay
            // If the core no longer wants this generation, the display just created is stopped
            // again through the normal close path.
            if (stopping.get() || !core.desktopSurfaceReady(generation)) {
                onSurfaceClosing(generation)
                return
            }
            synchronized(stateLock) {
                // Catches a stop or close that ran during the remote start, so a retired display
                // is never registered.
                if (stopping.get() || retiringGeneration == generation) {
                    throw IllegalStateException(text(R.string.desk_err_session_ended))
                }
                DexState.displayId = startedDisplay
                EmbeddedSessionRegistry.activate(this, delegate, startedDisplay, this.input)
            }
            status(text(R.string.desk_ph_ready, input.width, input.height))
            AppLog.i(
                "DESKTOP mode=$desktopMode delegated display=$startedDisplay " +
                    "generation=$generation native=${input.width}x${input.height} " +
                    "density=$density preview=false singleEncode=true",
                false,
            )
        } catch (e: Exception) {
            if (stopping.get()) return
            AppLog.e("DESKTOP delegated: screen creation failed", e)
            // The cause is preferred because bounded() wraps remote errors.
            val message = e.cause?.message ?: e.message ?: text(R.string.desk_err_screen)
            core.desktopSurfaceFailed(generation, message)
            fail(message, failureKind(e))
        }
    }

    // Only the first caller does the teardown; every caller gets a daemon thread that waits on
    // `finished` and then runs its onDone.
    override fun stop(onDone: () -> Unit) {
        val terminate = synchronized(stateLock) {
            stopping.compareAndSet(false, true).also { first ->
                if (first) {
                    EmbeddedSessionRegistry.deactivate(this)
                    inputGateway.deactivate()
                    if (DesktopKeys.injectKey === keyHook) DesktopKeys.injectKey = null
                    if (DesktopKeys.adjustVolume === volumeHook) DesktopKeys.adjustVolume = null
                    if (DesktopKeys.voiceStatus === voiceHook) DesktopKeys.voiceStatus = null
                }
            }
        }
        if (terminate) {
            connected.countDown()
            watchdog.shutdownNow()
            // shutdownNow returns the tasks that never started, and any that are futures are
            // cancelled.
            input.shutdownNow().forEach { task -> (task as? Future<*>)?.cancel(false) }
            // Unbinding and publishing the final state wait until the core has stopped the desktop
            // surface.
            core.stopDesktopSurface {
                unbind()
                binderCalls.shutdownNow()
                if (core.peer === this) core.peer = null
                core.onAaEnded(established)
                DexState.running = false
                DexState.displayId = -1
                DexState.error = failure
                status(failure ?: text(R.string.desk_ph_stopped))
                finished.countDown()
            }
        }
        Thread({
            try {
                finished.await()
                onDone()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }, "dex-stop").apply { isDaemon = true }.start()
    }

    // Runs on the main looper, where bindRequested is owned, and unlinks the death recipient so a
    // later process death no longer triggers fail.
    private fun unbind() {
        main.post {
            serviceBinder?.let { runCatching { it.unlinkToDeath(death, 0) } }
            service = null
            serviceBinder = null
            if (bindRequested) {
                bindRequested = false
                runCatching { context.unbindService(connection) }
                    .onFailure { AppLog.i("DESKTOP delegated unbind: ${it::class.java.simpleName}", false) }
            }
        }
    }

    // Resolves strings through AppLocale, so messages follow the app's chosen language.
    private fun text(id: Int, vararg args: Any): String =
        AppLocale.wrap(context).getString(id, *args)

    // onFirstFrame passes false, so core.showStatus is skipped once video is running, while
    // DexState, AaState and the log still get the text.
    private fun status(text: String, placeholder: Boolean = true) {
        DexState.status = text
        AaState.status = text
        if (placeholder) core.showStatus(text)
        AppLog.i("DEX: $text")
    }
}
