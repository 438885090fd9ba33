// Stand-in for Android Auto's settings screens on the phone, a host program's UI that cannot run
// here: the window tree an accessibility service reads under Robolectric. It needs Robolectric's
// shadows, so it lives in a test-scope source root.
package com.torravel.headswap.stubs

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shows [svc] Android Auto's developer settings once its settings activity is started: a toolbar
 * with «More options», whose menu holds the head unit server entry. Starting the server runs
 * [AaServerStandIn] on loopback [port] (ending each session after [byeAfterMs] when > 0); stopping closes it. Every other started activity goes to
 * [launched] and takes Android Auto's window away.
 */
class AaSettingsStandIn(
    private val svc: AccessibilityService,
    private val port: Int = 5277,
    private val byeAfterMs: Long = 0,
) : Closeable {
    val launched = CopyOnWriteArrayList<Intent>()
    @Volatile var server: AaServerStandIn? = null
        private set
    @Volatile private var open = true

    init {
        Thread({
            while (open) {
                val i = shadowOf(svc).nextStartedActivity
                when {
                    i == null -> Thread.sleep(20)
                    i.component?.packageName == PACKAGE -> show(settings())
                    else -> { launched.add(i); show(null) }
                }
            }
        }, "aa-settings-standin").apply { isDaemon = true }.start()
    }

    private fun show(root: AccessibilityNodeInfo?) = shadowOf(svc).setRootInActiveWindow(root)

    private fun node(text: String?, desc: String? = null, cls: String = "android.widget.TextView",
                     click: (() -> Unit)? = null) = AccessibilityNodeInfo.obtain().apply {
        packageName = PACKAGE; className = cls; this.text = text; contentDescription = desc
        isEnabled = true; isVisibleToUser = true; isClickable = click != null
        if (click != null) shadowOf(this).setOnPerformActionListener { a, _ ->
            (a == AccessibilityNodeInfo.ACTION_CLICK).also { if (it) click() }
        }
    }

    private fun screen(vararg kids: AccessibilityNodeInfo) =
        node(null, cls = "android.widget.FrameLayout").apply { kids.forEach { shadowOf(this).addChild(it) } }

    private fun settings(): AccessibilityNodeInfo = screen(node("Developer settings"),
        node(null, "More options", "android.widget.ImageButton") { show(menu()) },
        node("Video resolution"), node("Wireless projection"))

    private fun menu(): AccessibilityNodeInfo = screen(
        if (server == null) node("Start head unit server") { server = AaServerStandIn(port, byeAfterMs); show(settings()) }
        else node("Stop head unit server") { server?.close(); server = null; show(settings()) },
        node("Help"))

    override fun close() {
        open = false
        server?.close()
    }

    companion object {
        const val PACKAGE = "com.google.android.projection.gearhead"
    }
}
