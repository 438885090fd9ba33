// Stand-in for the framework's display id on motion events (Robolectric's keep none): the desktop's input checks it.
// Register it as a shadow.
package com.torravel.headswap.stubs

import android.view.MotionEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMotionEvent
import java.util.concurrent.ConcurrentHashMap

@Implements(MotionEvent::class)
class DisplayMotionEvent : ShadowMotionEvent() {
    companion object {
        private val ids = ConcurrentHashMap<Long, Int>()
        @JvmStatic @Implementation fun nativeSetDisplayId(ptr: Long, id: Int) { ids[ptr] = id }
        @JvmStatic @Implementation fun nativeGetDisplayId(ptr: Long): Int = ids[ptr] ?: 0
    }
}
