/*
 * Builds a Compose outline whose top corners curve inward as concave ears of radius earPx and
 * whose bottom corners round with radius bottomPx, traced as one closed path.
 */
package com.torravel.headswap.launcher

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.max
import kotlin.math.min

/**
 * Форма с вогнутыми «ушками» в верхних углах и скруглёнными нижними углами.
 * Строится вручную через [Path.arcTo].
 */
internal class NotchShape(private val earPx: Float, private val bottomPx: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        // Capped at half the height.
        val ear = earPx.coerceAtMost(h / 2f)
        // Limited by half the body width between ears and the height below them, never negative;
        // w=100, h=40, ear=10, bottomPx=50 gives min(50, 40, 30)=30.
        val bottom = max(0f, min(bottomPx, min((w - 2f * ear) / 2f, h - ear)))

        val path = Path().apply {
            moveTo(0f, 0f)               // верхний край
            lineTo(w, 0f)
            // правое ухо
            arcTo(Rect(w - ear, 0f, w + ear, 2f * ear), 270f, -90f, forceMoveTo = false)
            lineTo(w - ear, h - bottom)          // правый бок
            arcTo(Rect(w - ear - 2f * bottom, h - 2f * bottom, w - ear, h), 0f, 90f, forceMoveTo = false)
            lineTo(ear + bottom, h)              // дно
            arcTo(Rect(ear, h - 2f * bottom, ear + 2f * bottom, h), 90f, 90f, forceMoveTo = false)
            lineTo(ear, ear)                     // левый бок
            // левое ухо
            arcTo(Rect(-ear, 0f, ear, 2f * ear), 0f, -90f, forceMoveTo = false)
            close()
        }
        return Outline.Generic(path)
    }
}
