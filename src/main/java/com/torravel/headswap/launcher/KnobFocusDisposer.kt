package com.torravel.headswap.launcher

import androidx.compose.runtime.DisposableEffectResult

/** Exit the knob's focus when its composable leaves the tree. */
class KnobFocusDisposer(private val knob: LauncherKnob.Target) : DisposableEffectResult {
    /**
     * Passes false, so the knob leaves focus when removed from the tree.
     */
    override fun dispose() = LauncherKnob.focused(knob, false)
}
