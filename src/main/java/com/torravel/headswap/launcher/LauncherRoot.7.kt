package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

private val RAIL_ASCEND_POLAR_DEG = 170.0

@Composable
private fun railSeparator(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    color: Color,
) {
    Box(
        modifier = Modifier.width(metrics.dp(spec.amPmSepW)).height(metrics.dp(spec.sepH)).clip(RoundedCornerShape(metrics.dp(spec.sepH))).background(color),
    )
}

@Composable
private fun railAmPmLabel(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    info: StatusInfo,
    color: Color,
) {
    Box(
        modifier = Modifier.height(metrics.dp(spec.amPmFs)),
        contentAlignment = Alignment.Center,
    ) {
        Txt(
            text = if (info.pm) "PM" else "AM",
            size = spec.amPmFs,
            modifier = Modifier.wrapContentHeight(align = Alignment.CenterVertically, unbounded = true),
            color = color,
            weight = FontWeight.Bold,
            true,
        )
    }
}

@Composable
private fun railClockRow(
    metrics: LauncherMetrics,
    spec: LauncherSpec,
    timeItem: @Composable () -> Unit,
    separatorItem: @Composable () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spec.clockGap)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same time item is drawn on both sides of the separator.
        timeItem()
        separatorItem()
        timeItem()
    }
}

// Glass sheen: a diagonal gradient over the whole area plus a highlight on the trailing edge.
private fun Modifier.glassRail(density: Float): Modifier =
    drawBehind {
        val w = size.width
        val h = size.height
        // Angle is measured clockwise from straight up, since dy = -cos in y-down screen
        // coordinates; at 170° the gradient runs top to bottom, leaning slightly right.
        val rad = Math.toRadians(RAIL_ASCEND_POLAR_DEG)
        val dx = sin(rad).toFloat()
        val dy = -cos(rad).toFloat()
        // Length of the rect projected on the gradient direction, so stops 0 and 1 land on
        // opposite corners. With w=100, h=400: dx≈0.174, dy≈0.985, ext≈17.4+394≈411.
        val ext = (abs(w * dx) + abs(h * dy)).toFloat()
        val cx = w / 2f
        val cy = h / 2f
        val half = ext / 2f
        drawRect(
            brush =
                Brush.linearGradient(
                    0f to Color.White.copy(alpha = 0.18f),
                    0.28f to Color.White.copy(alpha = 0.06f),
                    0.72f to Color.White.copy(alpha = 0.03f),
                    1f to Color.White.copy(alpha = 0.1f),
                    start =
                        Offset(
                            x = cx - dx * half,
                            y = cy - dy * half,
                        ),
                    end =
                        Offset(
                            x = cx + dx * half,
                            y = cy + dy * half,
                        ),
                ),
        )
        // Under RTL the trailing edge is x=0, so the shade and highlight mirror to the left side.
        val isRtl = layoutDirection == LayoutDirection.Rtl
        // Widths are given in dp and multiplied by density to get pixels.
        val shadeW = 8f * density
        val hlW = 1.5f * density
        drawRect(
            brush =
                Brush.horizontalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0f)),
                    startX = if (isRtl) 0f else w,
                    endX = if (isRtl) shadeW else w - shadeW,
                ),
            topLeft = Offset(if (isRtl) 0f else w - shadeW, 0f),
            size = Size(shadeW, h),
        )
        drawRect(
            color = Color.White.copy(alpha = 0.5f),
            topLeft = Offset(if (isRtl) 0f else w - hlW, 0f),
            size = Size(hlW, h),
        )
    }

// Glass sheen: a vertical gradient over the whole area plus a highlight along the top edge.
private fun Modifier.glassBottom(density: Float): Modifier =
    drawBehind {
        val w = size.width
        drawRect(
            brush =
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.18f),
                    0.3f to Color.White.copy(alpha = 0.06f),
                    0.7f to Color.White.copy(alpha = 0.03f),
                    1f to Color.White.copy(alpha = 0.1f),
                ),
        )
        val innerH = 8f * density
        drawRect(
            brush =
                Brush.verticalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0f)),
                    startY = 0f,
                    endY = innerH,
                ),
            size = Size(w, innerH),
        )
        drawRect(
            color = Color.White.copy(alpha = 0.5f),
            topLeft = Offset(0f, 0f),
            size = Size(w, 1.5f * density),
        )
    }
