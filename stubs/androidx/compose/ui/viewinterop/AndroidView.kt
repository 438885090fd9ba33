// Stand-in for Compose for Android's AndroidView (ui-android not served): the view is made once from LocalContext,
// updated on each composition and laid out at the composable's size; the touches that land on it reach it in its own
// coordinates; Skia can't draw it.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val ctx = LocalContext.current
    val view = remember { factory(ctx) }
    SideEffect { update(view) }
    Box(modifier.onSizeChanged { view.layout(0, 0, it.width, it.height) }.pointerInput(view) {
        var down = 0L
        awaitPointerEventScope {
            while (true) {
                val e = awaitPointerEvent()
                val c = e.changes.first()
                val action = when (e.type) {
                    PointerEventType.Press -> MotionEvent.ACTION_DOWN.also { down = c.uptimeMillis }
                    PointerEventType.Move -> MotionEvent.ACTION_MOVE
                    PointerEventType.Release -> MotionEvent.ACTION_UP
                    else -> continue
                }
                val m = MotionEvent.obtain(down, c.uptimeMillis, action, c.position.x, c.position.y, 0)
                // A view that takes the touch keeps it from the composables below, as on Android.
                if (view.dispatchTouchEvent(m)) e.changes.forEach { it.consume() }
                m.recycle()
            }
        }
    })
}
