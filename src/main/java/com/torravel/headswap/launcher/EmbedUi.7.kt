package com.torravel.headswap.launcher

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.time.LocalDateTime

@Composable
private fun SparksLayer(accent: Color) {
    // The spark layout is built once and kept across recompositions.
    val sparks = remember { NewYearSparks.layout() }
    // With animations off no transition runs and t stays null.
    val t: State<Float>? = if (LauncherModel.animations) {
        rememberInfiniteTransition(label = "sparks").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(4000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "twinkle",
        )
    } else null
    val density = LocalMetrics.current
    // The draw block is cached on the animation state holder rather than its value,
    // so the twinkle phase is read at draw time and only the drawing repeats.
    val scale = density.spec.t / 96f
    Canvas(Modifier.fillMaxSize(), onDraw = remember<DrawScope.() -> Unit>(t, sparks, accent, scale) {
        {
            val phase = t?.value ?: 0f
            for (s in sparks) {
                // With animations off, sparks hold a fixed 0.70 alpha; otherwise the twinkle value
                // v becomes 0.15 + 0.85 × v, so 0.5 gives 0.575.
                val a = if (t == null) 0.70f
                else 0.15f + 0.85f * NewYearSparks.twinkle(phase, s.phase)
                val base = if (s.white) Color.White else accent
                val color = base.copy(alpha = a)
                // For spec.t 96 and size 1, r is 3.5 and the halo radius 7.7.
                val r = 3.5f * scale * s.size
                val cx = s.x * size.width
                val cy = s.y * size.height
                // The faint halo is drawn before the core so the core stays on top; the halo uses
                // a quarter of the spark's alpha at 2.2 times its radius.
                drawCircle(color.copy(alpha = a * 0.25f), radius = r * 2.2f, center = Offset(cx, cy))
                drawCircle(color, radius = r, center = Offset(cx, cy))
            }
        }
    })
}

// Backdrop for the empty embed area, filled with the palette's solid background colour.
@Composable
fun EmbedAreaBackdrop() {
    val palette = LocalPalette.current
    Box(Modifier.fillMaxSize().background(palette.bgSolid))
}

private fun setEmbedLayerRect(state: MutableState<Rect?>, rect: Rect?) {
    state.value = rect
}

private fun setClockFaceTime(state: MutableState<LocalDateTime>, time: LocalDateTime) {
    state.value = time
}
