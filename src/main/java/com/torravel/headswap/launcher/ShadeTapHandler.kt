/*
 * Pointer-input handler that closes the notification shade on any tap. Through closeShade, this
 * also clears the expanded item.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ShadeTapHandler(private val repo: NotificationsRepo) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { repo.closeShade() })
    }
}
