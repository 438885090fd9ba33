/*
 * Pointer-input handler that runs tap detection with an empty onTap, so a tap on its element
 * triggers no action.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object NoOpTapHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
