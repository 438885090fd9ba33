package com.torravel.headswap.launcher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Shared Compose building blocks for launcher pages: layout metrics, accent and palette locals, layout-direction
// helpers, and small composables (Pressable, RoundButton, Txt, SvgIcon, VectorIcon).

val LocalMetrics = staticCompositionLocalOf<LauncherMetrics> { error("LauncherMetrics not provided") }

// Accent used as the default focus-ring color.
val LocalAccent = staticCompositionLocalOf { Color(0xFF7CD7FF) }

// Active palette for backgrounds and the focus ring's gap color; defaults to the dark palette.
val LocalPalette = staticCompositionLocalOf { Palettes.DARK }

// Layout direction of the page's locale, independent of the forced-LTR scopes below that pin the layout direction.
// Defaults to LTR.
val LocalLocaleDirection = staticCompositionLocalOf { LayoutDirection.Ltr }

// Background: a 118deg gradient over the palette's stops with two soft glows in the palette's accent at the left
// and right edges.
fun Modifier.launcherBackground(pal: LauncherPalette): Modifier = drawBehind {
    // The angle follows the CSS convention: 0deg points up and angles turn clockwise, giving the
    // direction (sin a, -cos a).
    val a = Math.toRadians(118.0)
    val dx = sin(a).toFloat()
    val dy = (-cos(a)).toFloat()
    // span is the box's extent along that direction, so the gradient reaches every corner. For
    // 1000x500: dx≈0.883, dy≈0.469, span≈883+235=1118.
    val span = abs(size.width * dx) + abs(size.height * dy)
    val center = Offset(size.width / 2f, size.height / 2f)
    drawRect(
        Brush.linearGradient(
            colorStops = *pal.bgStops.toTypedArray(),
            start = Offset(center.x - dx * span / 2f, center.y - dy * span / 2f),
            end = Offset(center.x + dx * span / 2f, center.y + dy * span / 2f),
        )
    )
    // Inside the transform the gradient radius is in unscaled units, so the colour fades out
    // exactly at the stretched ellipse edge.
    fun glowAt(x: Float, y: Float, radius: Float, ry: Float, color: Color) {
        withTransform({
            translate(x, y)
            // Stretch vertically so the circular glow becomes an ellipse with vertical radius ry.
            scale(1f, ry / radius, Offset.Zero)
        }) {
            drawCircle(
                Brush.radialGradient(listOf(color, color.copy(alpha = 0f)), radius = radius, center = Offset.Zero),
                radius = radius,
                center = Offset.Zero,
            )
        }
    }
    // The glows are centred on the left and right edges, so only their inner halves are visible.
    glowAt(0f, size.height * 0.55f, size.width * 0.26f, size.height * 0.7f, pal.accent.copy(alpha = pal.glowLeft))
    glowAt(size.width, size.height * 0.55f, size.width * 0.22f, size.height * 0.7f, pal.accent.copy(alpha = pal.glowRight))
}

// SVG path data for a rounded rectangle at (x, y) of size w x h: each corner is an arc with equal radii r and
// positive sweep.
internal fun roundRectPath(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}h${w - 2 * r}a${r} ${r} 0 0 1 ${r} ${r} v${h - 2 * r}a${r} ${r} 0 0 1 ${-r} ${r} h${-(w - 2 * r)}a${r} ${r} 0 0 1 ${-r} ${-r} v${-(h - 2 * r)}a${r} ${r} 0 0 1 ${r} ${-r}z"

// Vector icon drawn from path data parsed at runtime, scaled from the given viewport to the icon size.

@Composable
fun VectorIcon(paths: List<VPath>, viewport: Float, sizePx: Int, color: Color, modifier: Modifier = Modifier) {
    val m = LocalMetrics.current
    // Parse each path's data once per icon set so recomposition does not re-parse it.
    val parsed = remember(paths) { paths.map { PathParser().parsePathString(it.d).toPath() } }
    Canvas(modifier.size(m.dp(sizePx))) {
        // The minimum dimension keeps the icon undistorted on a non-square canvas. A 48 px canvas
        // with viewport 24 gives a scale of 2.
        val s = size.minDimension / viewport
        scale(s, Offset.Zero) {
            for (i in paths.indices) {
                val pa = paths[i]
                // A path's own alpha multiplies the colour's alpha, so 0.5 on a 0.8 colour draws
                // at 0.4.
                val tint = color.copy(alpha = color.alpha * pa.alpha)
                if (pa.fill) drawPath(parsed[i], tint, style = Fill)
                // A path may be filled and stroked. The stroke width is in viewport units because
                // it is drawn inside the scale.
                pa.strokeW?.let {
                    drawPath(
                        parsed[i],
                        tint,
                        style = Stroke(width = it.toFloat(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}

// SVG path icon in a 24-unit viewport, stroked (width 2.2 by default) or filled.

@Composable
fun SvgIcon(paths: List<String>, sizePx: Int, color: Color, modifier: Modifier = Modifier, stroke: Float = 2.2f, fill: Boolean = false) {
    val m = LocalMetrics.current
    // Parse each SVG path string into a compose Path once per icon (remember keyed on the input strings): recomposition must not re-parse the path data.
    val parsed = remember(paths) { paths.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier.size(m.dp(sizePx))) {
        // The stroke width is in the 24-unit space, so the default 2.2 draws 4.4 px on a 48 px
        // icon.
        val s = size.minDimension / 24f
        scale(s, Offset.Zero) {
            if (fill) for (p in parsed) drawPath(p, color, style = Fill)
            else for (p in parsed) drawPath(p, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

// Pressable primitive: tap, optional long-press, press and swipe callbacks, the knob focus ring, button semantics,
// and a content slot that receives the pressed state so callers draw their own pressed backdrop.
@Composable
fun Pressable(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    onLong: (() -> Unit)? = null,
    longMs: Long = PressLogic.LONG_MS,
    onPress: (() -> Unit)? = null,
    shape: Shape? = null,
    ringColor: Color? = null,
    // Called with the drag offset on release after a swipe; return true to consume the release.
    onSwipe: ((dx: Float, dy: Float) -> Boolean)? = null,
    cooperative: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.(pressed: Boolean) -> Unit,
) {
    val m = LocalMetrics.current
    var pressed by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    // Updated-state holders let the remembered knob target and pointer handler always call the latest callbacks.
    val tap = rememberUpdatedState(onClick)
    val longCb = rememberUpdatedState(onLong)
    val pressCb = rememberUpdatedState(onPress)
    val swipeCb = rememberUpdatedState(onSwipe)
    val coopCb = rememberUpdatedState(cooperative)
    val enabledState = rememberUpdatedState(enabled)
    // The target is created once per composition slot. Its tap goes through the updated-state
    // holders, so it honours the current enabled flag and runs onPress before onTap.
    val target = remember {
        LauncherKnob.Target().apply {
            this.tap = {
                if (enabledState.value) {
                    pressCb.value?.invoke()
                    tap.value.invoke()
                }
            }
        }
    }
    // Applied on every recomposition so the knob target always carries the current description.
    target.description = contentDescription
    // target never changes, so this effect runs once and clears knob focus only on disposal.
    DisposableEffect(target) {
        onDispose {
            // Drop knob focus when the target leaves composition.
            LauncherKnob.focused(target, false)
        }
    }
    // Show the knob focus ring while focused, enabled and the knob is visible.
    val focusRing = focused && enabled && LauncherKnob.visible
    val ringShape = shape ?: RoundedCornerShape(m.dp(m.spec.radius))
    val ringTint = ringColor ?: LocalAccent.current
    val ringModifier = modifier.knobRing(
        focusRing,
        ringShape,
        ringTint,
        LauncherKnob.gapColor(LocalPalette.current),
        m.spec.b4.toFloat(),
    )
    // onFocusChanged sits before focusable so it observes that focusable's focus state.
    val focusModifier = ringModifier
        .onFocusChanged {
            focused = it.isFocused
            LauncherKnob.focused(target, it.isFocused)
        }
        .focusable(enabled = enabled)
    val semanticsModifier = focusModifier.semantics {
        role = Role.Button
        contentDescription?.let { this.contentDescription = it }
        this.onClick {
            if (enabledState.value) {
                pressCb.value?.invoke()
                tap.value.invoke()
            }
            true
        }
    }
    // The pointer handler reads callbacks through the updated-state holders, so it survives recomposition.
    val handlerModifier = semanticsModifier.pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // A disabled control leaves the down unconsumed and never shows pressed, so enclosing
            // handlers still receive the gesture.
            if (!enabledState.value) return@awaitEachGesture
            // A cooperative control leaves the down unconsumed so an enclosing gesture may still take over.
            if (!coopCb.value) down.consume()
            pressed = true
            val slop = viewConfiguration.touchSlop
            var lastTime = down.uptimeMillis
            var moved = false
            var longFired = false
            try {
                while (true) {
                    val waitLong = longCb.value != null && !longFired && !moved
                    val event = if (waitLong) {
                        // Wait only for what remains of longMs since the down, not a fresh longMs,
                        // so small moves within slop do not restart the clock. With longMs 600, a
                        // down at 1000 and the last event at 1250, the wait is 350. Once the
                        // deadline has passed, the timeout is 0 and the long press fires on the
                        // next pass.
                        withTimeoutOrNull((down.uptimeMillis + longMs - lastTime).coerceAtLeast(0L)) { awaitPointerEvent() }
                    } else {
                        awaitPointerEvent()
                    }
                    // A null event means the timeout expired with no pointer event. After this,
                    // longFired is true and the loop only waits for the release.
                    if (event == null) {
                        // Held for longMs without moving: fire the long press instead of the tap.
                        longFired = true
                        pressed = false
                        longCb.value?.invoke()
                        continue
                    }
                    // If the original pointer is missing from the event, the gesture ends with no
                    // tap, swipe or long press.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    lastTime = change.uptimeMillis
                    // Another gesture (e.g. a scrolling parent) took the pointer: cancel.
                    if (change.isConsumed && !longFired) break
                    val dx = change.position.x - down.position.x
                    val dy = change.position.y - down.position.y
                    // moved is set only once. Returning inside the slop does not restore the
                    // pressed look or re-enable the tap or long press.
                    if (!moved && (abs(dx) > slop || abs(dy) > slop)) {
                        moved = true
                        pressed = false
                    }
                    // On release exactly one outcome applies: a long-press release is swallowed, a
                    // swipe is consumed only if onSwipe returns true, and anything else is a tap.
                    // The tap re-checks enabled at release time.
                    if (!change.pressed) {
                        if (longFired) {
                            change.consume()
                        } else if (moved) {
                            if (swipeCb.value?.invoke(dx, dy) == true) change.consume()
                        } else {
                            change.consume()
                            if (enabledState.value) {
                                pressCb.value?.invoke()
                                tap.value.invoke()
                            }
                        }
                        break
                    }
                    // Moves are consumed while held unless cooperative, which keeps a scrolling
                    // parent from taking over a non-cooperative press.
                    if (!coopCb.value) change.consume()
                }
            } finally {
                // Reset pressed even when the gesture is cancelled or the coroutine is cancelled
                // mid-press.
                pressed = false
            }
        }
    }
    Box(handlerModifier, contentAlignment = Alignment.TopStart) { content(pressed) }
}

// Round button: a circular Pressable with an optional background and a pressed backdrop.

@Composable
fun RoundButton(
    sizePx: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = Color.Transparent,
    enabled: Boolean = true,
    onLong: (() -> Unit)? = null,
    longMs: Long = PressLogic.LONG_MS,
    onPress: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val m = LocalMetrics.current
    Pressable(
        modifier.size(m.dp(sizePx)).clip(CircleShape).background(background),
        enabled = enabled,
        contentDescription = contentDescription,
        onLong = onLong,
        longMs = longMs,
        onPress = onPress,
        shape = CircleShape,
        onClick = onClick,
    ) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        // Content is drawn after the pressed backdrop, so the backdrop stays beneath it. The
        // earlier clip keeps the backdrop circular.
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center, content = content)
    }
}

// Text sized in launcher pixels via the metrics, with RTL-aware alignment and optional step-based auto-size down
// to minSizePx.
@Composable
fun Txt(text: String, sizePx: Int, modifier: Modifier = Modifier, color: Color = Pal.TEXT, weight: FontWeight = FontWeight.Normal, mono: Boolean = false, maxLines: Int = 1, align: TextAlign = TextAlign.Start, ellipsis: Boolean = true, minSizePx: Int? = null, tight: Boolean = false) {
    val m = LocalMetrics.current
    // In RTL layouts, text without RTL characters is laid out left-to-right.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Java directionality values 1 and 2 are RIGHT_TO_LEFT and RIGHT_TO_LEFT_ARABIC. Only strong
    // RTL characters count; digits and Latin do not.
    val isRtlText = remember(text, rtl) { rtl && text.any { Character.getDirectionality(it).toInt().let { d -> d == 1 || d == 2 } } }
    // In RTL, Start and End become absolute Right and Left. This keeps alignment on the RTL side
    // even when ContentOrLtr lays Latin text out left-to-right.
    val a = if (rtl) when (align) {
        TextAlign.Start -> TextAlign.Right
        TextAlign.End -> TextAlign.Left
        else -> align
    } else align
    val fontSize = m.sp(sizePx)
    val ff = LauncherFonts.family(LocalContext.current, mono, weight)
    // Line height is 1.15x the size, truncated to a whole launcher px (20 gives 23); tight text
    // gets no extra leading.
    val lh = m.sp(if (tight) sizePx else (sizePx * 1.15f).toInt())
    val dir = if (rtl && !isRtlText) TextDirection.ContentOrLtr else TextDirection.Unspecified
    val style = TextStyle(color = color, fontSize = fontSize, fontWeight = weight, fontFamily = ff, textAlign = a, textDirection = dir, lineHeight = lh)
    // Wrapping is on only when maxLines > 1. Auto-size applies only when minSizePx is below
    // sizePx, shrinking in steps of 1 launcher px.
    BasicText(
        text,
        modifier,
        style = style,
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = maxLines > 1, maxLines = maxLines,
        autoSize = if (minSizePx != null && minSizePx < sizePx) TextAutoSize.StepBased(m.sp(minSizePx), m.sp(sizePx), m.sp(1)) else null,
    )
}

// Force a subtree's layout direction to LTR regardless of the inherited direction.
@Composable
fun Ltr(content: @Composable () -> Unit) = CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)

// Apply the page locale's layout direction below an enclosing Ltr.
@Composable
fun LocaleDir(content: @Composable () -> Unit) = CompositionLocalProvider(LocalLayoutDirection provides LocalLocaleDirection.current, content = content)

// Whether the current page's language reads right-to-left.
@Composable
fun localeRtl(): Boolean = LocalLocaleDirection.current == LayoutDirection.Rtl

// Mirror a directional glyph horizontally in RTL layouts.
@Composable
fun Modifier.mirrorRtl(): Modifier = if (LocalLayoutDirection.current == LayoutDirection.Rtl) graphicsLayer { scaleX = -1f } else this

// Rounded-rectangle card shape with corner radius r.
fun cardShape(r: Dp): Shape = RoundedCornerShape(r)

// Text button on a [color] pill; the label is drawn in the colour that reads on it.
@Composable
fun Btn(text: String, sizePx: Int, modifier: Modifier = Modifier, color: Color = Pal.SURFACE_HI, onClick: () -> Unit) {
    val m = LocalMetrics.current
    Pressable(modifier.clip(RoundedCornerShape(50)).background(color), contentDescription = text, onClick = onClick) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.2f)))
        Txt(text, sizePx, Modifier.padding(horizontal = m.dp(sizePx), vertical = m.dp(sizePx / 2)), Pal.onAccent(color), FontWeight.SemiBold)
    }
}

// Generic "apps" glyph: four rounded squares in a grid.
@Composable
fun AppGlyph(sizePx: Int, color: Color, modifier: Modifier = Modifier) {
    val m = LocalMetrics.current
    Canvas(modifier.size(m.dp(sizePx))) {
        val cell = size.minDimension * 0.42f
        val gap = size.minDimension - 2 * cell
        for (r in 0..1) for (c in 0..1) drawRoundRect(
            color, Offset(c * (cell + gap), r * (cell + gap)), androidx.compose.ui.geometry.Size(cell, cell),
            androidx.compose.ui.geometry.CornerRadius(cell * 0.3f),
        )
    }
}
