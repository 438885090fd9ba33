package com.torravel.headswap.launcher

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt

private val GOLD_LIGHT = Color(0xFFFFF1B8)

/**
 * A thin rounded bar with a travelling shimmer highlight and a breathing
 * outer glow. The animation only runs while launcher animations are enabled.
 */
@Composable
private fun GoldHandle(modifier: Modifier = Modifier) {
    val spec = LocalMetrics.current.spec
    val length = spec.t
    // The bar is a twelfth of the length, never under 4 px: a length of 96 gives 8, and a length
    // of 30 gives 3, raised to 4.
    val thick = (length / 12f).roundToInt().coerceAtLeast(4).toFloat()
    // The widest glow ring extends thick * 1.5 past the bar, so a pad of thick * 1.6 keeps every
    // ring inside the canvas.
    val pad = thick * 1.6f
    val animOn = LauncherModel.animations
    // The highlight is a fixed light gold for the gold accent, otherwise a
    // lightened version of the current accent.
    val accent = LocalAccent.current
    val goldLit = if (accent == Pal.GOLD) GOLD_LIGHT else lerp(accent, Color.White, 0.7f)

    val transition = rememberInfiniteTransition(label = "gold-handle")
    val shimmer by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "shimmer",
    )
    val breathe by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )
    val density = LocalDensity.current

    Canvas(
        modifier = modifier.size(
            width = with(density) { (length + pad * 2f).toDp() },
            height = with(density) { (thick + pad * 2f).toDp() },
        ),
    ) {
        val baseX = pad
        val baseY = pad
        // With animations off, the highlight holds at mid-bar and the glow at a fixed strength.
        val shimT = if (animOn) shimmer else 0.5f
        val glowA = if (animOn) breathe else 0.55f

        // Soft outer glow.
        for (i in 3 downTo 1) {
            val inflate = thick * 0.5f * i
            drawRoundRect(
                color = accent.copy(alpha = 0.1f * glowA),
                topLeft = Offset(baseX - inflate, baseY - inflate),
                size = Size(length + inflate * 2f, thick + inflate * 2f),
                cornerRadius = CornerRadius(thick / 2f + inflate),
            )
        }

        // The handle itself: accent base with a travelling lighter highlight.
        val center = baseX + length * (-0.2f + 1.4f * shimT)
        val span = length * 0.9f
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0f to accent,
                    0.35f to accent,
                    0.5f to goldLit,
                    0.65f to accent,
                    1f to accent,
                ),
                startX = center - span,
                endX = center + span,
            ),
            topLeft = Offset(baseX, baseY),
            size = Size(length, thick),
            cornerRadius = CornerRadius(thick / 2f),
        )
    }
}
