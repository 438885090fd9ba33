package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.AppLog
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarAreas
import kotlin.math.roundToInt

private val OFFSCREEN = IntOffset(-100000, -100000)

// Ключ записи каталога по имени пакета (null, если пакета нет в каталоге).
private fun keyFor(pkg: String?): String? =
    if (pkg == null) null else LauncherModel.catalog.firstOrNull { it.packageName == pkg }?.key

@Composable
fun EmbedLayers() {
    val areaRect = LauncherModel.areaRect
    val navCardRect = LauncherModel.navCardRect
    val area = LauncherModel.area
    val tiles = LauncherModel.tiles
    val tileAppKey = LauncherModel.tileAppKey
    val appKey = LauncherModel.appKey
    val assistantOpen = LauncherModel.assistantOpen

    val navKey = keyFor(LauncherModel.navigatorPkg)
    val navTarget = when (area) {
        Area.Navigator -> areaRect
        else -> navCardRect
    }
    // Only size changes retrigger the request, so moving a rect without resizing it does not call
    // want again.
    LaunchedEffect(navKey, navTarget?.width, navTarget?.height, areaRect?.width, areaRect?.height) {
        EmbedHost.want(EmbedHost.nav, navKey, navTarget?.width?.roundToInt() ?: 0, navTarget?.height?.roundToInt() ?: 0,
            areaRect?.width?.roundToInt() ?: 0, areaRect?.height?.roundToInt() ?: 0)
    }
    val carNav = EmbedHost.nav.carHost
    // A crop is computed only for the car host when the navigator is shown as a card. In the full
    // Navigator area, or without both rects, it is null.
    val crop = if (!carNav || area == Area.Navigator || navCardRect == null || areaRect == null) null else
        CarAreas.crop(areaRect.width.roundToInt(), areaRect.height.roundToInt(),
            navCardRect.width.roundToInt(), navCardRect.height.roundToInt())
    // CarAppHost.crop is written only while carNav is true. A null crop clears it, but turning
    // carNav off leaves the last value.
    LaunchedEffect(carNav, crop) { if (carNav) CarAppHost.crop = crop }
    val nav = navKey
    SideEffect { EmbedHost.navCrop = crop }
    val tileOnHome = area == Area.Home && tileAppKey != null && listOf(tiles.big, tiles.small).contains(CardView.APP)
    // A home tile showing an app makes its key the current app key, so leaving Home keeps that
    // app.
    LaunchedEffect(tileOnHome, tileAppKey) { if (tileOnHome) LauncherModel.appKey = tileAppKey }
    val app = if (tileOnHome) tileAppKey else appKey
    val appCardRect = when (area) {
        // The card rect is used only when the app is the tile's app. Any other app gets the full
        // area.
        Area.Home -> if (app == null || app != tileAppKey) areaRect else (LauncherModel.appCardRect ?: areaRect)
        else -> areaRect
    }
    LaunchedEffect(app, appCardRect?.width, appCardRect?.height) {
        EmbedHost.want(EmbedHost.app, app, appCardRect?.width?.roundToInt() ?: 0, appCardRect?.height?.roundToInt() ?: 0)
    }
    LaunchedEffect(area) {
        if (area == Area.Navigator) EmbedHost.refresh(EmbedHost.nav) else if (area is Area.App) EmbedHost.refresh(EmbedHost.app)
    }
    val navOnScreen = nav != null && (area == Area.Navigator || (area == Area.Home && listOf(tiles.big, tiles.small).contains(CardView.NAVIGATOR)))
    EmbedLayer(EmbedHost.nav, navTarget, cardOn = navOnScreen, visible = true, canReveal = area != Area.Navigator,
        bgColor = LocalPalette.current.mapBg,
        loadingText = stringResource(R.string.l_nav_starting),
        fade = null, crop, if (carNav && areaRect != null)
            areaRect.width.roundToInt() to areaRect.height.roundToInt() else null)

    if (app != null) {
        if (tileOnHome) {
            val tileLabel = remember(LauncherModel.tileApp) { LauncherModel.packageLabel(LauncherModel.tileApp) }
            EmbedLayer(EmbedHost.app, appCardRect, cardOn = true, visible = true, canReveal = true,
                bgColor = LocalPalette.current.mapBg,
                loadingText = stringResource(R.string.l_starting, tileLabel),
                fade = null)
        } else {
            EmbedLayer(EmbedHost.app, areaRect, cardOn = area is Area.App, visible = true, canReveal = false,
                bgColor = LocalPalette.current.bgSolid,
                loadingText = stringResource(R.string.l_starting, LauncherModel.starting ?: ""),
                fade = null)
        }
    }

    // Ассистент — всплывающая панель.
    val aliceKey = remember(assistantOpen) { if (assistantOpen && !LauncherActions.gemini()) LauncherActions.aliceKey() else null }
    val aliceRtl = localeRtl()
    val aliceRect = areaRect?.let { r ->
        val pw = (r.height * 0.8f).roundToInt()
        if (aliceRtl) Rect(r.right - pw, r.top, r.right, r.bottom) else Rect(r.left, r.top, r.left + pw, r.bottom)
    }
    LaunchedEffect(aliceKey, aliceRect?.width, aliceRect?.height) {
        if (aliceKey != null && aliceRect != null) {
            AppLog.i("ASSIST панель ${aliceRect.width.roundToInt()}x${aliceRect.height.roundToInt()}, окно $aliceKey", false)
            EmbedHost.want(EmbedHost.alice, aliceKey, aliceRect.width.roundToInt(), aliceRect.height.roundToInt())
        } else {
            // Requesting null with zero size releases the alice window whenever the panel is
            // closed or the area is unknown.
            EmbedHost.want(EmbedHost.alice, null, 0, 0)
        }
    }
    val assistantHidden = LauncherModel.assistantHidden
    // Затемнение рядом с панелью ассистента; тап по нему закрывает ассистента.
    if (assistantOpen && !assistantHidden && aliceRect != null) {
        // The scrim covers only the part of the area outside the panel, so taps on the panel
        // itself still reach it.
        val scrim = if (aliceRtl) {
            Modifier.fillMaxHeight().width(with(LocalDensity.current) { aliceRect.left.roundToInt().toDp() })
        } else {
            Modifier.fillMaxSize().padding(start = with(LocalDensity.current) { aliceRect.right.roundToInt().toDp() })
        }
        Pressable(scrim.background(Color(0xAA000000)), onClick = {
            LauncherActions.closeAssistant("тап по затемнению")
        }) {}
    }
    // Однажды открытый ассистент остаётся в композиции; скрытый — закрывается обложкой.
    var alicePrimed by remember { mutableStateOf(false) }
    // This is set during composition and never reset. After the first open, the alice layer stays
    // composed and is hidden with a cover instead of being removed.
    if (assistantOpen) alicePrimed = true
    if (alicePrimed) {
        EmbedLayer(EmbedHost.alice, aliceRect, cardOn = assistantOpen && !assistantHidden, visible = true,
            canReveal = false, bgColor = LocalPalette.current.bgSolid,
            loadingText = stringResource(R.string.l_alice_starting), fade = null,
            cover = assistantOpen && assistantHidden)
    }

}
