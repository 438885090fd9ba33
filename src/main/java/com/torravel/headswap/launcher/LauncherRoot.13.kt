package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Draws the status row and publishes layout to LauncherModel: statusBottom is the row's window
 * bottom plus sp.g (row at y 24, height 40, g 8 gives 72), and statusBusyX lists the ranges its
 * children occupy.
 */
@Composable fun StatusBar(title: String? = null, showNet: Boolean = true) {
    val m = LocalMetrics.current
    val sp = m.spec
    val st = LauncherModel.status
    val model = LauncherModel
    val barTint = LocalPalette.current.bar
    val hideSB = model.hideStatusBar
    // With the bar hidden, nothing is drawn or reported except an optional title row, and the
    // early return skips the busy-range tracking below.
    if (hideSB) {
        DisposableEffect(Unit) {
            model.statusBottom = null
            model.statusSlot = true
            onDispose { model.statusBottom = null }
        }
        if (title != null) Row(
            Modifier.fillMaxWidth().height(m.dp(sp.statusH)), verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(title, sp.statusFs, Modifier.weight(1f), Pal.TEXT, FontWeight.SemiBold)
        }
        return
    }
    // Clears statusBottom on leaving composition so no stale value stays in the model.
    DisposableEffect(Unit) {
        onDispose { model.statusBottom = null }
    }
    val homeGlass = homeGlassStyle
    // reports the horizontal window range a child occupies
    fun Modifier.busy(report: (ClosedFloatingPointRange<Float>) -> Unit): Modifier = onGloballyPositioned { c ->
        val left = c.positionInWindow().x
        // Window pixels, e.g. left 40 and width 100 give 40..140.
        report(left..left + c.size.width)
    }
    // the time, title and icons each report their horizontal range; together
    // they make up model.statusBusyX
    var timeX by remember { mutableStateOf<ClosedFloatingPointRange<Float>?>(null) }  // clock
    var iconsX by remember { mutableStateOf<ClosedFloatingPointRange<Float>?>(null) } // status icons (right)
    var titleX by remember { mutableStateOf<ClosedFloatingPointRange<Float>?>(null) } // title (left)
    // Reruns whenever any range changes; listOfNotNull drops children not yet laid out, so the
    // list may be empty. List order is fixed, not by screen position.
    LaunchedEffect(timeX, iconsX, titleX) {
        model.statusBusyX = listOfNotNull(
            timeX,
            titleX,
            iconsX)
    }
    // the bar is painted behind the row, stretched over the side padding and
    // up by g8; the frosted home style paints no bar.
    Row(
        Modifier.fillMaxWidth().height(m.dp(sp.statusH))
            .onGloballyPositioned { c -> model.statusBottom = c.positionInWindow().y + c.size.height + sp.g }
            .drawBehind {
                // In RTL the end padding sits on the left, so the two extensions swap sides.
                val rtl = layoutDirection == LayoutDirection.Rtl
                val padLeft = if (rtl) sp.padEnd else sp.g
                val padRight = if (rtl) sp.g else sp.padEnd
                if (!homeGlass) {
                    // LTR with width 300, g 8 and padEnd 16 gives a rect from x -8, 324 wide,
                    // starting g8 above the row.
                    drawRect(barTint,
                        topLeft = Offset(-padLeft.toFloat(), -sp.g8.toFloat()),
                        size = Size(size.width + padLeft + padRight,
                            sp.statusBandH.toFloat()))
                }
            }
            .offset(y = -m.dp(sp.g8 / 4))
            // frosted: the row itself is drawn translucent.
            .then(if (homeGlass) Modifier
                    .graphicsLayer { alpha = 0.7f } else Modifier),
        horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g), Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without the clock no Spacer is added; Alignment.End in the arrangement still keeps the
        // icons on the right.
        if (sp.clockInStatus) {
            if (sp.twelveHour) Ltr {
                Txt(st.time, sp.statusFs,
                    Modifier.busy { timeX = it }.padding(end = m.dp(sp.g)),
                    Pal.TEXT, FontWeight.SemiBold, clockMono = true)
            } else {
                Txt(st.time, sp.statusFs,
                    Modifier.busy { timeX = it },
                    Pal.TEXT, FontWeight.SemiBold, clockMono = true)
            }
            // no title → push the status icons to the right edge.
            if (title == null) Spacer(Modifier.weight(1f))
        }
        if (title != null) {
            // Weight 1f lets the title take all free width, pushing the icons to the end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                Txt(title, sp.statusFs,
                    Modifier.busy { titleX = it },
                    Pal.TEXT, FontWeight.SemiBold)
            }
        }
        Ltr { StatusIcons(st, showNet, model, Modifier.busy { iconsX = it }) }
    }
}

@Preview(name = "Phone·Home·Tactile · status (no top padding)", showBackground = true, backgroundColor = 0xFFF5F5F5)
@Composable private fun PreviewPhoneTactileHome() { LauncherModel.spec = PHONE.copy(corners = Corners.Tactile, flatCards = false); LauncherModel.screenH = 5500
    Box(Modifier.width(PHONE.screenW).height(PHONE.screenH.dp).background(LocalPalette.current.bg)) {
        StatusBar(showNet = false)
        // The top padding places HomeMain below the status row it overlaps.
        Box(Modifier.fillMaxSize().padding(top = PHONE.statusH.dp + PHONE.g12.dp + PHONE.g3.dp)) { HomeMain() } } }

@Preview(name = "Phone·Analog·Tactile · status (no top padding)", showBackground = true, backgroundColor = 0xFFF5F5F5)
@Composable private fun PreviewPhoneTactileAnalog() { LauncherModel.spec = PHONE.copy(corners = Corners.Tactile, clockWidget = true, flatCards = false); LauncherModel.screenH = 5500
    Box(Modifier.width(PHONE.screenW).height(PHONE.screenH.dp).background(LocalPalette.current.bg)) {
        StatusBar(showNet = false)
        Box(Modifier.fillMaxSize().padding(top = PHONE.statusH.dp + PHONE.g12.dp + PHONE.g3.dp)) { HomeMain() } } }

@Preview(name = "Phone·Home·Tactile-3 · status (no top padding)", showBackground = true, backgroundColor = 0xFFF5F5F5)
@Composable private fun PreviewPhoneTactile3Home() { LauncherModel.spec = PHONE.copy(corners = Corners.Tactile3, flatCards = false); LauncherModel.screenH = 5500
    Box(Modifier.width(PHONE.screenW).height(PHONE.screenH.dp).background(LocalPalette.current.bg)) {
        StatusBar(showNet = false)
        Box(Modifier.fillMaxSize().padding(top = PHONE.statusH.dp + PHONE.g12.dp + PHONE.g3.dp)) { HomeMain() } } }
