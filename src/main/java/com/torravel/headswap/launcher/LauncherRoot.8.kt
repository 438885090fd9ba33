package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R
import kotlin.math.roundToInt

/**
 * The round navigator lens: an accent radial gradient with a white crescent rim along its top edge,
 * dimmed while pressed. Tapping it opens the navigator.
 */
@Composable
private fun NavLens(modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val accent = LocalAccent.current
    // The stops run from a light tint near the top-left centre to a darkened edge, and all are
    // slightly translucent.
    val hi = lerp(accent, Color.White, 0.8f).copy(alpha = 0.95f)
    val mid = lerp(accent, Color.White, 0.15f).copy(alpha = 0.88f)
    val lo = lerp(accent, Color.Black, 0.2f).copy(alpha = 0.92f)
    Pressable(
        modifier = modifier
            .size(metrics.dp(spec.rb))
            .clip(CircleShape)
            .drawBehind {
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to hi, 0.38f to mid, 1f to lo,
                        center = Offset(size.width * 0.32f, size.height * 0.24f),
                        radius = size.width * 1.02f,
                    ),
                )
                // Rim: the full oval minus the same oval shifted down, leaving a thin top crescent.
                val shift = spec.t * 2f / 96f
                val outer = Path().apply { addOval(Rect(0f, 0f, size.width, size.height)) }
                // The crescent is thickest at the top, where it equals shift, and thins to nothing
                // at the sides. For example, spec.t = 96 gives a 2-unit rim.
                val inner = Path().apply { addOval(Rect(0f, shift, size.width, size.height + shift)) }
                drawPath(
                    Path.combine(PathOperation.Difference, outer, inner),
                    Color.White.copy(alpha = 0.7f),
                )
            },
        contentDescription = stringResource(R.string.l_navigation),
        shape = CircleShape,
        contentColor = Color.White,
        onClick = { LauncherActions.openNavigator() },
    ) { pressed ->
        if (pressed) {
            // This overlay is added before the icon box, so the icon draws on top of it and is not
            // dimmed.
            Box(Modifier.matchParentSize().background(Color(0x33000000)))
        }
        Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
            SvgIcon(
                Ico.NAV,
                (spec.rb * 0.52f).roundToInt(),
                Color(0xFF2A1E02),
                Modifier.graphicsLayer {
                    // The shift is applied at draw time, so the icon's layout box stays centred
                    // and only its drawing moves left and down by the same fraction of its size.
                    translationX = -size.width * 0.069583334f
                    translationY = size.height * 0.069583334f
                },
                keepColors = true,
            )
        }
    }
}

/** Back button on the rail: steps back through the embedded view, enabled while back navigation is possible for the current area. */
@Composable
private fun RailBackButton() {
    val spec = LocalMetrics.current.spec
    val enabled = BackNav.enabled(LauncherModel.area)
    val anim = rememberPressAnim(600)
    RoundButton(
        spec.rb,
        stringResource(R.string.l_back),
        { LauncherActions.embeddedBack() },
        enabled = enabled,
        onPress = anim::play,
    ) {
        SvgIcon(
            Ico.BACK,
            (spec.rb * 0.52f).roundToInt(),
            if (enabled) Color.White else Color.White.copy(alpha = 0.4f),
            Modifier.align(Alignment.Center).graphicsLayer {
                // Scaling in the layer leaves the button's layout size unchanged.
                scaleX = anim.scale
                scaleY = anim.scale
            },
        )
    }
}
