/*
 * Disposal result that detaches its focus manager from LauncherKnob when it is disposed.
 */
package com.torravel.headswap.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

class FocusDetachEffect(private val focusManager: FocusManager) : DisposableEffectResult {
    override fun dispose() {
        LauncherKnob.detach(focusManager)
    }
}
