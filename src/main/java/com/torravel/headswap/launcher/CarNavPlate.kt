package com.torravel.headswap.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.math.roundToInt

/**
 * Shared geometry for the nav plate.
 * [route] tells whether a route is running. [width]/[gap] describe the plate's
 * layout and default to 0. [bottomCardTop] is the bottom card's top edge in px,
 * relative to the top of [LauncherModel.areaRect], written by [measure]; null
 * until it measures once.
 */
object CarNavPlate {
    var route by mutableStateOf(false)
    var width by mutableStateOf(0)
    var gap by mutableStateOf(0)
    var bottomCardTop by mutableStateOf<Int?>(null)
    val measure: Modifier = Modifier.onGloballyPositioned {
        // Root-relative top minus the area's top, or minus 0 before areaRect exists. For example,
        // root top 700.4 and area top 100 give 600.
        bottomCardTop = (it.boundsInRoot().top - (LauncherModel.areaRect?.top ?: 0f)).roundToInt()
    }
}
