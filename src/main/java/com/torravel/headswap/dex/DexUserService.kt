/*
 * Callers must start the desktop with startDesktopSized before any input, launch or child call.
 * Each of those calls passes requireDesktop, which checks the shutdown gate and then the desktop,
 * so they throw after stop or shutdown. Child displays are keyed by the IBinder token of their
 * surface, and each has its own touch state and down time, while touch and mouse injection on the
 * desktop share one down time. Every method that touches this state takes the instance lock, and
 * stop tears down the children before the desktop.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.graphics.Point
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface

/**
 * The desktop engine of the :delegated process: puts the desktop display on the head unit's
 * surface, launches the desktop on it, injects the car's input and hosts the widget displays the
 * launcher embeds. Every display goes through [DesktopRuntimeAccess], which holds the input leases.
 */
internal class DexUserService private constructor(private val runtime: DesktopRuntimeAccess) : IDexUserService.Stub() {
    /**
     * One embedded display: touch drives multi-finger input and single drives the one-finger path,
     * and resizeChildDisplay keeps the size fields in step with the display.
     */
    private class Child(val id: Int, val display: OwnedDisplay, var width: Int, var height: Int) {
        val touch = DesktopTouchState()
        var single = EmbeddedTouchState(width, height)
        val lifetime = Binder()
        var downTime = 0L
    }

    private val gate = DelegatedShutdownGate()
    private var desktop: OwnedDisplay? = null
    private var desktopId = -1
    private var desktopToken: IBinder? = null
    private var mode = DesktopModePolicy.ANDROID_DESKTOP
    private var width = 0
    private var height = 0
    private var mouse = DexMouseState()
    private val touch = DesktopTouchState()
    /**
     * Shared by touch and mouse injection on the desktop: a DOWN from either one resets it.
     */
    private var downTime = 0L
    /**
     * Keyed by the caller's surface token; a token can own at most one child display.
     */
    private val children = HashMap<IBinder, Child>()

    override fun protocolVersion(): Int = PROTOCOL_VERSION

    @Synchronized
    override fun startDesktopSized(surface: Surface, token: IBinder, width: Int, height: Int, density: Int, mode: Int): Int {
        gate.requireOpen()
        // Arguments are checked before any display exists, so a bad request leaves nothing to
        // release.
        DexUserServicePolicy.requireDimensions(width, height)
        DexUserServicePolicy.requireDensity(density)
        check(desktop == null) { "Рабочий стол уже запущен" }
        val owned = runtime.createDisplay(surface, width, height, density, mode)
        val display = owned.display
        try {
            val logical = DisplayMetrics().also(display::getMetrics)
            val physical = Point().also(display::getRealSize)
            DexUserServicePolicy.validateGeometry(
                display.displayId, logical.widthPixels, logical.heightPixels, physical.x, physical.y,
                logical.densityDpi, display.flags, density, mode, width, height,
            )
            runtime.registerParentDisplay(display.displayId, token, width, height)
            runtime.launchDesktop(mode, display.displayId)
        } catch (e: Exception) {
            // Unregistration is wrapped because the failure may have come before registration. The
            // display is released and the error rethrown, and since no field is set yet, the
            // desktop stays stopped and a new start may follow.
            runCatching { runtime.unregisterDisplay(display.displayId, token) }
            owned.release()
            throw e
        }
        desktop = owned
        desktopId = display.displayId
        desktopToken = token
        this.mode = mode
        this.width = width
        this.height = height
        mouse = DexMouseState(width, height)
        return desktopId
    }

    @Synchronized
    override fun stop() {
        // Children go first, from a copy of the keys, because closeChildDisplay removes entries
        // from the map being walked; this runs even when no desktop is up.
        children.keys.toList().forEach(::closeChildDisplay)
        val owned = desktop ?: return
        // Cleared before unregistering, so that even if unregistration throws, the finally block
        // leaves the service stopped and the display released.
        desktop = null
        try {
            desktopToken?.let { runtime.unregisterDisplay(desktopId, it) }
        } finally {
            desktopToken = null
            desktopId = -1
            mouse.reset()
            owned.release()
        }
    }

    override fun destroy() = shutdownDelegated()

    /** Closes everything once; later calls are refused by the gate. */
    fun shutdownDelegated() = gate.close(::stop)

    @Synchronized
    override fun injectTouchPoints(action: Int, actionIndex: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) {
        val id = requireDesktop()
        touch.events(action, actionIndex, ids, xs, ys, width, height).forEach { event ->
            if (event.action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
            runtime.inject(touchEvent(downTime, event), id)
        }
    }

    @Synchronized
    override fun injectPointer(action: Int, x: Int, y: Int, pressed: Int) {
        val id = requireDesktop()
        // Any nonzero pressed maps to the primary mouse button; zero means no button is held.
        mouse.events(action, x, y, if (pressed != 0) MotionEvent.BUTTON_PRIMARY else 0).forEach { event ->
            if (event.action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
            val props = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
            val coords = MotionEvent.PointerCoords().apply { this.x = event.x.toFloat(); this.y = event.y.toFloat(); pressure = 1f }
            val motion = MotionEvent.obtain(
                downTime, SystemClock.uptimeMillis(), event.action, 1, arrayOf(props), arrayOf(coords),
                0, event.buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
            )
            runtime.inject(motion, id, event.actionButton)
        }
    }

    @Synchronized
    override fun injectKey(action: Int, keycode: Int) = runtime.inject(keyEvent(action, keycode), requireDesktop())

    @Synchronized
    override fun showDesktop() = runtime.launchDesktop(mode, requireDesktop())

    @Synchronized
    override fun createChildDisplay(surface: Surface, token: IBinder, width: Int, height: Int, density: Int): Int {
        val parent = requireDesktop()
        EmbeddedDisplayPolicy.requireSize(width, height, density)
        EmbeddedDisplayPolicy.requireCapacity(children.size)
        // it.height.toLong() makes each product a Long, so the summed area of many large children
        // cannot overflow Int.
        EmbeddedDisplayPolicy.requirePixelBudget(children.values.sumOf { it.width * it.height.toLong() }, width, height)
        // Checked before the display is created, so a reused token never leaves an unrecorded
        // display behind.
        require(token !in children) { "Токен поверхности уже используется" }
        val owned = runtime.createChildDisplay(surface, width, height, density)
        val id = owned.display.displayId
        try {
            // If registration fails, the new display is released and nothing is recorded in
            // children.
            runtime.registerChildDisplay(parent, id, token, width, height)
        } catch (e: Exception) {
            owned.release()
            throw e
        }
        children[token] = Child(id, owned, width, height)
        return id
    }

    @Synchronized
    override fun resizeChildDisplay(token: IBinder, width: Int, height: Int, density: Int) {
        val child = child(token)
        EmbeddedDisplayPolicy.requireSize(width, height, density)
        // The child's own area is left out, so it counts only at its new size. For example, a
        // child growing from 800x600 to 1000x600 is checked as the others' total together with
        // 1000x600, without its old 480000 pixels.
        EmbeddedDisplayPolicy.requirePixelBudget(
            children.values.filter { it !== child }.sumOf { it.width * it.height.toLong() }, width, height,
        )
        // The display is resized first, then the registered size, then the stored size. The fresh
        // EmbeddedTouchState drops any gesture still in progress at the old size.
        child.display.resize(width, height, density)
        runtime.resizeRegisteredDisplay(child.id, token, width, height)
        child.width = width
        child.height = height
        child.single = EmbeddedTouchState(width, height)
    }

    @Synchronized
    override fun launchChildApp(token: IBinder, packageName: String, className: String) =
        runtime.launchChild(requireDesktop(), child(token).id, packageName, className)

    @Synchronized
    override fun injectChildTouch(token: IBinder, action: Int, x: Float, y: Float) {
        val child = child(token)
        child.single.events(action, x, y).forEach { event ->
            if (event.action == MotionEvent.ACTION_DOWN) child.downTime = SystemClock.uptimeMillis()
            // Single-finger events are wrapped as pointer 0 so that touchEvent builds them the
            // same way as multi-touch ones.
            val point = DesktopTouchState.Point(0, event.x, event.y)
            runtime.inject(touchEvent(child.downTime, DesktopTouchState.Event(event.action, 0, listOf(point))), child.id)
        }
    }

    @Synchronized
    override fun injectChildTouchPoints(token: IBinder, action: Int, actionIndex: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) {
        val child = child(token)
        child.touch.events(action, actionIndex, ids, xs, ys, child.width, child.height).forEach { event ->
            if (event.action == MotionEvent.ACTION_DOWN) child.downTime = SystemClock.uptimeMillis()
            runtime.inject(touchEvent(child.downTime, event), child.id)
        }
    }

    override fun injectChildBack(token: IBinder) = injectChildKey(token, KeyEvent.KEYCODE_BACK)

    @Synchronized
    override fun injectChildKey(token: IBinder, keycode: Int) {
        val id = child(token).id
        runtime.inject(keyEvent(KeyEvent.ACTION_DOWN, keycode), id)
        runtime.inject(keyEvent(KeyEvent.ACTION_UP, keycode), id)
    }

    /** A binder that lives as long as the child display; its holder learns of the producer's end by its death. */
    @Synchronized
    override fun childProducerLifetime(token: IBinder): IBinder = child(token).lifetime

    @Synchronized
    override fun childTaskState(token: IBinder, packageName: String): Int = runtime.childTaskState(child(token).id, packageName)

    @Synchronized
    override fun childTaskPackages(token: IBinder): Array<String>? = runtime.childTaskPackages(child(token).id)?.toTypedArray()

    @Synchronized
    override fun childFullscreen(token: IBinder, packageName: String): Int = runtime.childFullscreen(child(token).id, packageName)

    @Synchronized
    override fun closeChildDisplay(token: IBinder) {
        // The child is removed first, so an unknown or already closed token is a no-op. The
        // release in finally runs even if unregistration throws.
        val child = children.remove(token) ?: return
        try {
            runtime.unregisterDisplay(child.id, token)
        } finally {
            child.display.release()
        }
    }

    private fun requireDesktop(): Int {
        // The gate is checked first, so after shutdown callers get its error rather than the
        // no-desktop one.
        gate.requireOpen()
        check(desktop != null) { "Рабочий стол не запущен" }
        return desktopId
    }

    private fun child(token: IBinder): Child {
        // Child calls also need a running desktop, so they fail once the desktop is stopped.
        requireDesktop()
        return checkNotNull(children[token]) { "Встроенное окно уже закрыто" }
    }

    private fun touchEvent(downTime: Long, event: DesktopTouchState.Event): MotionEvent {
        val props = event.points.map { p ->
            MotionEvent.PointerProperties().apply { id = p.id; toolType = MotionEvent.TOOL_TYPE_FINGER }
        }
        val coords = event.points.map { p ->
            MotionEvent.PointerCoords().apply { x = p.x; y = p.y; pressure = 1f; size = 1f }
        }
        // The pointer index is packed above the action: a POINTER_DOWN (5) for index 1 becomes 5
        // or (1 shl 8), which is 261.
        return MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis(),
            event.action or (event.actionIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            props.size, props.toTypedArray(), coords.toTypedArray(),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
    }

    private fun keyEvent(action: Int, keycode: Int): InputEvent {
        val now = SystemClock.uptimeMillis()
        // Device id -1 is KeyCharacterMap.VIRTUAL_KEYBOARD; the down time and event time are both
        // now, with no repeat and no meta state.
        return KeyEvent(now, now, action, keycode, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD)
    }

    companion object {
        /** The version DelegatedDexConnector checks before it starts a desktop. */
        const val PROTOCOL_VERSION = 5

        /**
         * The only way in, because the constructor is private.
         */
        fun forDelegated(context: Context, gateway: IDelegatedInputGateway): DexUserService =
            DexUserService(DelegatedDesktopRuntime(context, gateway))
    }
}
