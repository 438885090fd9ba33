/*
 * Drives the delegated desktop engine service directly under Robolectric, binding it with a bind
 * action and a gateway binder in the extras. The first test uses a recording gateway to check the
 * protocol version, that the desktop's display is registered at its size, that touches are
 * injected, and that the display is unregistered on stop. The second uses the app's real gateway
 * and an Activity launched on the desktop's display, to show an injected tap reaching that window
 * at the same coordinates. The last checks that the shell host provider throws for other callers
 * and turns the shell away while delegated access is not begun.
 */
package com.torravel.headswap.dex

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.view.InputEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.torravel.headswap.stubs.DisplayMotionEvent
import com.torravel.headswap.stubs.InputInjection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class DesktopEngineTest {
    /** The main process's gateway, as the engine sees it across the binder. */
    private class Gateway : IDelegatedInputGateway.Stub() {
        /**
         * calls logs registrations in order as text, so the tests can compare the first and last
         * ones.
         */
        val calls = mutableListOf<String>()
        val events = mutableListOf<InputEvent>()
        override fun registerParent(displayId: Int, token: IBinder, width: Int, height: Int) { calls += "parent $displayId ${width}x$height" }
        override fun registerChild(parentId: Int, displayId: Int, token: IBinder, width: Int, height: Int) { calls += "child $parentId" }
        override fun resizeDisplay(displayId: Int, token: IBinder, width: Int, height: Int) {}
        override fun unregisterDisplay(displayId: Int, token: IBinder) { calls += "unregister $displayId" }
        override fun createDeviceDisplay(surface: Surface, name: String, width: Int, height: Int, density: Int, flags: Int, owner: IBinder) = -1
        override fun resizeDeviceDisplay(displayId: Int, width: Int, height: Int, density: Int) {}
        override fun releaseDeviceDisplay(displayId: Int) {}
        override fun injectInput(displayId: Int, token: IBinder, event: InputEvent, actionButton: Int) { events += event }
        override fun childTaskState(displayId: Int, token: IBinder, packageName: String) = 0
        override fun childTaskPackages(displayId: Int, token: IBinder): Array<String>? = null
        override fun childFullscreen(displayId: Int, token: IBinder, packageName: String) = 0
    }

    @Test
    fun engineBuildsTheDesktopOnTheHeadUnitsSurfaceAndTakesItsTouches() {
        val app = RuntimeEnvironment.getApplication()
        // The whole test runs under the :delegated process name.
        ShadowApplication.setProcessName("${app.packageName}:delegated")
        shadowOf(app).grantPermissions(
            DelegatedDesktopAccess.ADD_TRUSTED_DISPLAY, DelegatedDesktopAccess.INJECT_EVENTS,
            DelegatedDesktopAccess.REAL_GET_TASKS, DelegatedDesktopAccess.MEDIA_CONTENT_CONTROL,
        )
        val gateway = Gateway()
        // The action ends in generation 1, and the gateway binder travels in the bind's extras
        // under its key.
        val bind = Intent(app, DelegatedDesktopService::class.java)
            .setAction(DelegatedDesktopService.BIND_ACTION_PREFIX + "1")
            .putExtras(Bundle().apply { putBinder("headswap_delegated_input_gateway", gateway) })
        // onBind's binder is used through its AIDL proxy interface, as a client process would use
        // it.
        val desk = IDexUserService.Stub.asInterface(Robolectric.buildService(DelegatedDesktopService::class.java).create().get().onBind(bind))
        assertEquals(5, desk.protocolVersion())
        // Starts a 1600×900 desktop at density 160 on a dummy surface, and returns the new
        // display's id.
        val id = desk.startDesktopSized(Surface(SurfaceTexture(0)), Binder(), 1600, 900, 160, 1)
        assertTrue(id > 0)
        // The display is registered as a parent before any other call, with the same id and size.
        assertEquals("parent $id 1600x900", gateway.calls.first())
        // Pointer 0 at (800, 450), the centre of the desktop.
        desk.injectTouchPoints(MotionEvent.ACTION_DOWN, 0, intArrayOf(0), floatArrayOf(800f), floatArrayOf(450f))
        assertEquals(MotionEvent.ACTION_DOWN, (gateway.events.single() as MotionEvent).action)
        desk.stop()
        // Stopping ends with unregistering the same display.
        assertEquals("unregister $id", gateway.calls.last())
    }

    @Test
    @Config(shadows = [InputInjection::class, DisplayMotionEvent::class])
    fun aTouchOnTheDesktopReachesTheWindowOnItsDisplayThroughTheAppsGateway() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            DelegatedDesktopAccess.ADD_TRUSTED_DISPLAY, DelegatedDesktopAccess.INJECT_EVENTS,
            DelegatedDesktopAccess.REAL_GET_TASKS, DelegatedDesktopAccess.MEDIA_CONTENT_CONTROL,
        )
        // The lease is taken before binding and ended at the end of the test.
        val lease = DelegatedDesktopAccess.begin {}
        val gateway = DelegatedInputGateway(app)
        // The same token starts generation 1 here and is passed to startDesktopSized below, tying
        // the desktop to that generation.
        val token = Binder().also { gateway.beginGeneration(1, it) }
        val bind = Intent(app, DelegatedDesktopService::class.java)
            .setAction(DelegatedDesktopService.BIND_ACTION_PREFIX + "1")
            .putExtras(Bundle().apply { putBinder("headswap_delegated_input_gateway", gateway) })
        // Only the bind runs under the :delegated name. The desktop start, the window and the
        // injection run under the main process name again.
        ShadowApplication.setProcessName("${app.packageName}:delegated")
        val desk = IDexUserService.Stub.asInterface(Robolectric.buildService(DelegatedDesktopService::class.java).create().get().onBind(bind))
        ShadowApplication.setProcessName(app.packageName)
        val id = desk.startDesktopSized(Surface(SurfaceTexture(0)), token, 1600, 900, 160, 1)
        // A window shown on the desktop's display takes the head unit's tap.
        val touches = ArrayList<String>()
        // The Activity is launched onto the desktop's display through ActivityOptions.
        val window = Robolectric.buildActivity(Activity::class.java, null, ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle()).setup().get()
        window.setContentView(object : View(window) {
            override fun onTouchEvent(e: MotionEvent) = true.also { touches += "${e.actionMasked} ${e.x.toInt()} ${e.y.toInt()}" }
        })
        // Idling shows the window before the touch is sent.
        shadowOf(Looper.getMainLooper()).idle()
        desk.injectTouchPoints(MotionEvent.ACTION_DOWN, 0, intArrayOf(0), floatArrayOf(800f), floatArrayOf(450f))
        // This idle dispatches the injected event to the view.
        shadowOf(Looper.getMainLooper()).idle()
        // The tap arrives once, as ACTION_DOWN, at (800, 450) unchanged.
        assertEquals(listOf("${MotionEvent.ACTION_DOWN} 800 450"), touches)
        desk.stop()
        DelegatedDesktopAccess.end(lease)
    }

    @Test
    fun onlyTheShellReachesTheHostLinks() {
        val provider = Robolectric.setupContentProvider(ShellHostProvider::class.java)
        // Any caller but the shell gets a SecurityException.
        assertTrue(runCatching { provider.call(VdmDesktop.METHOD, null, Bundle()) }.exceptionOrNull() is SecurityException)
        ShadowBinder.setCallingUid(VdmDesktop.SHELL_UID)
        val reply = provider.call(VdmDesktop.METHOD, null, Bundle().apply { putBinder(VdmDesktop.EXTRA_HOST, Binder()) })!!
        // Delegated access is not ready, so the shell's host is turned away.
        assertEquals(false, reply.getBoolean(VdmDesktop.EXTRA_ACCEPTED, true))
    }
}
