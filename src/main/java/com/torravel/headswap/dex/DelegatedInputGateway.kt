/*
 * Carries screen and input operations for the app's own secondary displays from callers in the
 * same process into privileged input and display services. A generation starts with
 * beginGeneration, which publishes this instance as the active gateway; deactivate tears it down.
 * Between those calls, displays registered through registerParent or registerChild get wake locks,
 * uinput touch and a LOCAL IME attempt, and failed IME attempts are queued for refreshImeRoutes.
 * injectInput, the child-task queries and the device-display calls all check the caller and access
 * state first. Public mutating methods run under this object's monitor.
 */
package com.torravel.headswap.dex

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.torravel.headswap.AppLog
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

/**
 * Узкий привилегированный мост в процесс HeadSwap.
 * Он не выполняет shell-команды, не открывает файловую систему и не принимает
 * классы/пути. Доступны только именованные проверенные операции с экранами и вводом.
 */
class DelegatedInputGateway(context: Context) : IDelegatedInputGateway.Stub() {

    companion object {
        const val EXTRA_BINDER = "headswap_delegated_input_gateway"
        /**
         * Holds the gateway of the current generation. deactivate clears it with compareAndSet, so
         * an older instance being deactivated cannot clear a newer one.
         */
        private val activeGateway = AtomicReference<DelegatedInputGateway?>()

        /**
         * Пересчитать выбор LOCAL для всех зарегистрированных IME-экранов
         * активного шлюза.
         */
        fun refreshImeRoutes() {
            // Does nothing when no gateway is active.
            activeGateway.get()?.refreshIme()
        }
    }

    private val context = context.applicationContext
    private val registry = DelegatedInputRegistry()

    /**
     * Множество id зарегистрированных экранов — обновляется при регистрации
     * и снятии экрана.
     */
    @Volatile
    private var liveDisplayIds: Set<Int> = emptySet()
    private val displays = checkNotNull(context.getSystemService(DisplayManager::class.java))
    private val inputManager = checkNotNull(context.getSystemService(InputManager::class.java))
    /**
     * Looked up by reflection on first use. preflight forces this lookup early so a missing method
     * fails at activation rather than on the first event.
     */
    private val inject by lazy {
        InputManager::class.java.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
    }
    private val displayEvents = DisplayEventAccess()
    private val wakeLocks = DisplayWakeLocks(context)

    /**
     * Экраны, на которых LOCAL IME ещё не подтверждён; повторные попытки
     * идут из [refreshIme].
     */
    private val imeRoutes = DelegatedImeRoutes()
    private val setActionButton by lazy {
        MotionEvent::class.java.getMethod("setActionButton", Int::class.javaPrimitiveType)
    }

    /**
     * Touches each lazy reflective handle once. A lookup failure surfaces as
     * ReflectiveOperationException and is rethrown as IllegalStateException with the cause kept.
     */
    fun preflight() {
        try {
            inject
            displayEvents.preflight()
            setActionButton
        } catch (e: ReflectiveOperationException) {
            throw IllegalStateException(
                "Android не разрешил управление отдельным экраном в процессе активации: ${e.message}",
                e
            )
        }
    }

    @Synchronized
    fun beginGeneration(generation: Long, token: IBinder) {
        registry.begin(generation, token)
        imeRoutes.clear()
        liveDisplayIds = emptySet()
        activeGateway.set(this)
    }

    @Synchronized
    fun deactivate() {
        VdmHostLink.releaseAll()
        UinputTouch.dropAll()
        wakeLocks.releaseAll()
        imeRoutes.clear()
        liveDisplayIds = emptySet()
        activeGateway.compareAndSet(this, null)
        registry.deactivate()
    }

    @Synchronized
    override fun registerParent(displayId: Int, token: IBinder, width: Int, height: Int) {
        // Caller and access checks come before any registry change, so a rejected call leaves no
        // partial registration behind.
        requireActive()
        requireTrustedDisplay(displayId)
        registry.registerParent(displayId, token, width, height)
        liveDisplayIds = registry.registeredDisplayIds()
        holdAwake(displayId)
        UinputTouch.want(this.context, displayId, width, height)
        // Passes the exact Entry object the registry now holds. applyIme later compares entries by
        // identity.
        localIme(registry.requireDisplay(displayId, token))
    }

    @Synchronized
    override fun registerChild(parentId: Int, displayId: Int, token: IBinder, width: Int, height: Int) {
        requireActive()
        // The parent display must also be a trusted secondary display, not only the child.
        requireTrustedDisplay(parentId)
        requireTrustedDisplay(displayId)
        registry.registerChild(parentId, displayId, token, width, height)
        liveDisplayIds = registry.registeredDisplayIds()
        holdAwake(displayId)
        UinputTouch.want(this.context, displayId, width, height)
        localIme(registry.requireDisplay(displayId, token))
    }

    /**
     * Первичное применение LOCAL IME на только что зарегистрированном
     * экране; при неудаче экран ставится в очередь повторов.
     */
    private fun localIme(entry: DelegatedInputRegistry.Entry) {
        if (!applyIme(entry)) imeRoutes.add(entry)
    }

    /**
     * Включает LOCAL IME на экране через [DisplayIme]. Возвращает true,
     * если применение удалось.
     */
    private fun applyIme(entry: DelegatedInputRegistry.Entry): Boolean {
        return try {
            // Запись должна оставаться актуальной: экран мог закрыться или
            // пересоздаться с тем же id.
            if (runCatching { registry.requireDisplay(entry.id, entry.token) }.getOrNull() !== entry) error("Экран уже закрыт")
            requireTrustedDisplay(entry.id)
            if (!DisplayIme.available(context)) error("нет android.permission.INTERNAL_SYSTEM_WINDOW")
            DisplayIme.enable(entry.id)
            true
        } catch (e: Exception) {
            AppLog.i("DESKTOP IME: дисплей ${entry.id} — LOCAL не применён (${e.javaClass.simpleName}: ${e.message}), повтор", false)
            false
        } catch (e: LinkageError) {
            AppLog.i("DESKTOP IME: дисплей ${entry.id} — скрытый API недоступен: ${e.message}", false)
            false
        }.also { ok -> if (ok) AppLog.i("DESKTOP IME: дисплей ${entry.id} — LOCAL подтверждён", false) }
    }

    /** Повтор применения LOCAL IME для отложенных экранов. */
    @Synchronized
    private fun refreshIme() {
        // Skipped when another gateway has become active or access has ended. The retry queue is
        // then left as it is.
        if (activeGateway.get() !== this || !DelegatedDesktopAccess.isReady(context)) return
        imeRoutes.refresh(SystemClock.elapsedRealtime(), ::applyIme)
    }

    @Synchronized
    override fun resizeDisplay(displayId: Int, token: IBinder, width: Int, height: Int) {
        requireActive()
        requireTrustedDisplay(displayId)
        // Only the size changes here. The wake lock and IME state set at registration are not
        // revisited.
        registry.resize(displayId, token, width, height)
        UinputTouch.want(this.context, displayId, width, height)
    }

    @Synchronized
    override fun unregisterDisplay(displayId: Int, token: IBinder) {
        // Checks only the caller, not readiness, so displays can still be unregistered after
        // access has ended.
        requireCaller()
        registry.unregister(displayId, token)
        UinputTouch.drop(displayId)
        liveDisplayIds = registry.registeredDisplayIds()
        // Drops IME retries and wake locks for every id that is no longer registered.
        imeRoutes.retain(liveDisplayIds)
        wakeLocks.retain(liveDisplayIds)
    }

    /**
     * Держит экран бодрствующим, если этого требуют флаги и группа дисплея.
     */
    private fun holdAwake(displayId: Int) {
        // Returns without holding a lock when the display has already disappeared.
        val display = displays.getDisplay(displayId) ?: return
        val group = VdmDesktop.groupId(display)
        AppLog.i("WAKE экран $displayId: ${DisplayWakeLocks.describe(display.flags)} группа=$group", false)
        if (DisplayWakeLocks.shouldHold(display.flags, group)) wakeLocks.hold(displayId)
    }

    /**
     * Ожидание хоста специально находится вне synchronized, чтобы не
     * блокировать остальные вызовы шлюза.
     */
    override fun createDeviceDisplay(
        surface: Surface,
        name: String,
        width: Int,
        height: Int,
        density: Int,
        flags: Int,
        owner: IBinder
    ): Int {
        // Waits up to 12 000 ms for the host before taking the lock.
        VdmHostLink.awaitHost(12_000L)
        return createDeviceDisplayLocked(surface, name, width, height, density, flags, owner)
    }

    @Synchronized
    private fun createDeviceDisplayLocked(
        surface: Surface,
        name: String,
        width: Int,
        height: Int,
        density: Int,
        flags: Int,
        owner: IBinder
    ): Int {
        requireActive()
        return VdmHostLink.create(surface, name, width, height, density, flags, owner)
    }

    @Synchronized
    @Throws(RemoteException::class)
    override fun resizeDeviceDisplay(
        displayId: Int,
        width: Int,
        height: Int,
        density: Int
    ) {
        requireActive()
        VdmHostLink.resize(displayId, width, height, density)
    }

    @Synchronized
    override fun releaseDeviceDisplay(displayId: Int) {
        // Checks only the caller, like unregisterDisplay, so a release still works after access
        // has ended.
        requireCaller()
        VdmHostLink.release(displayId)
    }

    @Synchronized
    override fun injectInput(
        displayId: Int,
        token: IBinder,
        event: InputEvent,
        actionButton: Int
    ) {
        try {
            requireActive()
            // Resolves the entry by id and token before the trust check. Its width and height
            // bound the coordinates below.
            val entry = registry.requireDisplay(displayId, token)
            requireTrustedDisplay(displayId)
            when (event) {
                is MotionEvent -> {
                    require(event.source == InputDevice.SOURCE_MOUSE || event.source == InputDevice.SOURCE_TOUCHSCREEN)
                    require(event.pointerCount in 1..2)
                    require(event.source != InputDevice.SOURCE_MOUSE || event.pointerCount == 1)
                    for (i in 0 until event.pointerCount) {
                        // Rejects NaN and infinities: a NaN comparison is false, and an infinite
                        // value exceeds Float.MAX_VALUE.
                        require(abs(event.getX(i)) <= Float.MAX_VALUE && abs(event.getY(i)) <= Float.MAX_VALUE)
                        // The upper bound is exclusive. For a width of 1920, x = 1919.5 passes and
                        // x = 1920 is rejected.
                        require(event.getX(i) in 0f..<entry.width.toFloat() && event.getY(i) in 0f..<entry.height.toFloat())
                    }
                    if (event.source == InputDevice.SOURCE_TOUCHSCREEN) {
                        // A touchscreen event may carry no button state. Buttons are allowed only
                        // for mouse events, and only BUTTON_PRIMARY as the action button.
                        require(actionButton == 0 && event.buttonState == 0)
                        val ids = IntArray(event.pointerCount) { event.getPointerId(it) }
                        val xs = FloatArray(event.pointerCount) { event.getX(it) }
                        val ys = FloatArray(event.pointerCount) { event.getY(it) }
                        DesktopTouchState.validate(event.actionMasked, event.actionIndex, ids, xs, ys)
                        // Касание, принятое uinput, дальше не инжектится; иначе
                        // при необходимости сначала будим телефон.
                        if (UinputTouch.route(displayId, event, entry.width, entry.height)) return
                        wakeForTouch(displayId, event.actionMasked == MotionEvent.ACTION_DOWN)
                    }
                    require(actionButton == 0 || actionButton == MotionEvent.BUTTON_PRIMARY)
                    // Applied through the reflective setter only when a button was passed. A value
                    // of 0 leaves the event unchanged.
                    if (actionButton != 0) setActionButton.invoke(event, actionButton)
                }
                is KeyEvent -> require(
                    actionButton == 0 &&
                        event.keyCode in 0..<1001 &&
                        event.action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
                )
                else -> error("Недопустимый тип ввода")
            }
            displayEvents.setDisplayId(event, displayId)
            // The reflective call returns a boxed value. Comparing it with true treats both false
            // and null as rejection.
            check(inject.invoke(inputManager, event, 0) == true) {
                "Android отклонил ввод на отдельный экран"
            }
        } finally {
            // Each MotionEvent passed in is recycled, whether the call succeeded, returned early
            // or threw. Callers must not use it afterwards.
            if (event is MotionEvent) event.recycle()
        }
    }

    private fun wakeForTouch(displayId: Int, isDown: Boolean) {
        val power = context.getSystemService(PowerManager::class.java) ?: return
        // A failure to read the interactive state becomes null, and that null is passed on to the
        // wake policy.
        val wasInteractive = runCatching { power.isInteractive }.getOrNull()
        if (!TouchWakePolicy.shouldWake(Build.VERSION.SDK_INT, isDown, wasInteractive, Build.MANUFACTURER)) return
        val start = SystemClock.uptimeMillis()
        // Нажатие и отпускание KEYCODE_WAKEUP, затем ждём включения экрана до 800 мс.
        val failure = runCatching {
            intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
                val now = SystemClock.uptimeMillis()
                if (inject.invoke(inputManager, KeyEvent(
                        now,
                        now,
                        it, KeyEvent.KEYCODE_WAKEUP, 0,
                        0,
                        -1, 0, 0,
                        InputDevice.SOURCE_KEYBOARD
                    ), 0) != true) error("отклонён")
            }
        }.exceptionOrNull()
        // Polls every 20 ms until the phone is interactive or the wait limit has passed since
        // start.
        while (!power.isInteractive &&
            SystemClock.uptimeMillis() - start < TouchWakePolicy.WAIT_MS
        ) SystemClock.sleep(20L)
        val interactive = power.isInteractive
        // After a successful wake, pauses for the settle time before the touch is injected.
        if (interactive) SystemClock.sleep(TouchWakePolicy.SETTLE_MS)
        AppLog.i(
            "WAKE тач при погашенном экране телефона, дисплей $displayId: " +
                "KEYCODE_WAKEUP ${failure?.let { "не отправлен (${it.javaClass.simpleName}: ${it.message})" } ?: "отправлен"}, " +
                "экран ${if (interactive) "вкл" else "выкл"} через ${SystemClock.uptimeMillis() - start} мс",
            false
        )
    }

    @Synchronized
    override fun childTaskState(displayId: Int, token: IBinder, packageName: String): Int {
        requireActive()
        // Only child displays, meaning entries with a parent, may query tasks.
        check(registry.requireDisplay(displayId, token).parent != null) {
            "Ожидался экран виджета"
        }
        requireTrustedDisplay(displayId)
        EmbeddedDisplayPolicy.requirePackage(packageName)
        val hasPermissions = DelegatedDesktopAccess.hasPermissions(context)
        return DelegatedDesktopPolicy.taskState(
            displayId,
            context.applicationInfo.uid / 100_000,
            packageName, hasPermissions, readTasks(hasPermissions)
        )
    }

    @Synchronized
    override fun childTaskPackages(displayId: Int, token: IBinder): Array<String>? {
        requireActive()
        check(registry.requireDisplay(displayId, token).parent != null) {
            "Ожидался экран виджета"
        }
        requireTrustedDisplay(displayId)
        val hasPermissions = DelegatedDesktopAccess.hasPermissions(context)
        return DelegatedDesktopPolicy.childPackages(
            displayId,
            context.applicationInfo.uid / 100_000,
            hasPermissions, readTasks(hasPermissions)
        )?.toTypedArray()
    }

    @Synchronized
    override fun childFullscreen(displayId: Int, token: IBinder, packageName: String): Int {
        requireActive()
        check(registry.requireDisplay(displayId, token).parent != null) {
            "Ожидался экран виджета"
        }
        requireTrustedDisplay(displayId)
        EmbeddedDisplayPolicy.requirePackage(packageName)
        val hasPermissions = DelegatedDesktopAccess.hasPermissions(context)
        val tasks = readTasks(hasPermissions)
        // Builds a key of the form "package:types" for the first task on this display, or null
        // when there is no such task. It is logged only when it differs from the previous call's
        // key.
        val types = tasks?.firstOrNull { it.displayId == displayId }
            ?.let { "${it.topPackage}:${it.visibleTypes}" }
        if (types != lastVisibleTypes) {
            lastVisibleTypes = types
            AppLog.i("TASKS экран $displayId: requestedVisibleTypes $types", false)
        }
        return DelegatedDesktopPolicy.fullscreen(
            displayId,
            context.applicationInfo.uid / 100_000,
            packageName, hasPermissions, tasks
        )
    }

    /**
     * Accessed only from synchronized methods.
     */
    private var lastVisibleTypes: String? = null

    /** Ключ последней диагностики; повтор того же ключа не логируется. */
    private var lastDiag: String? = null

    /**
     * Returns null when permission is missing or the task query throws. A list, even an empty one,
     * means the query succeeded.
     */
    private fun readTasks(permitted: Boolean): List<DelegatedDesktopPolicy.Task>? {
        if (!permitted) {
            diag("прав", "нет прав рабочего стола в процессе ${Process.myPid()}")
            return null
        }
        return try {
            @Suppress("DEPRECATION")
            val raw = context.getSystemService(ActivityManager::class.java)!!
                .getRunningTasks(100)
            var failed = 0
            val result = raw.map {
                val identity = FrameworkTaskIdentityReader.read(it)
                // The postfix increment makes only the first unreadable task in a pass produce a
                // log line.
                if (identity == null && failed++ == 0) {
                    diag(
                        "displayId",
                        "displayId/userId задачи ${it.taskId} не прочитаны: " +
                            "${FrameworkTaskIdentityReader.diagnose(it)}; дальше по пакету"
                    )
                }
                DelegatedDesktopPolicy.Task(
                    identity?.displayId ?: -1,
                    identity?.userId ?: -1,
                    it.baseActivity?.packageName,
                    it.topActivity?.packageName,
                    // До SDK 32 задача считается видимой.
                    if (Build.VERSION.SDK_INT >= 32) it.isVisible else true,
                    FrameworkTaskIdentityReader.requestedVisibleTypes(it)
                )
            }
            // The "ok" line is logged only when every task's identity was read.
            if (failed == 0) diag("ok", "задачи читаются: ${raw.size}, displayId/userId доступны")
            result
        } catch (e: Exception) {
            diag("исключение", "getRunningTasks: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun diag(key: String, text: String) {
        // Only consecutive repeats are suppressed. The keys "ok", "ok", "прав", "ok" produce three
        // log lines.
        if (key == lastDiag) return
        lastDiag = key
        AppLog.i("TASKS $text", false)
    }

    private fun requireCaller() {
        // Only callers running under this process's own uid are accepted.
        check(Binder.getCallingUid() == Process.myUid()) {
            "Шлюз ввода доступен только HeadSwap"
        }
    }

    private fun requireActive() {
        requireCaller()
        check(DelegatedDesktopAccess.isReady(context)) {
            "Доступ завершён"
        }
    }

    private fun requireTrustedDisplay(id: Int) {
        // Rejects id 0 and negative ids. The display must exist, be valid and carry the trusted
        // flag.
        require(id > 0) { "Ввод на основной экран телефона запрещён" }
        val display = displays.getDisplay(id) ?: error("Экран уже закрыт")
        check(display.isValid && display.flags and DexUserServicePolicy.DISPLAY_TRUSTED != 0) {
            "Ожидался доверенный отдельный экран"
        }
    }
}
