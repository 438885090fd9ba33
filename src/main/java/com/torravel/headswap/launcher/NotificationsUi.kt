package com.torravel.headswap.launcher

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity

// Used here, declared elsewhere in this file:
//   private fun NotificationsOverlayBody(statusBandH: Int, spec: LauncherSpec)

private val EASE_OUT = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f)

private val GOLD_LIGHT = Color(0xFFFFF1B8)

/**
 * Notifications overlay: scales the launcher spec down when its `t` exceeds two
 * fifteenths of the height, provides the resulting metrics and draws the overlay body.
 */
@Composable
fun NotificationsOverlay() {
    val base = LocalMetrics.current
    val spec = base.spec
    // Cap t at two fifteenths of the height, scaling the dependent sizes with it.
    val trimmed = minOf(spec.t, Math.round(spec.h * 2f / 15f))
    // For example, h = 1500 caps t at 200; with t = 300 the factor is 2/3, so g = 12 becomes 8.
    val adjusted = if (trimmed < spec.t) {
        val factor = trimmed.toFloat() / spec.t
        // Floored at 1 so no scaled size collapses to zero.
        fun sc(v: Int) = maxOf(1, Math.round(v * factor))
        LauncherSpec(
            w = spec.w, h = spec.h, t = trimmed,
            g = sc(spec.g), m = sc(spec.m),
            f1 = sc(spec.f1), f2 = sc(spec.f2), f3 = sc(spec.f3),
            railSize = spec.railSize, twelveHour = spec.twelveHour,
        )
    } else spec
    val density = LocalDensity.current
    val metrics = remember(adjusted, density) {
        // When nothing was trimmed, the ambient metrics are reused as they are.
        if (adjusted !== spec) LauncherMetrics(adjusted, density) else base
    }
    CompositionLocalProvider(LocalMetrics provides metrics) {
        // The body receives the untrimmed spec; only LocalMetrics carries the scaled values.
        NotificationsOverlayBody(spec.statusBandH, spec)
    }
}
