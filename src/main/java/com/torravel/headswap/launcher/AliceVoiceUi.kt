/*
 * Draws a floating pill showing the voice assistant's state, placed from LauncherModel.areaRect
 * and filled according to AliceVoice.phase. AliceVoicePill reads the phase, the gem flag and the
 * area geometry. It then picks an icon, a title and one animated indicator (ListenBars, ThinkDots
 * or SpeakBars). A tap first asks LauncherActions to close the assistant and then calls
 * AliceVoice.stop. Every size is a design unit scaled by one factor f, which the indicators
 * receive as a lambda.
 */
package com.torravel.headswap.launcher

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

import com.torravel.headswap.R
import com.torravel.headswap.dex.DesktopAudioState

import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Assistant pill, centred over the free part of the current area and anchored to its bottom edge.
 * Tapping it closes the assistant.
 */
@Composable
fun AliceVoicePill() {
    // A HIDDEN phase or a null area rect composes nothing, so every later branch can assume a
    // visible phase and a known rect.
    val phase = AliceVoice.phase
    if (phase == AliceVoice.Phase.HIDDEN) return
    val rect = LauncherModel.areaRect ?: return
    val metrics = LocalMetrics.current
    val s = metrics.spec
    // Portrait divides s.t by 96 design units and landscape divides s.h by 720. For example, s.h =
    // 1080 gives f = 1.5, so the 88-unit pill is 132 px tall.
    val sw = if (s.portrait) s.t else s.h
    val f = sw / if (s.portrait) 96f else 720f
    // Scales a design-space size by the screen factor.
    fun px(scale: Float, v: Int): Int = (v * scale).roundToInt()
    // Only the Navigator area reserves navLeftPx on the left, clamped to half the rect width. With
    // a width of 1000 and navLeftPx 700, navWidth is 500 and centreX is left + 500 + 250.
    val navWidth = if (LauncherModel.area == Area.Navigator) {
        AliceVoice.navLeftPx.coerceIn(0, ((rect.right - rect.left) / 2f).roundToInt())
    } else 0
    val centreX = rect.left + navWidth + (rect.right - rect.left - navWidth) / 2f
    // This holds the measured pill width, written by onSizeChanged. The offset lambda reads it
    // during placement, so on the first frame the left edge sits at centreX, and once the width is
    // known the pill is re-placed centred.
    var width by remember { mutableIntStateOf(0) }
    val h = px(f, 88)
    val route = phase == AliceVoice.Phase.ROUTE
    val gem = AliceVoice.gemini
    val accent = if (gem) GEM_BLUE else VIOLET
    val bright = if (gem) GEM_BLUE_LIGHT else VIOLET_LIGHT
    Box(
        Modifier
            .absoluteOffset {
                // Y is the rect bottom minus a 28-unit margin minus the pill height, so the pill's
                // lower edge stays 28 units above the area's bottom.
                IntOffset(
                    (centreX - width / 2f).roundToInt(),
                    (rect.bottom - px(f, 28) - h).toFloat().roundToInt(),
                )
            }
            .onSizeChanged { width = it.width }
            .height(metrics.dp(h))
            .clip(RoundedCornerShape(50))
            .background(PILL_BG)
            .border(metrics.dp(1), if (route) ROUTE_EDGE else PILL_EDGE, RoundedCornerShape(50)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The whole pill height is one press target. On click, closeAssistant runs before
        // AliceVoice.stop.
        Pressable(
            Modifier.height(metrics.dp(h)),
            contentDescription = stringResource(if (gem) R.string.l_gemini_close else R.string.l_alice_close),
            onClick = {
                LauncherActions.closeAssistant("тап по плашке помощника")
                AliceVoice.stop()
            },
        ) { _ ->
            Row(
                Modifier.height(metrics.dp(h)).padding(start = metrics.dp(px(f, 16)), end = metrics.dp(px(f, 28))),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(px(f, 16))),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // ROUTE is checked before the gem flag, so the route arrow replaces either
                // assistant icon.
                if (route) {
                    Box(
                        Modifier.size(metrics.dp(px(f, 56))).clip(CircleShape).background(GOLD),
                        contentAlignment = Alignment.Center,
                    ) { NavArrow(metrics.dp(px(f, 26))) }
                } else if (gem) {
                    // In THINKING the icon dims to 85% opacity; every other phase draws it opaque.
                    Box(
                        Modifier.size(metrics.dp(px(f, 56))).clip(CircleShape)
                            .background(GEM_BG)
                            .alpha(if (phase == AliceVoice.Phase.THINKING) .85f else 1f),
                        contentAlignment = Alignment.Center,
                    ) { GeminiSpark(metrics.dp(px(f, 34))) }
                } else {
                    Image(
                        painter = painterResource(R.drawable.alice_icon),
                        contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(metrics.dp(px(f, 56))).clip(CircleShape)
                            .alpha(if (phase == AliceVoice.Phase.THINKING) .85f else 1f),
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(metrics.dp(px(f, 2))),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Since HIDDEN returned early, the else branch is reached only in ROUTE.
                    val title = when (phase) {
                        AliceVoice.Phase.LISTENING -> stringResource(R.string.l_alice_listening)
                        AliceVoice.Phase.THINKING -> stringResource(R.string.l_alice_thinking)
                        AliceVoice.Phase.SPEAKING -> stringResource(R.string.l_alice_speaking)
                        else -> stringResource(R.string.l_alice_route)
                    }
                    Txt(title, px(f, 24), color = Color.White, weight = FontWeight.SemiBold)
                    // The smaller hint line appears only in ROUTE, under the title.
                    if (route) Txt(stringResource(R.string.l_alice_route_hint), px(f, 15), color = SUB)
                }
                // ROUTE draws no indicator. Listening and thinking use the accent colour, and
                // speaking uses the brighter one.
                when (phase) {
                    AliceVoice.Phase.LISTENING -> ListenBars({ px(f, it) }, accent)
                    AliceVoice.Phase.THINKING -> ThinkDots({ px(f, it) }, accent)
                    AliceVoice.Phase.SPEAKING -> SpeakBars({ px(f, it) }, bright)
                    else -> {}
                }
            }
        }
    }
}

/**
 * Draws five bars that pulse in a travelling wave over a 1100 ms cycle that restarts.
 */
@Composable
private fun ListenBars(px: (Int) -> Int, color: Color) {
    val metrics = LocalMetrics.current
    val transition = rememberInfiniteTransition(label = "listen")
    val phase by transition.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Restart), label = "p")
    Row(Modifier.height(metrics.dp(px(40))), horizontalArrangement = Arrangement.spacedBy(metrics.dp(px(5))),
        verticalAlignment = Alignment.CenterVertically) {
        // Each bar lags the previous one by 0.14 of a cycle. The sine is mapped to 0..1, then to a
        // scale of 0.35..1. At phase 0, bar 0 has t = 0.5, a scale of 0.675 and about 24 of the 36
        // units.
        repeat(5) { i ->
            val t = sin((phase - i * .14f) * 2f * Math.PI.toFloat()) * .5f + .5f
            val scale = .35f + .65f * t
            // coerceAtLeast(1) keeps a bar from collapsing to zero height after rounding.
            Box(Modifier.width(metrics.dp(px(5)))
                .height(metrics.dp((px(36) * scale).roundToInt().coerceAtLeast(1)))
                .clip(RoundedCornerShape(50)).background(color))
        }
    }
}

/**
 * Draws three dots that hop one after another over a 1200 ms eased cycle.
 */
@Composable
private fun ThinkDots(px: (Int) -> Int, color: Color) {
    val metrics = LocalMetrics.current
    val transition = rememberInfiniteTransition(label = "think")
    val phase by transition.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Restart), label = "p")
    Row(Modifier.height(metrics.dp(px(40))), horizontalArrangement = Arrangement.spacedBy(metrics.dp(px(8))),
        verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            val local = ((phase - i * .17f) % 1f + 1f) % 1f
            // A dot moves only during the first 40% of its local cycle, tracing half a sine from 0
            // up to 1 and back. It then rests, with lift driving both a rise of up to 6 units and
            // an opacity of 0.25..1.
            val lift = if (local < .4f) sin(local / .4f * Math.PI.toFloat()) else 0f
            Box(Modifier.absoluteOffset { IntOffset(0, -(px(6) * lift).roundToInt()) }
                .size(metrics.dp(px(9))).alpha(.25f + .75f * lift).clip(CircleShape).background(color))
        }
    }
}

/** Live audio behavior:
 * - If desktop audio is running, map its level directly.
 * - Otherwise show a subtle synthetic waveform.
 */
@Composable
private fun SpeakBars(px: (Int) -> Int, color: Color) {
    val metrics = LocalMetrics.current
    // Smooth + deterministic: time-based wave + interpolation of the audio level.
    val smoothLevel = remember { mutableFloatStateOf(0f) }
    val t = remember { mutableFloatStateOf(0f) }

    // The loop starts once when SpeakBars enters composition and is cancelled when it leaves.
    // start is the first frame's time, so t counts seconds from then.
    LaunchedEffect(Unit) {
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { nanos ->
                t.floatValue = (nanos - start) / 1_000_000_000f
                // While desktop audio runs, the target is the level times 2.2, clamped to 0.15..1;
                // a level of 0.2 gives 0.44. Otherwise a 7 rad/s sine swings between 0.2 and 0.9.
                // Each frame, smoothLevel then closes 35% of its gap to the target.
                val target = if (DesktopAudioState.running) {
                    (DesktopAudioState.level * 2.2f).coerceIn(0.15f, 1f)
                } else {
                    0.55f + 0.35f * sin(t.floatValue * 7f)
                }
                // Low-pass: reduces jitter.
                smoothLevel.floatValue = smoothLevel.floatValue + (target - smoothLevel.floatValue) * 0.35f
            }
        }
    }

    // These are the relative heights of each bar, and the bar count follows the array size, which
    // is seven.
    val baseline = floatArrayOf(0.60f, 0.95f, 0.75f, 1.0f, 0.70f, 0.90f, 0.50f)
    val bars = baseline.size
    Row(
        Modifier.height(metrics.dp(px(44))),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(px(4))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(bars) { i ->
            val rateOffset = i * 1.7f
            // Each bar wobbles between 0.6 and 1.0 at its own rate of 9 + 1.7i rad/s, offset by i,
            // so the bars never move in lockstep.
            val wobble = 0.80f + 0.20f * sin(t.floatValue * (9f + rateOffset) + i)
            // The final scale is clamped to 0.12..1 of the 44-unit height, so even silence leaves
            // short visible bars.
            val scale = (smoothLevel.floatValue * baseline[i] * wobble).coerceIn(0.12f, 1f)
            // Even-indexed bars are white and odd ones take the passed colour.
            Box(
                Modifier
                    .width(metrics.dp(px(4)))
                    .height(metrics.dp((px(44) * scale).roundToInt().coerceAtLeast(1)))
                    .clip(RoundedCornerShape(50))
                    .background(if (i % 2 == 0) Color.White else color)
            )
        }
    }
}

/**
 * Draws a four-pointed star. The path runs from the top centre through the right, bottom and left
 * midpoints and back. Each edge is a quadratic curve whose control point sits n from the centre,
 * which bows the sides inward. It is filled with a diagonal gradient from the top-left to the
 * bottom-right corner.
 */
@Composable
private fun GeminiSpark(size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val c = s / 2f
        val n = c * 0.08f   // control-point offset from the centre
        val path = Path().apply {
            moveTo(c, 0f)
            quadraticTo(c + n, c - n, s, c)
            quadraticTo(c + n, c + n, c, s)
            quadraticTo(c - n, c + n, 0f, c)
            quadraticTo(c - n, c - n, c, 0f)
            close()
        }
        drawPath(
            path,
            Brush.linearGradient(
                GEM_GRADIENT,
                start = Offset(0f, 0f),
                end = Offset(s, s),
            ),
        )
    }
}

/**
 * The arrow's vertices are set on a 24-unit grid scaled by s/24, with the tip at (21, 3), so the
 * arrow points up and to the right at any size.
 */
@Composable
private fun NavArrow(size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val path = Path().apply {
            moveTo(3f * s / 24f, 11f * s / 24f)
            lineTo(21f * s / 24f, 3f * s / 24f)
            lineTo(13f * s / 24f, 21f * s / 24f)
            lineTo(11f * s / 24f, 13f * s / 24f)
            close()
        }
        drawPath(path, Color(0xFF141413))
    }
}

/**
 * ROUTE_EDGE uses GOLD's colour channels at partial alpha, tying the route border to the route
 * icon's disc. PILL_BG is translucent, so the area below shows through the pill.
 */
private val PILL_BG = Color(0xBD0D1117); private val PILL_EDGE = Color(0x1FFFFFFF)
private val ROUTE_EDGE = Color(0x73F2B33D); private val VIOLET = Color(0xFFA98BFF)
private val VIOLET_LIGHT = Color(0xFFCDBDFF); private val GOLD = Color(0xFFF2B33D)
private val SUB = Color(0xFFB4BCCB)
private val GEM_BLUE = Color(0xFF6FA3F7); private val GEM_BLUE_LIGHT = Color(0xFFB8D0FB)
private val GEM_BG = Color(0xFF1E1F22)
private val GEM_GRADIENT = listOf(
    Color(0xFF4796E3), Color(0xFF9177C7), Color(0xFFCA6673),
)
