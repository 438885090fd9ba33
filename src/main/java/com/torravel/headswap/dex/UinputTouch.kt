/*
 * Routes touches on virtual displays either to per-display uinput touchscreens owned by an
 * external binder host or back to the caller for ordinary injection. accept stores the host, and
 * want or drop register display sizes. openAsync asks the host to create a device for each wanted
 * display and records the ones that succeed in opened. route fixes a choice on each ACTION_DOWN,
 * keeps that choice in gestures for the rest of the gesture, and sends converted events to the
 * host. The maps and set are guarded by synchronized(this), and the single worker thread runs
 * open, close, describe and lastError in submission order.
 */
package com.torravel.headswap.dex

import android.app.KeyguardManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.view.MotionEvent

import com.torravel.headswap.AppLog

import java.util.concurrent.Executors

/** Направляет касания виртуальных дисплеев в uinput-тачскрин, созданный внешним хостом. */
object UinputTouch {
    const val METHOD = "uinput_host"

    /**
     * Replaced by accept and cleared by onHostDied only while it is still the same instance; some
     * reads, such as the null check in want, happen outside the lock.
     */
    @Volatile
    private var host: IUinputHost? = null

    @Volatile
    private var appContext: Context? = null
    /**
     * Plain Binder returned to the host in the accept reply under "client".
     */
    private val client = Binder()
    /**
     * Keeps slow or blocking host calls off the caller's thread; route still sends events on the
     * caller's thread.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "headswap-uinput").apply { isDaemon = true }
    }

    val supported: Boolean
        get() = VdmHostPolicy.uinputSdk(Build.VERSION.SDK_INT)

    /**
     * Rejects the host unless a binder is present, the SDK is supported and access is ready,
     * returning accepted=false.
     */
    fun accept(context: Context, extras: Bundle?): Bundle {
        val service = extras?.getBinder("host")
        val status = extras?.getString("status") ?: "?"
        if (service == null || !supported || !DelegatedDesktopAccess.isReady(context)) {
            log("хост отклонён (активация не готова или Android не 13–15): $status")
            return Bundle().apply { putBoolean("accepted", false) }
        }

        appContext = context.applicationContext
        val newHost = IUinputHost.Stub.asInterface(service)
        // Devices belonged to the previous host, so opened is reset; wanted keys are copied under
        // the lock and reopened outside it.
        val displays = synchronized(this) {
            host = newHost
            opened.clear()
            // A failure here, for example an already dead binder, is ignored; route still checks
            // isBinderAlive before using the host.
            runCatching { service.linkToDeath({ onHostDied(newHost) }, 0) }
            wanted.keys.toList()
        }
        log("хост подключён: $status")
        displays.forEach(::openAsync)
        return Bundle().apply {
            putBoolean("accepted", true)
            putBinder("client", client)
        }
    }

    /**
     * The identity check stops a late death notice for a replaced host from clearing the newer
     * one.
     */
    private fun onHostDied(dead: IUinputHost) {
        synchronized(this) {
            if (host == dead) {
                host = null
                opened.clear()
            }
        }
        log("хост завершился: тач при погашенном экране снова не работает (${screenState()})")
    }

    /**
     * Removing the display from opened makes route use injection until the reopen for the new size
     * succeeds.
     */
    fun want(context: Context, displayId: Int, width: Int, height: Int) {
        if (!supported) return
        appContext = context.applicationContext
        synchronized(this) {
            wanted[displayId] = width to height
            opened.remove(displayId)
        }
        if (host == null) log("дисплей $displayId ${width}x$height: жду хост")
        openAsync(displayId)
    }

    /**
     * Clears all per-display state; close is queued only if a host is currently set.
     */
    fun drop(displayId: Int) {
        if (!supported) return
        val live = synchronized(this) {
            wanted.remove(displayId)
            opened.remove(displayId)
            gestures.remove(displayId)
            converters.remove(displayId)
            host
        } ?: return
        worker.execute { runCatching { live.close(displayId) } }
    }

    fun dropAll() {
        synchronized(this) { wanted.keys.toList() }.forEach(::drop)
    }

    /**
     * Host and size are read when the task runs, so an open queued before a drop does nothing.
     */
    private fun openAsync(displayId: Int) {
        worker.execute {
            val (live, size) = synchronized(this) { host to wanted[displayId] }
            if (live != null && size != null) {
                val result = runCatching { live.open(displayId, size.first, size.second) }
                synchronized(this) {
                    // The open is counted only if neither the host nor the size changed during the
                    // call; a stale result is logged but not recorded.
                    if (result.getOrNull() == true && host == live && wanted[displayId] == size) {
                        opened.add(displayId)
                    }
                }
                val error = result.exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message}" }
                    ?: if (result.getOrNull() == true) null
                    else runCatching { live.lastError() }.getOrNull()
                val state = if (error == null) "создан"
                else "не создан ($error)"
                log("тачскрин дисплея $displayId ${size.first}x${size.second}: $state")
                // Через секунду записываем, как хост описывает созданное устройство.
                if (error == null) {
                    // Sleeping blocks the single worker, so queued opens and closes wait about a
                    // second.
                    Thread.sleep(1000)
                    val description = runCatching { live.describe(displayId) }
                    log("тачскрин дисплея $displayId через 1 с: ${description.exceptionOrNull()?.message ?: description.getOrNull()}")
                }
            }
        }
    }

    /**
     * Returns false when the caller should inject the event itself, and true when the event is
     * handled here.
     */
    fun route(displayId: Int, event: MotionEvent, width: Int, height: Int): Boolean {
        if (!supported) return false
        val action = event.actionMasked
        val live = synchronized(this) {
            val usePhysicalTouch = if (action == MotionEvent.ACTION_DOWN) {
                val current = host
                val ready = current?.asBinder()?.isBinderAlive == true && displayId in opened
                val interactive = interactive()
                // При погашенном экране жест идёт через uinput-хост, иначе — обычной инъекцией.
                val usePhysical = ready && interactive == false
                gestures[displayId] = usePhysical
                logDown(displayId, usePhysical, ready, interactive)
                usePhysical
            } else {
                gestures[displayId] ?: false
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                gestures.remove(displayId)
            }
            if (!usePhysicalTouch) return false
            // Non-local return from route: if the host vanished mid-gesture, the event is reported
            // as handled and nothing is sent.
            host ?: return true
        }

        val count = event.pointerCount
        // The converter keeps slot and tracking state per display, so conversion happens under the
        // lock in event order.
        val events = synchronized(this) {
            converters.getOrPut(displayId) { UinputTouchEvents() }.convert(
                actionMasked = action,
                actionIndex = event.actionIndex,
                ids = IntArray(count) { event.getPointerId(it) },
                xs = FloatArray(count) { event.getX(it) },
                ys = FloatArray(count) { event.getY(it) },
                width = width,
                height = height
            )
        }
        if (events.isNotEmpty()) {
            runCatching { live.events(displayId, events) }.onFailure {
                log("событие не отправлено: ${it.javaClass.simpleName}: ${it.message}")
            }
        }
        // lastError is logged only when it differs from the last logged text, so a repeated error
        // is not logged on every release.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            worker.execute {
                val error = runCatching { live.lastError() }
                    .getOrElse { "${it.javaClass.simpleName}: ${it.message}" }
                if (error.isNotEmpty() && error != lastHostError) {
                    lastHostError = error
                    log("ошибка хоста: $error")
                }
            }
        }
        return true
    }

    @Volatile
    private var lastHostError = ""
    /**
     * displayId to (width, height) requested by want.
     */
    private val wanted = HashMap<Int, Pair<Int, Int>>()
    /**
     * Displays whose device the current host reported as created.
     */
    private val opened = HashSet<Int>()
    /**
     * Per display, the uinput-or-inject choice made on the last ACTION_DOWN.
     */
    private val gestures = HashMap<Int, Boolean>()
    private val converters = HashMap<Int, UinputTouchEvents>()

    /** Сколько первых касаний через uinput дополнительно описать в логе. */
    private var describedDowns = 0

    /**
     * Runs inside route's lock.
     */
    private fun logDown(displayId: Int, uinput: Boolean, hostReady: Boolean, interactive: Boolean?) {
        log(
            "тач DOWN дисплей $displayId -> ${if (uinput) "uinput" else "inject"} " +
                "(тачскрин ${if (hostReady) "готов" else "нет"}, ${screenState(interactive)})"
        )
        val live = host ?: return
        // Because of short-circuiting, the counter grows only on uinput downs, so the first three
        // such downs across all displays get a describe (counts 0, 1, 2).
        if (uinput && describedDowns++ < 3) {
            worker.execute {
                val result = runCatching { live.describe(displayId) }
                log("тачскрин дисплея $displayId на касании: ${result.exceptionOrNull()?.message ?: result.getOrNull()}")
            }
        }
    }

    /**
     * Returns null if there is no stored context or the call throws.
     */
    private fun interactive(): Boolean? =
        runCatching { appContext?.getSystemService(PowerManager::class.java)?.isInteractive }.getOrNull()

    /**
     * The default argument queries the power state at call time.
     */
    private fun screenState(interactive: Boolean? = interactive()): String {
        val locked = runCatching {
            appContext?.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked
        }.getOrNull()
        val screen = when (interactive) { true -> "вкл"; false -> "выкл"; else -> "?" }
        return "экран телефона $screen, keyguard=$locked"
    }

    private fun log(message: String) = AppLog.i("UINPUT $message", false)
}
