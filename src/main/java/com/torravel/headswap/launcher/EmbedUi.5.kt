package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.R
import kotlin.math.roundToInt

@Composable
fun HomeTileButtons() {
    val model = LauncherModel
    if (model.area != Area.Home) return
    val metrics = localMetrics.current
    val spec = metrics.spec
    val bigTileRect = model.bigTileRect
    val smallTileRect = model.smallTileRect
    val twoLayout = model.layout.two
    if (twoLayout && bigTileRect != null && smallTileRect != null) {
        // Swap button is centred in the gap between the two tiles, level with the big tile's centre.
        val swapButtonSize = (spec.t * 0.8f).roundToInt()
        // Takes the midpoint of the gap, whichever tile is on the left. For example, a left tile
        // ending at 400 and a right tile starting at 440 give 420.
        val swapCenterX = (
            if (bigTileRect.left < smallTileRect.left) (bigTileRect.right + smallTileRect.left) / 2f
            else (smallTileRect.right + bigTileRect.left) / 2f
        ).roundToInt()
        val swapCenterY = bigTileRect.center.y.roundToInt()

        // The offset sets the top-left corner, so half the button size is subtracted on each axis
        // to centre it on the computed point.
        Pressable(
            modifier = Modifier
                .absoluteOffset { IntOffset(swapCenterX - swapButtonSize / 2, swapCenterY - swapButtonSize / 2) }
                .size(metrics.dp(swapButtonSize))
                .clip(CircleShape)
                .background(GlassBg)
                .border(metrics.dp(1), GlassBorder, CircleShape),
            contentDescription = stringResource(R.string.l_swap_tiles),
            shape = CircleShape,
            onClick = { LauncherActions.swapTiles() }
        ) {
            Icon(
                Icon.SwapHoriz,
                null,
                tint = Pal.WHITE,
                modifier = Modifier.size(localMetrics.current.dp(swapButtonSize / 2))
            )
        }
    }

    val tiles = model.tiles
    val appCardRect = model.appCardRect
    // Shown only when the app card rect and tile app key are present and one of the two tiles is
    // showing the APP card.
    if (appCardRect != null && model.tileAppKey != null && listOf(tiles.big, tiles.small).contains(CardView.APP)) {
        Pressable(
            modifier = Modifier
                .absoluteOffset {
                    // Bottom-left corner of the app card, inset by g8. Subtracting pcB keeps the
                    // button's bottom edge g8 above the card's bottom.
                    val expandButtonX = appCardRect.left.roundToInt() + spec.g8
                    val expandButtonY = appCardRect.bottom.roundToInt() - spec.pcB - spec.g8
                    IntOffset(expandButtonX, expandButtonY)
                }
                .size(metrics.dp(spec.pcB))
                .clip(CircleShape)
                .background(GlassBg)
                .border(metrics.dp(1), GlassBorder, CircleShape),
            contentDescription = stringResource(R.string.l_expand),
            shape = CircleShape,
            onClick = { LauncherActions.openTileApp() }
        ) {
            Icon(
                Icon.OpenInFull,
                null,
                tint = Pal.WHITE,
                modifier = Modifier.size(localMetrics.current.dp(spec.pcIc))
            )
        }
    }

    // When the card-view button is not in the rail, it sits in the big tile's top-right corner,
    // inset by g8 on both sides.
    if (!spec.cardViewInRail && bigTileRect != null) {
        Box(Modifier.absoluteOffset {
            IntOffset(
                bigTileRect.right.roundToInt() - spec.pcB - spec.g8,
                bigTileRect.top.roundToInt() + spec.g8
            )
        }) {
            CardViewButton(spec.pcB, spec.pcIc, GlassBg, Pal.WHITE.copy(alpha = 0.75f),
                Modifier.border(metrics.dp(1), GlassBorder, CircleShape))
        }
    }
}
