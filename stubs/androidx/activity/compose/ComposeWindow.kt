// Stand-in for androidx.activity.compose.setContent (activity-compose, not served; Compose for Android neither):
// the composition lives in a desktop ImageComposeScene the size of the activity's window, held by a View that
// is the activity's content, takes the window's touches and renders the scene (also to a PNG). Work that Compose desktop
// posts to its UI thread (AWT's) runs on the main looper, the composition's thread.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import java.io.File
import kotlin.coroutines.CoroutineContext

@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    ComposeWindow.of(this)?.scene?.close()
    setContentView(ComposeWindow(this, content))
}

/** The composition's effects run on the main looper, so Robolectric's clock drives their delays. */
@OptIn(InternalCoroutinesApi::class)
private object MainLooper : CoroutineDispatcher(), Delay {
    private val handler = Handler(Looper.getMainLooper())
    override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val r = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(r, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(r) }
    }
}

/** Compose desktop posts some work of the layout (its rect callbacks) to the AWT event thread, where its own composition runs;
 *  here the composition runs on the main looper, as on Android, so that work goes there too. */
private object AwtOnMain : EventQueue() {
    private val handler = Handler(Looper.getMainLooper())
    init { Toolkit.getDefaultToolkit().systemEventQueue.push(this) }
    override fun dispatchEvent(event: AWTEvent) {
        if (event is InvocationEvent) handler.post { event.dispatch() } else super.dispatchEvent(event)
    }
}

class ComposeWindow(activity: ComponentActivity, content: @Composable () -> Unit) : View(activity) {
    init { AwtOnMain }

    // The activity's own metrics: the size of its window on the display it was started on.
    val scene: ImageComposeScene = activity.resources.displayMetrics.let { dm ->
        ImageComposeScene(dm.widthPixels, dm.heightPixels, Density(dm.density), MainLooper) {
            CompositionLocalProvider(LocalContext provides activity) { content() }
        }
    }

    /** Recomposes, lays out and draws the scene as it stands now. */
    fun render(): Image = scene.render(System.nanoTime())

    fun writePng(file: File) {
        file.writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            else -> PointerEventType.Release
        }
        scene.sendPointerEvent(type, Offset(event.x, event.y))
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scene.close()
    }

    companion object {
        fun of(activity: android.app.Activity): ComposeWindow? =
            activity.findViewById<android.view.ViewGroup>(android.R.id.content)
                ?.let { c -> (0 until c.childCount).map(c::getChildAt).filterIsInstance<ComposeWindow>().firstOrNull() }
    }
}
