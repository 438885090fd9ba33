// Stand-in for Android's input injection from SDK 34 (Robolectric's input manager shadow stops at SDK 33, and its
// InputManagerGlobal asks a binder that refuses): an injected event reaches the top window on its display, on the main
// thread, as the input dispatcher delivers it. Register it as a shadow.
package com.torravel.headswap.stubs

import android.hardware.input.InputManagerGlobal
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManagerGlobal
import org.robolectric.util.ReflectionHelpers

@Implements(value = InputManagerGlobal::class, minSdk = 34, isInAndroidSdk = false)
class InputInjection : ShadowInputManagerGlobal() {
    @Implementation
    fun injectInputEvent(event: InputEvent, mode: Int, targetUid: Int): Boolean {
        val display = event.displayId
        val copy = when (event) { is MotionEvent -> MotionEvent.obtain(event); is KeyEvent -> KeyEvent(event); else -> return false }
        Handler(Looper.getMainLooper()).post {
            val roots = ReflectionHelpers.getField<List<ViewRootImpl>>(WindowManagerGlobal.getInstance(), "mRoots")
            val view = roots.lastOrNull { it.displayId == display }?.view ?: return@post
            if (copy is MotionEvent) view.dispatchTouchEvent(copy) else view.dispatchKeyEvent(copy as KeyEvent)
        }
        return true
    }
}
