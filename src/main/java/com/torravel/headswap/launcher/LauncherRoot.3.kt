package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.torravel.headswap.R

@Composable
internal fun launcherRootContent(
    model: LauncherModel,
    d: Density,
    layoutDir: LayoutDirection,
    connected: Boolean,
    boxScope: BoxWithConstraintsScope,
) {
    val maxW = boxScope.constraints.maxWidth
    val maxH = boxScope.constraints.maxHeight
    val sizeM = model.railSize
    val clock12 = model.clock12h
    // The spec is rebuilt only when the box size, rail size or clock format changes; other model
    // changes reuse it.
    val spec = remember(maxW, maxH, sizeM, clock12) { LauncherSpecs.forSize(maxW, maxH, sizeM, clock12) }
    // Sizing metrics derived from the spec.
    val m = remember(spec, d) { LauncherMetrics(spec, d) }
    // SideEffect runs after each committed composition, so the model receives the spec actually in
    // use.
    SideEffect { launcherRootSideEffect(model, spec) }
    val p = model.palette
    val accent = p.accent
    val wallpaperBmp = rememberWallpaper(model.railStyle == RailStyle.GLASS, model.wallpaper, model.wallpaperVer, maxW, maxH, model.context)
    CompositionLocalProvider(
        LocalMetrics provides m,
        LocalAccent provides accent,
        LocalPalette provides p,
        LocalLocaleDirection provides layoutDir,
    ) {
        Box(
            modifier = Modifier.fillMaxSize().launcherBackground(p),
            contentAlignment = Alignment.TopStart,
        ) {
            // Foreign paths skip the global wallpaper layer.
            if (wallpaperBmp != null && model.foreign == null) {
                // The shorter box side is passed, e.g. 1080 for a 1080×1920 box.
                WallpaperLayer(wallpaperBmp, model.wallpaperBlur, model.wallpaperDim, minOf(maxW, maxH))
            }
            when {
                // Until connected, only the connecting label is composed; no area, rail or
                // overlays.
                !connected -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Txt(stringResource(R.string.l_connecting), size = spec.f1, color = Pal.SEC)
                }
                model.foreign != null -> ForeignRoot()
                else -> {
                    // Fullscreen counts only while an app area is shown; it hides the rail in both
                    // orientations.
                    val full = model.area is Area.App && EmbedHost.app.fullscreen
                    // Portrait: area above, rail across the bottom.
                    if (spec.portrait) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Both orientations write areaRect from the area box, so it follows
                            // whichever layout is active.
                            Box(
                                Modifier.weight(1f).fillMaxWidth()
                                    .onGloballyPositioned { model.areaRect = it.boundsInRoot() },
                                contentAlignment = Alignment.TopStart,
                            ) { AreaContent() }
                            // The portrait rail ignores railHidden; only fullscreen removes it.
                            if (!full) BottomRail(model.railStyle == RailStyle.GLASS)
                        }
                    } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        val glass = model.railStyle == RailStyle.GLASS
                        val showRail = !full && !model.railHidden
                        if (showRail) Rail(glass)
                        Box(
                            Modifier.weight(1f).fillMaxHeight()
                                // A glass rail without a wallpaper gets a solid backdrop under the area.
                                .then(if (glass && showRail && wallpaperBmp == null) Modifier.background(p.bgSolid) else Modifier)
                                .onGloballyPositioned { model.areaRect = it.boundsInRoot() },
                            contentAlignment = Alignment.TopStart,
                        ) { AreaContent() }
                    }
                    // Overlays are laid out LTR even under an RTL UI.
                    Ltr {
                        // Children draw in order, so later overlays sit above earlier ones.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            EmbedLayers()
                            HomeTileButtons()
                            NavHostOverlay()
                            NavPlayerPlateOverlay()
                            Garland(spec)
                            NotificationsOverlay()
                            AliceVoicePill()
                            // The call pill shows while callState is 1, but not on the home area
                            // unless the spec is a strip or the layout is two.
                            if (PhoneController.callState == 1 &&
                                (model.area != Area.Home || spec.strip || model.layout.two)) {
                                val pillR = m.dp(spec.radius)
                                // The bottom padding lifts the pill above the bottom rail, and
                                // this padding is applied even when fullscreen hides the rail.
                                // LocaleDir restores the locale direction inside the pill.
                                if (spec.portrait) Box(
                                    Modifier.fillMaxSize().padding(start = m.dp(spec.g), end = m.dp(spec.g), bottom = m.dp(spec.bottomRailH + spec.padBottom)),
                                    contentAlignment = Alignment.BottomCenter,
                                ) { LocaleDir { CallNowPill(m, pillR) } }
                                else Box(Modifier.fillMaxSize().padding(end = m.dp(spec.m)), contentAlignment = Alignment.BottomEnd) { LocaleDir { CallNowPill(m, pillR) } }
                            }
                        }
                    }
                    // RemoveConfirm comes after the overlays, so it draws above them and keeps the
                    // locale direction.
                    RemoveConfirm()
                }
            }
        }
    }
}
