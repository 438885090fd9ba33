package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Weights of the notification rows. */
val SW600 = FontWeight.W600
val SW400 = FontWeight.W400

/** [Txt] with the metrics, size, weight and colour in that order. */
@Composable
fun Txt(text: String, m: LauncherMetrics, sizePx: Int, weight: FontWeight, color: Color, maxLines: Int = 1) {
    CompositionLocalProvider(LocalMetrics provides m) { Txt(text, sizePx, color = color, weight = weight, maxLines = maxLines) }
}

/** A pill-shaped text button; the primary one is filled with the accent. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, primary: Boolean = false) {
    val m = LocalMetrics.current
    val sp = m.spec
    val shape = RoundedCornerShape(50)
    val bg = if (primary) LocalAccent.current else Pal.SURFACE_HI
    Pressable(Modifier.clip(shape).background(bg), contentDescription = text, shape = shape, onClick = onClick) { pressed ->
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        Box(Modifier.padding(horizontal = m.dp(sp.g), vertical = m.dp(sp.g8)), contentAlignment = Alignment.Center) {
            Txt(text, sp.f2, color = if (primary) Pal.onAccent(LocalAccent.current) else Pal.TEXT, weight = FontWeight.Medium)
        }
    }
}

/** The few vector icons the tile buttons draw, stroked in a 24-unit box. */
object Icon {
    val SwapHoriz: ImageVector = icon("SwapHoriz", "M4 8h15M15 4l4 4-4 4M20 16H5M9 12l-4 4 4 4")
    val OpenInFull: ImageVector = icon("OpenInFull", "M14 4h6v6M20 4l-7 7M10 20H4v-6M4 20l7-7")

    private fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            PathParser().parsePathString(path).toNodes(), stroke = SolidColor(Color.White), strokeLineWidth = 2.2f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        ).build()
}
