package com.torravel.headswap.launcher

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarConfigMath
import com.torravel.headswap.carapp.CarUi
import kotlin.math.roundToInt

private val DARK = NavLook(
    Color(0xFFF2F5F7), Color(0xFFC8D1F0),
    Color(0xFFA9B4D6), Color(0xEB0E141A),
    Color(0xFFD4AF37), Color(0xFFE8C65A),
    Color(0xE00E141A), Color(0x1FFFFFFF),
    Color(0xFFFFB4A9), Color(0x14FFFFFF),
    Color(0x29D4AF37), Color(0x12FFFFFF),
    Color(0x2ED4AF37), Color(0xFF0E141A),
)

private val LIGHT = NavLook(
    Color(0xFF1E1A10), Color(0xFF5C5340),
    Color(0xFF6E6450), Color(0xF5FBF7EC),
    Color(0xFF9A7A12), Color(0xFF7A5F0C),
    Color(0xF5FBF7EC), Color(0x1F5A4614),
    Color(0xFFB3361F), Color(0x1F5A4614),
    Color(0x38D4AF37), Color(0x145A4614),
    Color(0x40D4AF37), Color(0xFFF6F0E0),
)

@Composable
fun NavHostOverlay() {
    val m = LauncherModel
    val nav = EmbedHost.nav
    val onHome = m.area == Area.Home && (m.tiles.big == CardView.NAVIGATOR || m.tiles.small == CardView.NAVIGATOR)
    // The overlay draws only when the embedded host is a car host in READY state and the navigator
    // is the open area or a home tile.
    if (!((m.area == Area.Navigator || onHome) && nav.carHost && nav.status == EmbedStatus.READY)) return
    // A missing rect for the chosen target means no layout yet, so nothing is drawn.
    val rect = (if (onHome) m.navCardRect else m.areaRect) ?: return

    val ui = remember { mutableStateOf(CarAppHost.ui) }
    val toast = remember { mutableStateOf<CharSequence?>(null) }
    DisposableEffect(Unit) {
        val main = Handler(Looper.getMainLooper())
        // Apply host changes on the main thread.
        CarAppHost.setOnChange {
            main.post {
                ui.value = CarAppHost.ui
                // The toast is only replaced when the text differs, so the same text does not
                // retrigger it.
                CarAppHost.toast?.let { if (it != toast.value) toast.value = it }
            }
        }
        // Re-read after registering so a change made before the listener existed is not missed.
        ui.value = CarAppHost.ui
        onDispose { }
    }

    val density = LocalDensity.current
    val metrics = LocalMetrics.current
    val palette = LocalPalette.current
    // Pick the palette matching the launcher theme, then re-tint it to the current accent.
    val look = (if (palette.light) LIGHT else DARK).withAccent(LocalAccent.current)

    val pkg = CarAppHost.pkg
    val map = if (pkg != null) CarConfigMath.step(LauncherModel.mapScale(pkg)) else 1f
    // Portrait scales by t/96 and landscape by h/720, then by the map step; with h = 1440 and map
    // 1 one unit is 2 px.
    val dp = (if (metrics.spec.portrait) metrics.spec.t / 96f else metrics.spec.h / 720f) * map
    // dims depends on dp, which comes only from spec and map, so those are its keys.
    val dims = remember(metrics.spec, map) { NavDims(dp, metrics.spec.wide) }
    val w = (rect.right - rect.left).roundToInt()
    val h = (rect.bottom - rect.top).roundToInt()
    val c = ui.value

    // On the home card only the navigation tile overlay is shown.
    if (onHome) {
        NavTileOverlay(c, look, dp, metrics.spec.wide, dims, rect)
        return
    }

    // Push the plate's route flag and sizes on every composition.
    val setNav = remember(c, dims) {
        {
            val navActive = c is CarUi.Nav
            CarNavPlate.setRoute(navActive)
            CarNavPlate.setWidth(dims.eta)
            CarNavPlate.setGap(dims.gap)
            // Clear the bottom card's top unless a route shows an ETA or an end.
            if (navActive) {
                if (c.eta == null && c.end == null) {
                    CarNavPlate.setBottomCardTop(null)
                }
            } else {
                CarNavPlate.setBottomCardTop(null)
            }
        }
    }
    SideEffect(setNav)
    // Keys restart the effect only on a state class change, a maneuver or ETA appearing or
    // vanishing, a panel-mode change or a new width.
    LaunchedEffect(c?.javaClass, (c as? CarUi.Nav)?.maneuver != null || (c as? CarUi.Nav)?.eta != null,
        c is CarUi.Nav || c is CarUi.Panel, w) {
        val panelMode = c is CarUi.Nav || c is CarUi.Panel
        // Tell the car host how much room the left cards and the button column take.
        val routeMaskPx = when {
            // With gap 8, card 200 and eta 160 the mask is 216 px.
            c is CarUi.Nav -> if (c.maneuver != null || c.eta != null) dims.gap + maxOf(dims.card, dims.eta) + dims.gap else 0
            c is CarUi.Panel -> dims.gap + dims.panel + dims.gap
            else -> 0
        }
        CarAppHost.setAreas(routeMaskPx, dims.gap + dims.btn + dims.gap, if (panelMode) dims.gap + dims.btn else 0)
        // Keep the voice panel's left offset in step with the left strip.
        AliceVoice.setNavLeftPx(routeMaskPx)
    }

    // Lay the overlay out left-to-right regardless of locale.
    Ltr { NavHostOverlayContent(rect, density, w, h, c, look, dims, metrics, toast) }
}
