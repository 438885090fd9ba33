/*
 * Embeds apps into three window slots on the Dex screen: the navigator, an app and the assistant.
 * Each slot pairs a SurfaceTexture from the UI with a lease (handle) from EmbeddedSessionRegistry.
 * Public calls record what the UI wants and post work to one worker HandlerThread. There,
 * reconcile moves the slot toward that state: create or resize the window, launch the activity,
 * poll until the task is on top, then watch for it to vanish. The navigator slot can skip the
 * window and hand its surface to CarAppHost or to the AaShadowNav projection. Touches are mapped
 * on the caller's thread, queued per slot and sent by the worker, and UI callbacks are posted to
 * the main looper.
 */
package com.torravel.headswap.launcher

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.os.Binder
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface

import androidx.car.app.navigation.model.NavigationTemplate

import com.torravel.headswap.AppLog
import com.torravel.headswap.aa.AaShadowNav
import com.torravel.headswap.aa.TouchPoint
import com.torravel.headswap.carapp.Box
import com.torravel.headswap.carapp.CarAppCatalog
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarAppTarget
import com.torravel.headswap.carapp.CarAreas
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.dex.EmbeddedDisplayPolicy
import com.torravel.headswap.dex.PhoneAssistant
import com.torravel.headswap.embed.EmbeddedSessionRegistry

/**
 * Встраивание приложений в окна на экране Dex: слоты навигатора, приложения и помощника.
 * Вся работа с реестром сессий идёт на своём потоке, колбэки UI -- на главном.
 */
object EmbedHost {
    /**
     * retryLater marks a slot FAILED once either limit is hit: 40 attempts, or 20 s since
     * createdAt. At 500 ms per retry, 40 attempts take about 20 s, so the two limits land close
     * together.
     */
    private const val CREATE_BUDGET_MS = 20000L
    private const val MAX_ATTEMPTS = 40
    private const val RETRY_MS = 500L
    /**
     * Threshold for timed: calls that take this long or longer are logged with their duration.
     */
    private const val SLOW_MS = 300L
    /**
     * A queued DOWN older than this is dropped in drainTouch. While touchDown stays false, the
     * rest of that gesture is skipped too.
     */
    private const val STALE_TOUCH_MS = 1000L
    /**
     * Period of watchTick, which checks whether the READY slot's task has vanished.
     */
    private const val WATCH_MS = 2000L

    val nav = EmbedSlot("nav")
    val app = EmbedSlot("app")
    val alice = EmbedSlot("alice")
    private val slots = listOf(nav, app, alice)

    /** Id экрана окна помощника; 0, если окна нет или узнать не удалось. */
    fun aliceDisplayId(): Int {
        // A handle of zero or below means no lease; lostLease sets it to -1. Any failure of the
        // registry call becomes 0 through runCatching.
        if (alice.handle <= 0) return 0
        return runCatching { EmbeddedSessionRegistry.childDisplayId(uid, alice.handle) }.getOrDefault(0)
    }

    /** Id экрана окна навигатора; 0, если окна нет или узнать не удалось. */
    fun navDisplayId(): Int {
        if (nav.handle <= 0) return 0
        return runCatching { EmbeddedSessionRegistry.childDisplayId(uid, nav.handle) }.getOrDefault(0)
    }

    /**
     * A single worker thread orders every registry call and the slot state changes made by
     * reconcile. Handler tokens (the slot itself, watchToken, fullscreenToken) let each kind of
     * pending work be cancelled per slot.
     */
    private val thread = HandlerThread("headswap-launcher-embed").apply { start() }
    /**
     * Used only with explicit tokens, so that removeCallbacksAndMessages(token) clears one slot's
     * work without touching other slots.
     */
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    private val uid = Process.myUid()

    /**
     * Read by touch on the caller's thread to map coordinates for the Car App host.
     */
    @Volatile var navCrop: Box? = null
    @Volatile private var projW = 0
    @Volatile private var projH = 0
    @Volatile private var projCar = false
    /**
     * The Surface currently given to a projection host (Car App or AA). Null means the navigator
     * is shown as a window or not shown. It is only changed on the worker.
     */
    private var projSurface: Surface? = null

    /**
     * When null, the Car App path, launch-time orientation logging and the assistant hooks are
     * skipped.
     */
    @Volatile var appContext: Context? = null

    /** Плотность экрана, по ней считается геометрия окна. */
    @Volatile var densityDpi = 160

    /** Масштаб карты для пакета, передаётся в EmbedRenderPolicy.geometry; по умолчанию 1. */
    @Volatile var mapScaleFor: (String) -> Int = { 1 }

    /** Вызывается на главном потоке, когда задача приложения в окне пропала. */
    @Volatile var onGone: ((EmbedSlot) -> Unit)? = null

    /** Вызывается на главном потоке, когда помощник открыл задачу. */
    @Volatile var onAssistantOpened: ((ActivityManager.RunningTaskInfo) -> Unit)? = null

    /** Пакет навигатора, для которого последний раз искали хост Car App, и найденная цель. */
    private var carPkg: String? = null
    /**
     * Caches the CarAppCatalog.usable result for carPkg, so the catalog is asked again only when
     * the navigator package changes or carPkg is cleared.
     */
    private var carTarget: CarAppTarget? = null

    /** Цель Car App для навигатора или null, если его показывать окном. */
    private fun carTargetFor(pkg: String?): CarAppTarget? {
        // Returns null without touching the cache when there is no context, no package, or
        // CarAppHost is disabled.
        val ctx = appContext
        if (pkg == null || ctx == null || !CarAppHost.enabled) return null
        if (!CarAppHost.allowFor(pkg)) {
            // Clearing carPkg forces a fresh catalog lookup if the package is allowed again later.
            // It also limits this log line to one per refusal.
            if (carPkg == pkg) {
                carPkg = null
                AppLog.i("EMBED nav: $pkg - подсказки на приборке выключены, окном", false)
            }
            return null
        }
        // Example: the first call for package A runs the lookup, and later calls for A return the
        // cached target. Switching to B runs a new lookup and replaces carTarget, which may become
        // null.
        if (pkg != carPkg) {
            carPkg = pkg
            carTarget = CarAppCatalog.usable(ctx, pkg)
            AppLog.i("EMBED nav: $pkg ${if (carTarget != null) "на Car App Library - свой хост" else "- окном"}", false)
        }
        return carTarget
    }

    /**
     * The refusal callback is posted to the worker, so carPkg is only touched on that thread.
     * Clearing it makes the next reconcile ask the catalog again.
     */
    init {
        // Хост Car App отказал пакету: забыть цель и решить заново.
        CarAppHost.onRefused = { pkg ->
            worker.post {
                if (carPkg == pkg) carPkg = null
                reconcile(nav)
            }
        }
    }

    // fullW/fullH -- полный размер (для проекции Car App), w/h -- размер самого окна.
    // По умолчанию полный размер равен размеру окна.
    fun want(slot: EmbedSlot, key: String?, w: Int, h: Int, fullW: Int = w, fullH: Int = h) {
        // The full size changes only when both values are positive. The defaults equal w and h, so
        // a plain call updates both sizes together.
        if (fullW > 0 && fullH > 0) { slot.fullW = fullW; slot.fullH = fullH }
        // A new key resets status and the fullscreen flag before reconcile runs. A null key means
        // IDLE, and reconcile then releases the lease.
        if (key != slot.wantKey) { slot.status = if (key == null) EmbedStatus.IDLE else EmbedStatus.STARTING; slot.fullscreen = false }
        slot.wantKey = key
        // Zero or negative sizes keep the previously wanted window size.
        if (w > 0 && h > 0) { slot.wantW = w; slot.wantH = h }
        // schedule drops any pending reconcile for this slot, so a burst of want calls collapses
        // into one reconcile.
        schedule(slot, 0)
    }

    /** Перепроверить состояние задачи в окне и при необходимости перезапустить её. */
    fun refresh(slot: EmbedSlot) {
        // recheck makes reconcileInternal query the task state even when the key is already
        // launched, and relaunch if TaskCheck.needsRelaunch says so.
        worker.post {
            slot.recheck = true
            reconcile(slot)
        }
    }

    /** Пакеты задач в окне; null, если окна нет или узнать не удалось. Результат -- на главном потоке. */
    fun taskPackages(slot: EmbedSlot, onResult: (List<String>?) -> Unit) {
        worker.post {
            // Without a lease the result is null and no registry call is made.
            val packages = if (slot.handle <= 0) null else {
                try { timed(slot, "taskPackages") {
                    EmbeddedSessionRegistry.taskPackages(uid, slot.handle)
                } } catch (e: Exception) {
                    AppLog.i("EMBED ${slot.name}: taskPackages не удался: ${e::class.java.simpleName}: ${e.message}", false)
                    // A dead lease is forgotten, so the next reconcile creates a new window.
                    if (leaseGone(e)) lostLease(slot)
                    null
                }
            }
            main.post { onResult(packages) }
        }
    }

    /** Кнопка "повторить": сбрасывает счётчик попыток и пробует создать окно заново. */
    fun retry(slot: EmbedSlot) { worker.post { slot.attempts = 0; slot.createdAt = SystemClock.uptimeMillis(); reconcile(slot) } }

    /** Заново решить, как показывать навигатор. */
    fun reproject() { worker.post { reconcile(nav) } }

    /** Перезапуск навигатора: на своём хосте Car App -- с нуля, окном -- на свежей текстуре. */
    fun restartNav() { worker.post {
        // On the Car App host, the surface is detached and released and the host is stopped.
        // reconcile then starts the host again with a fresh Surface from the same texture.
        if (projCar) {
            AppLog.i("EMBED nav: перезапуск навигатора на своём хосте", false)
            unproject(); dropSurface(nav); CarAppHost.stop(); reconcile(nav)
            return@post
        }
        // Nothing to restart when no app is wanted in the slot.
        val slot = nav; if (slot.wantKey == null) return@post
        AppLog.i("EMBED nav: перезапуск навигатора окном (${slot.pkg}) на свежей текстуре", false)
        unproject()
        releaseLease(slot)
        // With the texture cleared, reconcile only reports CONNECTING until textureAvailable
        // delivers a texture. No reconcile is posted here, so the slot stays without a window
        // until then.
        synchronized(slot.lock) { slot.texture = null }
        slot.status = EmbedStatus.STARTING
        // textureGen is changed on the main thread only.
        main.post { slot.textureGen++ }
    } }

    /** Перезапуск навигатора, только если он показан через свой хост Car App. */
    fun restartCar() { worker.post {
        // Unlike restartNav, this does nothing when the navigator is shown as a window.
        if (!projCar) return@post
        AppLog.i("EMBED nav: перезапуск навигатора на своём хосте", false)
        unproject(); dropSurface(nav); CarAppHost.stop(); reconcile(nav)
    } }

    private fun unproject() {
        // Detaches the surface from whichever host projCar says holds it, then resets both fields.
        // The Surface itself is not released; callers use dropSurface for that.
        if (projSurface == null) return
        if (projCar) CarAppHost.setSurface(null, 0, 0) else AaShadowNav.setSurface(null)
        projSurface = null; projCar = false
    }

    fun textureAvailable(slot: EmbedSlot, texture: SurfaceTexture) {
        worker.post {
            // Новая текстура заменяет прежнюю; прежнюю потом освобождаем.
            var superseded: SurfaceTexture? = null
            synchronized(slot.lock) {
                superseded = slot.texture
                // textureDisplay records the Dex display the texture arrived for, so adoptable can
                // reject it after a display change.
                if (slot.texture !== texture) { slot.texture = texture; slot.textureDisplay = DexState.displayId }
                // The same texture delivered twice is not treated as replaced and is never
                // released here.
                if (superseded === texture) superseded = null
            }
            if (superseded != null) {
                if (slot === nav) unproject()
                // The old Surface was built on the superseded texture. With a lease, releaseLease
                // also drops that Surface; without one, only the Surface is released. Either way,
                // reconcile builds a new Surface from the new texture.
                if (slot.handle > 0) releaseLease(slot) else dropSurface(slot)
                // The texture is released only after its Surface and lease are gone, and any error
                // is ignored.
                try { superseded!!.release() } catch (_: Throwable) {}
            }
            reconcile(slot)
        }
    }

    /** Текстура слота, если она жива и принадлежит текущему экрану Dex; иначе null. */
    fun adoptable(slot: EmbedSlot): SurfaceTexture? = synchronized(slot.lock) {
        // Example: a texture that arrived while Dex was on display 5 is not adopted once
        // DexState.displayId reads 7; the caller gets null.
        val t = slot.texture
        if (t == null || t.isReleased) null else if (slot.textureDisplay == DexState.displayId) t else null
    }

    // Действия касания, которые передаются в окно.
    private val forwardedActions = intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP)

    fun touch(slot: EmbedSlot, ev: MotionEvent, viewW: Int, viewH: Int) {
        if (ev.actionMasked !in forwardedActions) return
        val n = ev.pointerCount
        // Gestures with more than two pointers, or a view without a size, are ignored.
        if (n > 2 || viewW <= 0 || viewH <= 0) return
        // Свой хост Car App: координаты вью -> координаты проекции.
        if (slot === nav && projCar) {
            val pw = projW; val ph = projH
            // A non-interactive slot, or one with no known projection size, drops the event.
            if (pw <= 0 || ph <= 0 || !slot.interactive) return
            val crop = navCrop
            val xs = FloatArray(n); val ys = FloatArray(n)
            for (i in 0 until n) {
                val p = CarAreas.touch(ev.getX(i), ev.getY(i), viewW, viewH, pw, ph, crop)
                xs[i] = p.first; ys[i] = p.second
            }
            // actionIndex matters only for POINTER_DOWN and POINTER_UP; other actions send 0. Only
            // positions are passed on this path, not pointer ids.
            CarAppHost.touch(ev.actionMasked, if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN || ev.actionMasked == MotionEvent.ACTION_POINTER_UP) ev.actionIndex else 0, xs, ys)
            return
        }
        // Проекция AA: координаты вью -> плоскость 1280x720.
        if (slot === nav && AaShadowNav.projection) {
            val points = ArrayList<TouchPoint>(n)
            for (i in 0 until n) {
                // Example: in a 640x360 view, x=320 becomes 640. Clamping keeps edge touches
                // inside 0..1279 and 0..719.
                val x = (ev.getX(i) * 1280f / viewW).toInt().coerceIn(0, 1279)
                val y = (ev.getY(i) * 720f / viewH).toInt().coerceIn(0, 719)
                points.add(TouchPoint(ev.getPointerId(i), x, y))
            }
            AaShadowNav.touch(
                ev.actionMasked,
                if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
                    ev.actionMasked == MotionEvent.ACTION_POINTER_UP) ev.actionIndex else 0,
                points)
            return
        }
        // geomW and geomH are the size the window was created with, which can exceed the view size
        // when EmbedRenderPolicy enlarges it for a map. With no window geometry yet, the touch is
        // ignored.
        val gw0 = slot.geomW; val gh0 = slot.geomH
        if (gw0 <= 0 || gh0 <= 0) return
        // Example: geometry 1600x900 in an 800x450 view gives sx=sy=2, so a touch at (400,225)
        // becomes (800,450). The result is clamped to 0..1599 and 0..899.
        val sx = gw0.toFloat() / viewW
        val sy = gh0.toFloat() / viewH
        val ids = IntArray(n); for (i in 0 until n) ids[i] = ev.getPointerId(i)
        val xs = FloatArray(n); for (i in 0 until n) xs[i] = (ev.getX(i) * sx).coerceIn(0f, gw0 - 1f)
        val ys = FloatArray(n); for (i in 0 until n) ys[i] = (ev.getY(i) * sy).coerceIn(0f, gh0 - 1f)
        val p = TouchPacket(ev.actionMasked,
            if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN || ev.actionMasked == MotionEvent.ACTION_POINTER_UP) ev.actionIndex else 0,
            ids, xs, ys)
        // The queue is shared between the caller's thread and the worker and guarded by its own
        // monitor, not by slot.lock.
        synchronized(slot.touchQueue) {
            // Подряд идущие MOVE с тем же числом пальцев схлопываются в последний.
            val last = slot.touchQueue.lastOrNull()
            // Only a MOVE following a MOVE with the same pointer count is replaced. Example: DOWN,
            // MOVE, MOVE leaves DOWN and the last MOVE. A MOVE after POINTER_DOWN is kept in full.
            if (ev.actionMasked == MotionEvent.ACTION_MOVE && last?.action == MotionEvent.ACTION_MOVE &&
                last.ids.size == n) {
                slot.touchQueue.removeLast()
            }
            slot.touchQueue.addLast(p)
        }
        // One drain is posted per event. A later drain that finds the queue already emptied
        // returns at once.
        worker.post { drainTouch(slot) }
    }

    /**
     * Клавиша в окно (см. EmbeddedSessionRegistry.key). Возвращает true, если окно готово и
     * клавиша отправлена на поток воркера.
     */
    fun key(slot: EmbedSlot, keycode: Int): Boolean {
        // The READY check runs on the caller's thread. true is returned even if the worker then
        // finds no handle or the registry rejects the key.
        if (slot.status != EmbedStatus.READY) return false
        worker.post {
            if (slot.handle <= 0) return@post
            try { timed(slot, "key") { EmbeddedSessionRegistry.key(uid, slot.handle, keycode) } }
            catch (e: Exception) {
                AppLog.i("EMBED ${slot.name}: клавиша $keycode отклонена: ${e::class.java.simpleName}: ${e.message}", false)
                if (leaseGone(e)) lostLease(slot)
            }
        }
        return true
    }

    /**
     * "Назад" в окне. Если окна нет или оно закрыто реестром, либо после Back задачи не осталось,
     * вызывается onClosed (на главном потоке).
     */
    fun back(slot: EmbedSlot, onClosed: () -> Unit) {
        // In Car App host mode Back is handled entirely on the caller's thread, with no registry
        // involved.
        if (slot === nav && projCar) {
            // На экране навигации "Назад" закрывает навигатор, иначе -- Back в хосте Car App.
            if (CarAppHost.template?.template is NavigationTemplate) onClosed()
            else CarAppHost.back()
            return
        }
        worker.post {
            AppLog.i("EMBED ${slot.name}: Back handle=${slot.handle} pkg=${slot.pkg} статус=${slot.status} state=${slot.lastState} касаний отброшено=${slot.dropped}", false)
            // With no window there is nothing to go back in, so the slot counts as closed right
            // away.
            if (slot.handle <= 0) { AppLog.i("EMBED ${slot.name}: окна нет, Back = на главный", false); main.post { onClosed() }; return@post }
            // От этого момента касания временно блокируются (TaskCheck.blockedAfterBack).
            slot.backAt = SystemClock.uptimeMillis()
            // The queue is cleared and an unfinished gesture is cancelled before Back, so a stray
            // DOWN cannot reach the window under the Back transition.
            try { cancelTouch(slot); timed(slot, "back") { EmbeddedSessionRegistry.back(uid, slot.handle) } }
            catch (e: Exception) {
                AppLog.i("EMBED ${slot.name}: Back отклонён: ${e::class.java.simpleName}: ${e.message}", false)
                // When the registry reports the lease gone, the slot counts as closed at once,
                // without the delayed checks.
                if (leaseGone(e)) { lostLease(slot); AppLog.i("EMBED ${slot.name}: окно закрыто реестром, Back = на главный", false); main.post { onClosed() }; return@post }
            }
            // The first state check waits BACK_CHECKS[0]. Later checks are chained by
            // checkAfterBack using the following intervals.
            worker.postDelayed({ checkAfterBack(slot, 0, onClosed) }, TaskCheck.BACK_CHECKS[0])
        }
    }

    // Проверка состояния задачи после Back с интервалами из TaskCheck.BACK_CHECKS.
    private fun checkAfterBack(slot: EmbedSlot, attempt: Int, onClosed: () -> Unit) {
        // strict keeps MOVED_TO_BACK distinct from TOP, so afterBack can tell a task sent back
        // from one still in front.
        val state = queryState(slot, "back#$attempt", strict = true)
        // The *_MORE branches read BACK_CHECKS[attempt + 1], an index that exists only while
        // lastRound is false.
        val lastRound = attempt >= TaskCheck.BACK_CHECKS.size - 1
        when (TaskCheck.afterBack(state, lastRound)) {
            TaskCheck.AfterBack.CLOSED -> {
                AppLog.i("EMBED ${slot.name}: после Back задачи на экране нет (state=$state), возврат на главный", false)
                slot.launchedKey = null; slot.seenTop = false; slot.backAt = 0; main.post { onClosed() }
            }
            TaskCheck.AfterBack.STAYED -> { slot.backAt = 0; AppLog.i("EMBED ${slot.name}: после Back приложение осталось сверху", false) }
            // STAYED_MORE clears backAt, so touches are accepted again, yet polling continues with
            // the next interval.
            TaskCheck.AfterBack.STAYED_MORE -> { slot.backAt = 0; worker.postDelayed({ checkAfterBack(slot, attempt + 1, onClosed) }, TaskCheck.BACK_CHECKS[attempt + 1]) }
            TaskCheck.AfterBack.UNKNOWN_MORE -> worker.postDelayed({ checkAfterBack(slot, attempt + 1, onClosed) }, TaskCheck.BACK_CHECKS[attempt + 1])
            TaskCheck.AfterBack.UNKNOWN -> {
                AppLog.i("EMBED ${slot.name}: после Back состояние неизвестно (state=$state), считаю закрытым, возврат на главный", false)
                // stale=true is later passed to TaskCheck.needsRelaunch when a refresh rechecks
                // the slot.
                slot.stale = true; slot.launchedKey = null; slot.seenTop = false; slot.backAt = 0; main.post { onClosed() }
            }
        }
    }

    /**
     * Состояние задачи пакета в окне: 0 -- окна или задачи нет, -1 -- узнать не удалось.
     * Без strict состояние 3 сводится к 2.
     */
    private fun queryState(slot: EmbedSlot, tag: String, strict: Boolean = false): Int {
        // Without a package or a lease the state is NONE and the registry is not called.
        val pkg = slot.pkg; val h = slot.handle
        val full = if (pkg == null || h <= 0) TaskCheck.NONE else try { timed(slot, "taskState") { EmbeddedSessionRegistry.taskState(uid, h, pkg) } }
        catch (e: Exception) {
            AppLog.i("EMBED ${slot.name}: taskState ($tag) не удался: ${e::class.java.simpleName}: ${e.message}", false)
            // A dead lease reads as NONE; any other failure reads as UNKNOWN.
            if (leaseGone(e)) { lostLease(slot); TaskCheck.NONE } else TaskCheck.UNKNOWN      // мёртвый Binder = окна нет; иное = не узнали
        }
        // Without strict, MOVED_TO_BACK counts as TOP, so start polling and watching treat a task
        // sent back as still present.
        val state = if (full == TaskCheck.MOVED_TO_BACK && !strict) TaskCheck.TOP else full
        // seenTop follows the raw state whatever strict is, and it feeds TaskCheck.vanished in
        // watchTick.
        if (full == TaskCheck.TOP || full == TaskCheck.MOVED_TO_BACK) slot.seenTop = true
        // Logs only on a change, when the raw and reduced states differ, or during Back checks,
        // which keeps the 2 s watch quiet.
        if (state != slot.lastState || full != state || tag.startsWith("back"))
            AppLog.i("EMBED ${slot.name}: taskState=$full ($tag) pkg=$pkg статус=${slot.status}", false)
        slot.lastState = state
        return state
    }

    /** Вызов с замером времени: медленные вызовы попадают в лог. */
    private fun <T> timed(slot: EmbedSlot, what: String, block: () -> T): T {
        // finally logs slow calls even when block throws; the exception still reaches the caller.
        val t0 = SystemClock.uptimeMillis()
        try { return block() } finally {
            val took = SystemClock.uptimeMillis() - t0
            if (took >= SLOW_MS) AppLog.i("EMBED ${slot.name}: $what занял ${took} мс", false)
        }
    }

    /**
     * touchBlocked stops drainTouch from forwarding until a relaunch, or a refresh that sees TOP,
     * clears it.
     */
    private fun gone(slot: EmbedSlot, why: String) {
        AppLog.i("EMBED ${slot.name}: задача приложения исчезла ($why), pkg=${slot.pkg}", false)
        slot.launchedKey = null; slot.seenTop = false; slot.touchBlocked = true
        resetFullscreen(slot)
        main.post { onGone?.invoke(slot) }
    }

    private fun watchTick(slot: EmbedSlot) {
        // The loop ends without reposting once the slot is unwanted, has no lease, or is not
        // READY. startWatch begins it again.
        if (slot.wantKey == null || slot.handle <= 0 || slot.status != EmbedStatus.READY) return
        // The task is queried only while touches flow normally; otherwise the tick just reposts.
        // Once gone fires, the loop stops.
        if (slot.interactive && !slot.touchBlocked && slot.backAt == 0L && TaskCheck.vanished(queryState(slot, "watch"), slot.seenTop)) gone(slot, "watch")
        else worker.postAtTime({ watchTick(slot) }, slot.watchToken, SystemClock.uptimeMillis() + WATCH_MS)
    }
    private fun startWatch(slot: EmbedSlot) {
        // Pending ticks are removed first, so repeated startWatch calls leave a single watch loop
        // per slot.
        worker.removeCallbacksAndMessages(slot.watchToken)
        worker.postAtTime({ watchTick(slot) }, slot.watchToken, SystemClock.uptimeMillis() + WATCH_MS)
        // Полноэкранный режим отслеживается только для пакетов из FullscreenApp.watched.
        if (slot === app && FullscreenApp.watched(slot.pkg)) {
            worker.removeCallbacksAndMessages(slot.fullscreenToken)
            worker.postAtTime({ fullscreenTick(slot) }, slot.fullscreenToken, SystemClock.uptimeMillis() + FullscreenApp.POLL_MS)
        }
    }

    /** Опрос полноэкранного режима приложения в окне; решение принимает FullscreenTracker. */
    private fun fullscreenTick(slot: EmbedSlot) {
        val pkg = slot.pkg
        // When the slot is no longer eligible, fullscreen is reset and polling stops with no
        // repost.
        if (pkg == null || !FullscreenApp.watched(pkg) || slot.handle <= 0 || slot.status != EmbedStatus.READY) {
            resetFullscreen(slot); return
        }
        if (slot.interactive && !slot.touchBlocked && slot.backAt == 0L) {
            val state = try {
                timed(slot, "fullscreen") { EmbeddedSessionRegistry.fullscreen(uid, slot.handle, pkg) }
            } catch (e: Exception) {
                AppLog.i("EMBED ${slot.name}: fullscreen не удался: ${e::class.java.simpleName}: ${e.message}", false)
                // On a dead lease the lease is forgotten and polling stops. Other failures pass -1
                // to the tracker.
                if (leaseGone(e)) { lostLease(slot); return }
                -1
            }
            // slot.fullscreen takes whatever FullscreenTracker.update returns for this state and
            // time.
            slot.fullscreen = slot.fullscreenTracker.update(state, SystemClock.uptimeMillis())
        } else {
            resetFullscreen(slot)
        }
        worker.postAtTime({ fullscreenTick(slot) }, slot.fullscreenToken, SystemClock.uptimeMillis() + FullscreenApp.POLL_MS)
    }

    private fun resetFullscreen(slot: EmbedSlot) { slot.fullscreenTracker.reset(); slot.fullscreen = false }

    private fun schedule(slot: EmbedSlot, delayMs: Long) {
        // The slot is the token for both reconcile and the 400 ms checks from pollStarted, so this
        // cancels both. Watch and fullscreen ticks use their own tokens and keep running.
        worker.removeCallbacksAndMessages(slot)
        worker.postAtTime({ reconcile(slot) }, slot, SystemClock.uptimeMillis() + delayMs)
    }

    private fun reconcile(slot: EmbedSlot) {
        // Ошибка не должна убивать поток: лог, при мёртвой аренде -- забыть её, и повтор позже.
        try { reconcileInternal(slot) } catch (e: Exception) {
            AppLog.i("EMBED ${slot.name}: reconcile не удался: ${e::class.java.simpleName}: ${e.message}", false)
            // The lease is forgotten only if one existed and the error shows it gone. Then
            // retryLater posts another reconcile.
            if (slot.handle > 0 && leaseGone(e)) lostLease(slot)
            retryLater(slot)
        }
    }

    // Аренда окна пропала: мёртвый Binder или реестр сообщил о закрытии.
    private fun leaseGone(e: Exception): Boolean =
                e is DeadObjectException || (e.message ?: "").let { "закрыто" in it || "завершился" in it }

    /** Повтор через RETRY_MS, пока не исчерпаны попытки и время; потом FAILED. */
    private fun retryLater(slot: EmbedSlot) {
        // No retry for a slot that is no longer wanted.
        if (slot.wantKey == null) return
        val now = SystemClock.uptimeMillis()
        if (slot.createdAt == 0L) slot.createdAt = now
        // attempts is compared before it is incremented. With 40 it fails and logs 41; with 39 it
        // schedules one more reconcile.
        if (slot.attempts++ >= MAX_ATTEMPTS || now - slot.createdAt > CREATE_BUDGET_MS) {
            AppLog.i("EMBED ${slot.name}: попытки исчерпаны (${slot.attempts}), окно не открылось", false)
            slot.status = EmbedStatus.FAILED
        } else schedule(slot, RETRY_MS)
    }

    private fun reconcileInternal(slot: EmbedSlot) {
        // Order of steps: wanted key, Dex display, lease display, texture, the navigator's
        // projection choice, geometry, create or resize, launch, then start polling or watching.
        val key = slot.wantKey ?: run {
            if (slot === nav) unproject()
            releaseLease(slot); slot.status = EmbedStatus.IDLE; return
        }
        // With no Dex display it retries every second. These retries count no attempts and never
        // reach FAILED.
        val display = DexState.displayId.takeIf { it > 0 } ?: run { slot.status = EmbedStatus.CONNECTING; schedule(slot, 1000); return }
        // Аренда на другом экране больше не годится.
        if (slot.handle > 0 && slot.leaseDisplay != display) lostLease(slot)
        val texture = synchronized(slot.lock) { slot.texture }
        // Текстуры ещё нет: textureAvailable вызовет reconcile снова.
        if (texture == null || texture.isReleased) { slot.status = EmbedStatus.CONNECTING; return }
        if (slot === nav) {
            val car = carTargetFor(slot.pkg)
            if (car != null) {
                // Навигатор на своём хосте Car App: окно не нужно, поверхность отдаётся хосту.
                val pw = slot.fullW;  val ph = slot.fullH
                // A full size under 128 on either side waits for a later want; nothing is
                // scheduled.
                if (pw < 128 || ph < 128) return
                // Moving from AA projection to the Car App host detaches AA first.
                if (projSurface != null && !projCar) unproject()
                if (slot.handle > 0) {
                    releaseLease(slot)
                    AppLog.i("EMBED nav: окно отдано своему хосту Car App", false)
                }
                // Without a context the status stays as it was and nothing more is done.
                val ctx = appContext ?: return
                CarAppHost.start(ctx, car)
                // The Surface is created once per texture and reused on later reconciles.
                val s = slot.surface ?: Surface(texture).also { slot.surface = it }
                texture.setDefaultBufferSize(pw, ph)
                // setSurface is called only when the surface or size changed, so repeated
                // reconciles do not reset the host.
                if (projSurface !== s || projW != pw || projH != ph) {
                    projSurface = s; projCar = true; projW = pw; projH = ph
                    CarAppHost.setSurface(s, pw, ph)
                }
                slot.carHost = true
                slot.status = EmbedStatus.READY
                return
            }
            slot.carHost = false
            // Leaving the Car App host releases the Surface that was projected, so the window or
            // AA path below builds a new one.
            if (projCar) { unproject(); dropSurface(slot) }
            // A host still running any package is stopped once the navigator no longer uses it.
            if (CarAppHost.pkg != null) CarAppHost.stop()
            if (AaShadowNav.projection) {
                // Проекция AA: поверхность фиксированного размера 1280x720 вместо окна.
                if (slot.handle > 0) { releaseLease(slot); AppLog.i("EMBED nav: окно отдано проекции AA", false) }
                val s = slot.surface ?: Surface(texture).also { slot.surface = it }
                // AA projection always uses a 1280x720 buffer, matching the touch mapping in
                // touch.
                texture.setDefaultBufferSize(1280, 720)
                if (projSurface !== s) { projSurface = s; AaShadowNav.setSurface(s) }
                slot.status = EmbedStatus.READY
                return
            }
            // With AA projection off too, any leftover projection is detached and its Surface
            // released before the window path.
            if (projSurface != null) { unproject(); dropSurface(slot) }
        }
        // A wanted size under 128 on either side waits for a later want.
        if (slot.wantW < 128 || slot.wantH < 128) return
        // The assistant slot passes false as the fifth argument. The map scale comes from
        // mapScaleFor for the slot's package, or 1 without one.
        val s = EmbedRenderPolicy.geometry(slot.pkg, slot.wantW, slot.wantH, densityDpi, slot !== alice,
            slot.pkg?.let { mapScaleFor(it) } ?: 1)
        val gw = s.width; val gh = s.height; val geometryDpi = s.density
        // note only adds detail to the log. Example for the dp case: 1280x720 at 240 dpi gives
        // 720*160/240 = 480 dp.
        val note = when {
            gw != slot.wantW -> " (окно ${slot.wantW}x${slot.wantH}, крупнее для карты)"
            geometryDpi != densityDpi -> " (стол ${densityDpi}, окну ниже: ${minOf(gw, gh) * 160 / geometryDpi} dp)"
            else -> ""
        }
        if (slot.handle <= 0) {
            // Окна нет: создать его в реестре сессий.
            slot.status = EmbedStatus.CONNECTING
            // The buffer size is set to the window geometry before the Surface is given to the
            // registry.
            val surface = slot.surface ?: Surface(texture).also { slot.surface = it }
            texture.setDefaultBufferSize(gw, gh)
            // Each new lease gets its own Binder token, kept in slot.token until lostLease clears
            // it.
            val token = Binder()
            // If create throws, handle stays at or below zero and reconcile's catch schedules a
            // retry; the Surface is kept for that retry.
            slot.handle = timed(slot, "create") { EmbeddedSessionRegistry.create(uid, surface, token, display, gw, gh, geometryDpi) }
            AppLog.i("EMBED ${slot.name}: окно создано handle=${slot.handle} display=$display ${gw}x${gh} dpi=$geometryDpi$note", false)
            slot.token = token
            slot.leaseDisplay = display
            slot.geomW = gw; slot.geomH = gh; slot.geomDpi = geometryDpi
            // A fresh window has no task yet, so clearing launchedKey forces a launch below.
            slot.launchedKey = null
        } else if (slot.geomW != gw || slot.geomH != gh || slot.geomDpi != geometryDpi) {
            // Геометрия изменилась: незаконченное касание отменяется, окно меняет размер.
            cancelTouch(slot)
            AppLog.i("EMBED ${slot.name}: размер ${slot.geomW}x${slot.geomH} dpi=${slot.geomDpi} -> ${gw}x${gh} dpi=$geometryDpi$note", false)
            // The tracker gets the time of the resize before the window changes size.
            slot.fullscreenTracker.resized(SystemClock.uptimeMillis())
            timed(slot, "resize") { EmbeddedSessionRegistry.resize(uid, slot.handle, gw, gh, geometryDpi) }
            texture.setDefaultBufferSize(gw, gh)
            slot.geomW = gw; slot.geomH = gh; slot.geomDpi = geometryDpi
        }
        // Запуск нужен для нового ключа, а при перепроверке -- если так решит TaskCheck.needsRelaunch.
        var relaunch = slot.launchedKey != key
        if (!relaunch && slot.recheck) {
            val s = queryState(slot, "refresh", strict = true)
            relaunch = TaskCheck.needsRelaunch(s, slot.stale)
            if (s == TaskCheck.TOP) slot.touchBlocked = false
        }
        // recheck is consumed even when no relaunch follows.
        slot.recheck = false
        if (relaunch) {
            slot.status = EmbedStatus.STARTING
            // The key is "package/class"; a class starting with '.' is relative. Example:
            // "com.a/.Main" gives the component com.a.Main. Without '/', both parts become the
            // whole key.
            val launchPkg = key.substringBefore('/')
            val cls = key.substringAfter('/')
            AppLog.i("EMBED ${slot.name}: запуск $key handle=${slot.handle} (state=${slot.lastState} stale=${slot.stale})", false)
            appContext?.packageManager?.let { pm ->
                // Ориентация запускаемой активности -- только для лога.
                val s = runCatching { pm.getActivityInfo(ComponentName(launchPkg, if (cls.startsWith('.')) "$launchPkg$cls" else cls), 0).screenOrientation }.getOrDefault(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                val others = EmbeddedDisplayPolicy.packageOrientations(pm, launchPkg)
                AppLog.i("EMBED ${slot.name}: окно ${EmbeddedDisplayPolicy.describeLaunch(launchPkg, s, others)}", false)
            }
            if (slot === alice) AppLog.i("ASSIST помощник -> дочерний дисплей, окно ${slot.geomW}x${slot.geomH}", false)
            if (slot === alice && launchPkg == "com.google.android.googlequicksearchbox") {
                // PhoneAssistant.clearPackage runs for this package only when it is the assistant
                // being launched.
                appContext?.let { PhoneAssistant.clearPackage(it, launchPkg) }
            }
            timed(slot, "launch") { EmbeddedSessionRegistry.launch(uid, slot.handle, launchPkg, cls) }
            // For the assistant, PhoneAssistant watches the child display, and each task it
            // reports is passed to onAssistantOpened on the main thread.
            if (slot === alice) appContext?.let { ctx ->
                PhoneAssistant.watch(ctx, EmbeddedSessionRegistry.childDisplayId(uid, slot.handle), launchPkg) { task ->
                    main.post { onAssistantOpened?.invoke(task) }
                }
            }
            slot.launchedKey = key
            slot.launchedAt = SystemClock.uptimeMillis()
            slot.stale = false
            // A new launch starts clean: no task seen yet, touches unblocked and no pending Back.
            slot.seenTop = false; slot.touchBlocked = false; slot.backAt = 0
        }
        // A reconcile that gets this far resets the retry counters, so later failures start a new
        // budget.
        slot.attempts = 0
        slot.createdAt = 0
        // STARTING goes to pollStarted. Any other status becomes READY, and the watch restarts on
        // every such reconcile.
        if (slot.status == EmbedStatus.STARTING) pollStarted(slot) else { if (slot.status != EmbedStatus.READY) slot.status = EmbedStatus.READY; startWatch(slot) }
    }

    /**
     * Returns at once when nothing has been launched.
     */
    private fun pollStarted(slot: EmbedSlot) {
        if (slot.launchedKey == null) return
        val elapsed = SystemClock.uptimeMillis() - slot.launchedAt
        val state = queryState(slot, "start")
        // Готово, если задача сверху; без подтверждения -- через 8 с, или через 1,5 с, если состояние не узнать.
        if (state == TaskCheck.TOP || elapsed >= 8000L || (state < 0 && elapsed >= 1500L)) {
            if (state != TaskCheck.TOP) AppLog.i("EMBED ${slot.name}: готовым считаю без подтверждения (state=$state, $elapsed мс после запуска)", false)
            slot.status = EmbedStatus.READY
            startWatch(slot)
        } else worker.postAtTime({ if (slot.status == EmbedStatus.STARTING) reconcile(slot) }, slot, SystemClock.uptimeMillis() + 400L)
    }

    // Отправка накопленных касаний в окно; непригодные отбрасываются.
    private fun drainTouch(slot: EmbedSlot) {
        while (true) {
            // Each packet is taken under the queue lock and sent outside it. The loop returns when
            // the queue is empty.
            val p = synchronized(slot.touchQueue) { if (slot.touchQueue.isEmpty()) return; slot.touchQueue.removeFirst() }
            // Without a lease, or when the slot is not interactive, packets are discarded and not
            // counted.
            if (slot.handle <= 0 || !slot.interactive) continue
            val reason = when {
                slot.touchBlocked -> "заблокированы (задача закрыта)"
                TaskCheck.blockedAfterBack(SystemClock.uptimeMillis(), slot.backAt) -> "заблокированы (сразу после Back)"
                slot.status != EmbedStatus.READY -> "окно ещё не готово (${slot.status})"
                p.action == MotionEvent.ACTION_DOWN && SystemClock.uptimeMillis() - p.at > STALE_TOUCH_MS ->
                    "устарели в очереди"
                else -> null
            }
            // Only dropped DOWNs are counted and logged; other packets are skipped without a
            // count.
            if (reason != null) { if (p.action == MotionEvent.ACTION_DOWN) noteDropped(slot, reason); continue }
            // Жест без принятого DOWN в окно не передаётся.
            if (p.action == MotionEvent.ACTION_DOWN) slot.touchDown = true
            // Packets of a gesture whose DOWN was not accepted are skipped.
            if (!slot.touchDown) continue
            // lastPacket is kept so cancelTouch can send a matching cancel for the open gesture.
            slot.lastPacket = p
            try { timed(slot, "touch") { EmbeddedSessionRegistry.touchPoints(uid, slot.handle, p.action, p.index, p.ids, p.xs, p.ys) } }
            catch (e: Exception) {
                AppLog.i("EMBED ${slot.name}: касание отклонено: ${e::class.java.simpleName}: ${e.message}", false)
                // A dead lease while touching counts as the task gone, which notifies onGone.
                if (leaseGone(e)) { lostLease(slot); gone(slot, "касание") }
            }
            // UP or CANCEL ends the gesture, so the next gesture needs a new accepted DOWN.
            if (p.action == MotionEvent.ACTION_UP || p.action == MotionEvent.ACTION_CANCEL) { slot.touchDown = false; slot.lastPacket = null }
        }
    }

    private fun noteDropped(slot: EmbedSlot, reason: String) {
        slot.dropped++
        if (slot.dropped == 1 || slot.dropped % 20 == 0)
            AppLog.i("EMBED ${slot.name}: касание отброшено, $reason (всего отброшено ${slot.dropped})", false)
    }

    // Очищает очередь касаний и отменяет незаконченный жест в окне.
    private fun cancelTouch(slot: EmbedSlot) {
        // Cleared under the same monitor touch uses, so nothing queued before the cancel is sent
        // after it.
        synchronized(slot.touchQueue) { slot.touchQueue.clear() }
        val last = slot.lastPacket
        if (slot.touchDown && last != null) {
            slot.touchDown = false; slot.lastPacket = null
            val c = last.cancel()
            // A synthetic cancel goes straight to the registry, and a failure is ignored since the
            // lease may already be gone.
            runCatching { EmbeddedSessionRegistry.touchPoints(uid, slot.handle, c.action, c.index, c.ids, c.xs, c.ys) }
        }
    }

    /** Забыть аренду окна и всё, что к ней привязано. */
    private fun lostLease(slot: EmbedSlot) {
        // Only local state is cleared: no registry call, no status change, and the Surface and
        // texture are kept.
        AppLog.i("EMBED ${slot.name}: окно потеряно (handle=${slot.handle})", false)
        // -1 is what every "handle <= 0" check reads as no lease.
        slot.handle = -1; slot.token = null
        slot.launchedKey = null; slot.touchDown = false; slot.lastPacket = null
        slot.geomW = 0; slot.geomH = 0; slot.geomDpi = 0
        resetFullscreen(slot)
    }

    /** Вернуть аренду окна реестру и освободить поверхность. */
    private fun releaseLease(slot: EmbedSlot) {
        val h = slot.handle
        if (h > 0) {
            // The open gesture is cancelled while the handle is still valid, before the lease is
            // returned.
            cancelTouch(slot)
            AppLog.i("EMBED ${slot.name}: release handle=$h", false)
            // A failed release is only logged; the local state is cleared anyway.
            runCatching { timed(slot, "release") { EmbeddedSessionRegistry.release(uid, h) } }
                .onFailure { AppLog.i("EMBED ${slot.name}: release не удался: ${it::class.java.simpleName}", false) }
        }
        // After this the slot has neither lease nor Surface, so the next window or projection
        // builds a new Surface from the texture.
        lostLease(slot); dropSurface(slot)
    }

    private fun dropSurface(slot: EmbedSlot) {
        // Release errors are ignored; the field is cleared in any case.
        slot.surface?.let { runCatching { it.release() } }
        slot.surface = null
    }
}
