package com.torravel.headswap.launcher

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Press animation: progress runs linearly 0→1 over [ms] after each press. */
class PressAnim(private val scope: CoroutineScope, private val ms: Int) {
    /**
     * It starts at 1 so progress reads at rest before the first press.
     */
    private val anim = Animatable(1f)

    /** 0..1: 0 - at the moment of pressing, 1 - at rest. */
    val progress: Float get() = anim.value

    /** Size factor of a pressed glyph: 0.85 at the press, back to 1 at rest. */
    val scale: Float get() = 1f - 0.15f * (1f - anim.value)

    /** Start a new wave from zero; does nothing when animations are off. */
    fun play() {
        if (!LauncherModel.animations) return
        scope.launch {
            // Snapping to 0 restarts the wave even while one is still running.
            anim.snapTo(0f)
            anim.animateTo(1f, tween(durationMillis = ms, easing = LinearEasing))
        }
    }
}
