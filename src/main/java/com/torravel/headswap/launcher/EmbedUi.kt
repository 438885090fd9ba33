/*
 * Places the embedded navigator, app and assistant windows as TextureView layers over the
 * launcher's Compose UI, and draws the home tiles, their floating buttons and the clock card.
 * EmbedLayers reads LauncherModel on every composition, works out a target rect for each EmbedHost
 * slot, asks EmbedHost for window sizes through LaunchedEffects, and composes one EmbedLayer per
 * slot. The tile cards feed that loop: NavCard and AppTileCard publish their root bounds into
 * LauncherModel.navCardRect and appCardRect, which EmbedLayers and HomeTileButtons read to place
 * layers and buttons. A layer stays absent until its target rect has been non-null at least once.
 */
package com.torravel.headswap.launcher

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import com.torravel.headswap.AppLog
import com.torravel.headswap.R
import com.torravel.headswap.carapp.Box as CarBox
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarAreas
import java.time.LocalDateTime
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Ключ записи каталога по имени пакета (null, если пакета нет в каталоге).
private fun keyFor(pkg: String?): String? =
    if (pkg == null) null else LauncherModel.catalog.firstOrNull { it.packageName == pkg }?.key

@Composable
fun EmbedLayers() {
    // All inputs are read from LauncherModel during composition, so a change to any of them
    // recomposes this function and re-derives every target below.
    val areaRect = LauncherModel.areaRect
    val navCardRect = LauncherModel.navCardRect
    val area = LauncherModel.area
    val tiles = LauncherModel.tiles
    val tileAppKey = LauncherModel.tileAppKey
    val appKey = LauncherModel.appKey
    val assistantOpen = LauncherModel.assistantOpen

    // Catalog key of the chosen navigator, or null when none is chosen or its package is not in
    // the catalog; a null key keeps the nav layer from being live (see navOnScreen).
    val navKey = keyFor(LauncherModel.navigatorPkg)
    // The navigator fills the whole area on its own screen and sits in the home card otherwise;
    // navCardRect stays null until NavCard has been laid out.
    val navTarget = when (area) {
        Area.Navigator -> areaRect
        else -> navCardRect
    }
    // Keyed on sizes rather than the Rect objects, so moving a rect without resizing it does not
    // request the window again. Missing rects are passed as 0 by 0, and the area size is sent
    // along with the target size.
    LaunchedEffect(navKey, navTarget?.width, navTarget?.height, areaRect?.width, areaRect?.height) {
        EmbedHost.want(EmbedHost.nav, navKey, navTarget?.width?.roundToInt() ?: 0, navTarget?.height?.roundToInt() ?: 0,
            areaRect?.width?.roundToInt() ?: 0, areaRect?.height?.roundToInt() ?: 0)
    }
    val carNav = EmbedHost.nav.carHost
    // A crop exists only for a car-hosted navigator shown in the home card, and CarAreas.crop gets
    // the area size and the card size in pixels. In the Navigator area, or with either rect
    // missing, crop is null and no transform is applied.
    val crop = if (!carNav || area == Area.Navigator || navCardRect == null || areaRect == null) null else
        CarAreas.crop(areaRect.width.roundToInt(), areaRect.height.roundToInt(),
            navCardRect.width.roundToInt(), navCardRect.height.roundToInt())
    // CarAppHost.crop is written only while the navigator is car-hosted; this effect does not
    // write it when carNav is false. EmbedHost.navCrop below is rewritten after every composition,
    // including with null.
    LaunchedEffect(carNav, crop) { if (carNav) CarAppHost.crop = crop }
    SideEffect { EmbedHost.navCrop = crop }
    // The app tile counts only on Home, with a tile app set and APP in either tile slot. While it
    // does, the effect below makes the tile app the current appKey, and app follows the tile app
    // in this same composition without waiting for that write.
    val tileOnHome = area == Area.Home && tileAppKey != null && listOf(tiles.big, tiles.small).contains(CardView.APP)
    LaunchedEffect(tileOnHome, tileAppKey) { if (tileOnHome) LauncherModel.appKey = tileAppKey }
    val app = if (tileOnHome) tileAppKey else appKey
    val appCardRect = when (area) {
        // On Home the app layer uses the tile card only when the card shows the tile app, and it
        // falls back to the whole area until AppTileCard has reported its bounds. Every other area
        // gives the app the whole area.
        Area.Home -> if (app == null || app != tileAppKey) areaRect else (LauncherModel.appCardRect ?: areaRect)
        else -> areaRect
    }
    LaunchedEffect(app, appCardRect?.width, appCardRect?.height) {
        EmbedHost.want(EmbedHost.app, app, appCardRect?.width?.roundToInt() ?: 0, appCardRect?.height?.roundToInt() ?: 0)
    }
    // Entering the Navigator area or an App area refreshes the matching slot, and other areas
    // refresh nothing. Because the effect is keyed on area, it runs once per change of area and
    // not on each recomposition.
    LaunchedEffect(area) {
        if (area == Area.Navigator) EmbedHost.refresh(EmbedHost.nav) else if (area is Area.App) EmbedHost.refresh(EmbedHost.app)
    }
    // The nav layer is live on the Navigator screen, or on Home when a tile shows the navigator.
    // Otherwise EmbedLayer moves it off screen but keeps it composed.
    val navOnScreen = navKey != null && (area == Area.Navigator || (area == Area.Home && listOf(tiles.big, tiles.small).contains(CardView.NAVIGATOR)))
    // buffer is the whole area size in pixels, the projection the crop is cut from. It is set only
    // for a car-hosted navigator with a known area.
    EmbedLayer(EmbedHost.nav, navTarget, shown = navOnScreen, interactive = true, rounded = area != Area.Navigator,
        background = LocalPalette.current.mapBg,
        starting = stringResource(R.string.l_nav_starting),
        onCardTap = null, crop = crop, buffer = if (carNav && areaRect != null)
            areaRect.width.roundToInt() to areaRect.height.roundToInt() else null)

    if (app != null) {
        // Two mutually exclusive layers share EmbedHost.app: a rounded, card-sized one on Home and
        // a full-area one. Switching branches removes the other one from composition, so
        // EmbedLayer's remembered rect starts again from the new target.
        if (tileOnHome) {
            // The label is recomputed only when tileApp changes, not on every recomposition.
            val tileLabel = remember(LauncherModel.tileApp) { LauncherModel.packageLabel(LauncherModel.tileApp) }
            EmbedLayer(EmbedHost.app, appCardRect, shown = true, interactive = true, rounded = true,
                background = LocalPalette.current.mapBg,
                starting = stringResource(R.string.l_starting, tileLabel),
                onCardTap = null)
        } else {
            // When the tile app is not in use, the app layer is live only in an App area.
            // Elsewhere it stays composed off screen.
            EmbedLayer(EmbedHost.app, areaRect, shown = area is Area.App, interactive = true, rounded = false,
                background = LocalPalette.current.bgSolid,
                starting = stringResource(R.string.l_starting, LauncherModel.starting ?: ""),
                onCardTap = null)
        }
    }

    // Ассистент — всплывающая панель.
    val aliceKey = remember(assistantOpen) { if (assistantOpen && !LauncherActions.gemini()) LauncherActions.aliceKey() else null }
    val aliceRtl = localeRtl()
    // The panel spans the full area height and is 0.8 of that height wide. It is docked to the
    // right edge for RTL and to the left edge otherwise; for example, an LTR area at left 100 and
    // 600 px tall gives a panel at x 100..580.
    val aliceRect = areaRect?.let { r ->
        val pw = (r.height * 0.8f).roundToInt()
        if (aliceRtl) Rect(r.right - pw, r.top, r.right, r.bottom) else Rect(r.left, r.top, r.left + pw, r.bottom)
    }
    // With no assistant key (assistant closed, or LauncherActions.gemini() true) or no area, the
    // slot is asked for null at 0 by 0. The effect is keyed on panel size, not position.
    LaunchedEffect(aliceKey, aliceRect?.width, aliceRect?.height) {
        if (aliceKey != null && aliceRect != null) {
            AppLog.i("ASSIST панель ${aliceRect.width.roundToInt()}x${aliceRect.height.roundToInt()}, окно $aliceKey", false)
            EmbedHost.want(EmbedHost.alice, aliceKey, aliceRect.width.roundToInt(), aliceRect.height.roundToInt())
        } else {
            EmbedHost.want(EmbedHost.alice, null, 0, 0)
        }
    }
    val assistantHidden = LauncherModel.assistantHidden
    // Затемнение рядом с панелью ассистента; тап по нему закрывает ассистента.
    if (assistantOpen && !assistantHidden && aliceRect != null) {
        // The scrim covers the area beside the panel. In RTL it is a strip from the left edge to
        // the panel's left; in LTR it is everything to the right of the panel, via start padding.
        // Pixel edges are converted to dp, and the 0xAA alpha darkens to about two thirds.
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
    // alicePrimed is set during composition and never cleared, so after the first open the
    // assistant layer stays composed for the life of this composable. Closing the assistant only
    // turns shown off.
    if (assistantOpen) alicePrimed = true
    if (alicePrimed) {
        // When the assistant is open but hidden, hidden=true parks the view at hairline size at
        // offset zero instead of off screen; when it is closed, the view goes off screen. A null
        // aliceRect keeps the last remembered rect.
        EmbedLayer(EmbedHost.alice, aliceRect, shown = assistantOpen && !assistantHidden, interactive = true,
            rounded = false, background = LocalPalette.current.bgSolid,
            starting = stringResource(R.string.l_alice_starting), onCardTap = null,
            hidden = assistantOpen && assistantHidden)
    }

}

/**
 * Far outside any display, so a layer that is not live keeps its view and texture but cannot be
 * seen or touched.
 */
private val OFFSCREEN = IntOffset(-100000, -100000)

/** Touches reach the window only while its layer is live and meant to take them. */
private fun setInteractive(slot: EmbedSlot, live: Boolean, interactive: Boolean) {
    // The touch listener made in EmbedLayer reads this flag on every event. When it is false, the
    // listener returns false and does not consume the event.
    slot.interactive = live && interactive
}

/**
 * Binds the view to its layer: it takes touches only while live and not hidden, and with a [crop]
 * of the [buffer] (the whole projection, w to h) it shows just that part, stretched over the view.
 */
private fun touchBinding(live: Boolean, hidden: Boolean, buffer: Pair<Int, Int>?, crop: CarBox?, tv: TextureView) {
    // The view is enabled only while live and not hidden. Any layout listener from an earlier call
    // is found through the tag and removed first, so repeated updates never stack listeners; a
    // listener added here calls this function again, which removes it the same way.
    tv.isEnabled = live && !hidden
    (tv.tag as? View.OnLayoutChangeListener)?.let { tv.removeOnLayoutChangeListener(it); tv.tag = null }
    val vw = tv.width.toFloat()
    val vh = tv.height.toFloat()
    // With a crop to apply but a zero-sized view, the listener waits for a layout with a positive
    // size. Until then, execution falls through and resets the transform.
    if (crop != null && buffer != null && (vw <= 0f || vh <= 0f)) {
        // Not laid out yet: apply the crop once the view has a size.
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                if (v.width <= 0 || v.height <= 0) return
                touchBinding(live, hidden, buffer, crop, tv)
            }
        }
        tv.tag = listener
        tv.addOnLayoutChangeListener(listener)
    }
    // No crop, no buffer, an unsized view or an empty crop means no transform: setTransform(null)
    // restores the plain stretch of the whole buffer over the view.
    if (crop == null || buffer == null || vw <= 0f || vh <= 0f || crop.width <= 0 || crop.height <= 0) {
        tv.setTransform(null)
        return
    }
    // The view already stretches the whole buffer over itself; this scales the crop up to the view.
    tv.setTransform(Matrix().apply {
        // The scale is buffer over crop, and the shift is the crop origin in view units. Example:
        // buffer 1000x600, crop at 200,100 sized 500x300, view 500x300 gives scale 2 by 2 and
        // translate -200,-100. Buffer x 200 is stretched to view x 100, scaled to 200 and shifted
        // to 0, while buffer x 700 lands at 500, the right edge.
        setScale(buffer.first.toFloat() / crop.width, buffer.second.toFloat() / crop.height)
        postTranslate(-crop.left * vw / crop.width, -crop.top * vh / crop.height)
    })
}

/**
 * Draws one EmbedHost slot as a TextureView placed at a pixel rect in root coordinates, with a
 * status overlay until the slot is READY. When not shown, the layer stays in composition: it moves
 * to OFFSCREEN, or shrinks to one pixel at the origin when hidden, so the view and its surface
 * texture persist. It draws nothing until a target rect has been given once.
 */
@Composable
fun EmbedLayer(
    slot: EmbedSlot,
    target: Rect?,
    shown: Boolean,
    interactive: Boolean,
    rounded: Boolean,
    background: Color,
    starting: String,
    onCardTap: (() -> Unit)?,
    crop: CarBox? = null,
    buffer: Pair<Int, Int>? = null,
    /** While not shown, keeps the view composed at hairline size instead of moving it off screen. */
    hidden: Boolean = false,
) {
    // The last known rect is kept so a temporarily missing target does not drop the layer.
    val rect = remember(slot) { mutableStateOf<Rect?>(null) }
    // A null target leaves the remembered rect untouched. remember(slot) gives each slot its own
    // rect.
    target?.let { setEmbedLayerRect(rect, it) }
    val r = rect.value ?: return

    val m = LocalMetrics.current
    val density = LocalDensity.current

    val live = shown

    // Runs after every successful composition, so slot.interactive always matches the latest live
    // and interactive values.
    SideEffect { setInteractive(slot, live, interactive) }

    val status = slot.status
    // When the app slot is READY while live, its launch lock is finished and the starting label
    // cleared. LaunchedEffect(Unit) runs each time this branch enters composition, so every new
    // change to READY or to live repeats it.
    if (live && status == EmbedStatus.READY) {
        val isApps = (slot === EmbedHost.app)
        if (isApps) {
            LaunchedEffect(Unit) {
                LauncherModel.launchLock.finish()
                LauncherModel.starting = null
            }
        }
    }

    val shape = RoundedCornerShape(if (rounded) m.dp(m.spec.radius) else m.dp(0))

    // Rect sizes are in pixels and are rounded and converted to dp for the size modifier. The
    // offset below stays in pixels.
    val w = density.run { r.width.roundToInt().toDp() }
    val h = density.run { r.height.roundToInt().toDp() }
    val hair = density.run { 1.toDp() }

    // Live layers sit at the rect's top-left, hidden ones at the origin (at hairline size below),
    // and every other layer at OFFSCREEN.
    val offset = remember(live, r, hidden) {
        if (live) IntOffset(r.left.roundToInt(), r.top.roundToInt())
        else if (hidden) IntOffset.Zero
        else OFFSCREEN
    }

    Box(
        Modifier
            .absoluteOffset { offset }
            .size(width = if (hidden && !live) hair else w,
                  height = if (hidden && !live) hair else h)
            .clip(shape)
            .homeGlassEdge(
                shape = shape,
                stroke = m.spec.t / 96f,
                enabled = rounded && live && homeGlassStyle,
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // A new texture generation recreates the view.
        key(slot.textureGen) {
            // The factory runs once per TextureView, so once per texture generation. It attaches a
            // texture from EmbedHost.adoptable when there is one, ignores any exception from
            // setSurfaceTexture, and installs EmbedSurfaceListener for the slot.
            val factory = remember(slot) {
                { ctx: Context ->
                    val tv = TextureView(ctx).also {
                        it.isOpaque = true
                    }
                    // Attach a texture the host already holds for this slot.
                    EmbedHost.adoptable(slot)?.let { runCatching { tv.setSurfaceTexture(it) } }
                    tv.surfaceTextureListener = EmbedSurfaceListener(slot)
                    // Touches are forwarded with the view's current pixel size and consumed only
                    // while slot.interactive is true. Otherwise the listener returns false and
                    // leaves the event unconsumed.
                    tv.setOnTouchListener { v, e ->
                        if (!slot.interactive) false
                        else {
                            EmbedHost.touch(slot, e, v.width, v.height)
                            true
                        }
                    }
                    tv
                }
            }

            // A new update lambda is made only when one of its four inputs changes. AndroidView
            // then runs it, so touchBinding re-applies the enabled state and the crop transform.
            val update = remember(hidden, live, buffer, crop) {
                { tv: TextureView -> touchBinding(live, hidden, buffer, crop, tv) }
            }

            AndroidView(
                factory = factory,
                modifier = Modifier.fillMaxSize(),
                update = update
            )
        }

        // The overlay covers the view only while the layer is live. A failed slot shows a
        // full-size retry target that calls EmbedHost.retry; any other status short of READY shows
        // the starting text, larger for full-area layers. A ready layer gets a tap catcher only
        // when onCardTap is given and the layer does not take touches itself.
        if (live) {
            if (status != EmbedStatus.READY) {
                Box(Modifier.fillMaxSize().background(background), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        if (status == EmbedStatus.FAILED) {
                            Pressable(onClick = { EmbedHost.retry(slot) }, modifier = Modifier.fillMaxSize()) {
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    val failedTxt = stringResource(com.torravel.headswap.R.string.l_nav_failed)
                                    Txt(failedTxt, m.spec.f2, color = Pal.SEC2, maxLines = 3, align = TextAlign.Center)
                                }
                            }
                        } else {
                            Txt(starting, if (rounded) m.spec.fs else m.spec.f1, color = Pal.SEC2, weight = FontWeight.Medium, maxLines = 2, align = TextAlign.Center)
                        }
                    }
                }
            } else if (onCardTap != null && !interactive) {
                Pressable(onClick = onCardTap, modifier = Modifier.fillMaxSize()) {}
            }
        }
    }
}

@Composable
fun TileCard(view: CardView, modifier: Modifier, small: Boolean = false) {
    // Maps each card kind to its card; small matters only for the clock, where it selects the
    // compact panel sizes.
    when (view) {
        CardView.NAVIGATOR -> NavCard(modifier)
        CardView.APP -> AppTileCard(modifier)
        CardView.MUSIC -> MusicCard(modifier)
        CardView.CLOCK -> {
            val m = LocalMetrics.current
            CardBox(modifier.homeGlassEdge(RoundedCornerShape(m.dp(m.spec.radius)), m.spec.t / 96f),
                LocalPalette.current.mapBg) {
                ClockFace(small)
            }
        }
    }
}

/**
 * The card draws no app content itself. EmbedLayers places the app layer over the bounds this card
 * reports, and the bounds are reported again each time the card is positioned.
 */
@Composable private fun AppTileCard(modifier: Modifier) {
    val model = LauncherModel
    val m = LocalMetrics.current
    val spec = m.spec
    // The card's bounds in root coordinates are published to the model.
    CardBox(modifier.onGloballyPositioned { model.appCardRect = it.boundsInRoot() }
        .homeGlassEdge(RoundedCornerShape(m.dp(spec.radius)), spec.t / 96f),
        LocalPalette.current.mapBg) {
        // Placeholder once the catalog is loaded but no tile app is set.
        if (model.catalogLoaded && model.tileAppKey == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Txt(stringResource(R.string.l_app_not_installed), spec.f1, color = Pal.SEC2,
                    weight = FontWeight.Medium, align = TextAlign.Center)
            }
        }
    }
}

/**
 * Like the app card, this card reports its bounds. EmbedLayers uses them as the nav layer's target
 * and, for a car-hosted navigator, to compute the crop. Without a chosen navigator it shows a
 * tappable prompt that opens the navigator choice; the text says none are installed only once the
 * catalog is loaded and the installed list is empty.
 */
@Composable
fun NavCard(modifier: Modifier) {
    val m = LauncherModel
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    CardBox(
        modifier.onGloballyPositioned { m.navCardRect = it.boundsInRoot() }.homeGlassEdge(RoundedCornerShape(metrics.dp(spec.radius)), spec.t / 96f),
        LocalPalette.current.mapBg,
    ) {
        // Placeholder shown until a navigator app has been picked
        if (m.navigatorPkg == null) {
            Pressable(Modifier.fillMaxSize(), onClick = { LauncherActions.openNavigatorChoice() }) { pressed ->
                if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        SvgIcon(Ico.NAV, spec.icBig, Pal.SEC)
                        Txt(
                            if (m.catalogLoaded && m.installedNavigators.isEmpty()) stringResource(R.string.l_nav_not_installed) else stringResource(R.string.l_nav_choose),
                            spec.f1, color = Pal.SEC2, weight = FontWeight.Medium, align = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun HomeTileButtons() {
    // Draws buttons that float over the home tiles, placed in root pixel coordinates from the
    // rects the tiles reported. Outside Home it draws nothing, and each button is skipped while
    // the rects it needs are missing.
    val model = LauncherModel
    if (model.area != Area.Home) return
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val bigTileRect = model.bigTileRect
    val smallTileRect = model.smallTileRect
    val twoLayout = model.homeLayout.two
    if (twoLayout && bigTileRect != null && smallTileRect != null) {
        // Swap button is centred in the gap between the two tiles, level with the big tile's centre.
        val swapButtonSize = (spec.t * 0.8f).roundToInt()
        // Example: a big tile at x 0..600 and a small tile at 620..1000 give centre x 610. With t
        // 96 the button is 77 px, and its top-left sits 38 px up and left of the centre (integer
        // halving).
        val swapCenterX = (
            if (bigTileRect.left < smallTileRect.left) (bigTileRect.right + smallTileRect.left) / 2f
            else (smallTileRect.right + bigTileRect.left) / 2f
        ).roundToInt()
        val swapCenterY = bigTileRect.center.y.roundToInt()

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
                Icons.Filled.SwapHoriz,
                null,
                tint = Pal.WHITE,
                modifier = Modifier.size(LocalMetrics.current.dp(swapButtonSize / 2))
            )
        }
    }

    val tiles = model.tiles
    val appCardRect = model.appCardRect
    // The expand button appears only while the app tile is on screen with a tile app and its card
    // has been laid out. It sits in the card's bottom-left corner, inset by g8; for example, card
    // left 620, bottom 500, g8 8 and pcB 48 give top-left 628, 444.
    if (appCardRect != null && model.tileAppKey != null && listOf(tiles.big, tiles.small).contains(CardView.APP)) {
        Pressable(
            modifier = Modifier
                .absoluteOffset {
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
                Icons.Filled.OpenInFull,
                null,
                tint = Pal.WHITE,
                modifier = Modifier.size(LocalMetrics.current.dp(spec.pcIc))
            )
        }
    }

    // When the card-view switch is not in the rail, it is drawn in the big tile's top-right
    // corner, inset by g8 from the top and from the right.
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

/**
 * The clock card: time and date from the status snapshot, or the New Year countdown and greeting.
 * It ticks at the next second or minute that [NewYearMode] asks for.
 */
@Composable
fun ClockFace(panelOnly: Boolean = false) {
    val m = LocalMetrics.current
    val s = remember { mutableStateOf(NewYearClock.now()) }
    // The loop sleeps until the next tick NewYearMode computes from the last stored time, then
    // stores the current time, which recomposes the face. It is cancelled when the face leaves
    // composition, and mode is re-derived from the stored time on each recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(NewYearMode.nextTickMs(s.value))
            setClockFaceTime(s, NewYearClock.now())
        }
    }
    val mode = NewYearMode.at(s.value)
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        clockFaceContent(panelOnly, m.spec, LauncherModel.status, mode, m, s)
    }
}

// Content of the clock face, laid out inside a box with constraints: the time and date
// text, the New Year countdown bar and the glow behind the greeting.
@Composable
private fun BoxWithConstraintsScope.clockFaceContent(
    panelOnly: Boolean, spec: LauncherSpec, info: StatusInfo,
    mode: NewYearMode, m: LauncherMetrics, s: MutableState<LocalDateTime>,
) {
    // base is t for the compact panel and 2t otherwise. In strip layouts the size is capped by
    // what fits: avail assumes each glyph is about 0.62 of the font size across 85% of the width,
    // with at least 5 glyphs; yMax allows 45% of the height; f1 is the floor. Example: width 400,
    // height 200, a 5-character time and base 192 give avail 340/3.1 = 109 and yMax 90, so the
    // font is 90.
    val base     = if (panelOnly) spec.t else spec.t * 2
    val chars    = maxOf(5, info.time.length)
    val avail    = (constraints.maxWidth * 0.85f / (chars * 0.62f)).toInt()
    val yMax     = (constraints.maxHeight * 0.45f).toInt()
    val fontMain = if (spec.strip) minOf(base, minOf(avail, yMax)).coerceAtLeast(spec.f1) else base
    val maxW     = constraints.maxWidth
    val accent   = LocalAccent.current

    // The sparks are composed before the column, so they are drawn behind the text.
    if (mode is NewYearMode.Greeting) SparksLayer(accent)

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (mode is NewYearMode.Countdown) {
            Txt(stringResource(R.string.l_ny_countdown), if (panelOnly) spec.f2 else spec.f1, color = accent, weight = FontWeight.SemiBold)
            Txt(mode.text, fontMain, weight = FontWeight.Bold)
            // The countdown bar is at most 70% of the width or 3.2 font sizes wide, and at least 4
            // px tall. The inner box fills mode.progress of its width in the accent colour.
            val barW = minOf(maxW * 0.7f, fontMain * 3.2f).toInt()
            val barH = maxOf(4, spec.t / 16)
            Box(
                Modifier.padding(vertical = m.dp(maxOf(4, spec.g8 / 2)))
                    .width(m.dp(barW)).height(m.dp(barH))
                    .clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f))
            ) { Box(Modifier.fillMaxHeight().fillMaxWidth(mode.progress).background(accent)) }
            val ct = s.value.toLocalTime()
            Txt(
                NewYearMode.timeWithSeconds(ct, LauncherModel.clock12h) + " · ${info.date}",
                if (panelOnly) spec.f2 else spec.f1, color = Pal.SEC2,
            )
        } else {
            if (mode is NewYearMode.Greeting) {
                Txt(
                    stringResource(R.string.l_ny_greeting, mode.year.toString()),
                    if (panelOnly) spec.f2 else spec.f1,
                    modifier = Modifier
                        .widthIn(max = m.dp((maxW * 0.92f).toInt()))
                        .drawBehind(remember<DrawScope.() -> Unit>(accent) {
                            {
                                // Three translucent rounded rects, widest first, sized from the text height
                                for (i in 3 downTo 1) {
                                    // For a 50 px tall text the pads are 27, 18 and 9 px. A
                                    // topLeft of minus pad draws the glow beyond the text bounds,
                                    // and a corner radius of half the height plus pad keeps each
                                    // rect a pill. The three layers overlap, so the centre builds
                                    // up the most alpha.
                                    val pad = size.height * 0.18f * i
                                    drawRoundRect(
                                        color = accent.copy(alpha = 0.07f),
                                        topLeft = Offset(-pad, -pad),
                                        size = Size(size.width + pad * 2, size.height + pad * 2),
                                        cornerRadius = CornerRadius(size.height / 2f + pad),
                                    )
                                }
                            }
                        }),
                    color = accent, weight = FontWeight.Bold,
                    maxLines = 2, align = TextAlign.Center,
                )
            }
            // Outside the countdown the ordinary time and date are shown, under the greeting when
            // there is one.
            Txt(info.time, fontMain, weight = FontWeight.Bold)
            Txt(info.date, if (panelOnly) spec.f2 else spec.f1, color = Pal.SEC2)
        }
    }
}

@Composable
private fun SparksLayer(accent: Color) {
    // The spark layout is made once, when this layer enters composition.
    val sparks = remember { NewYearSparks.layout() }
    // Without animations t is null and every spark is drawn at a fixed 0.70 alpha. With animations
    // the phase runs linearly from 0 to 1 over 4 s and restarts forever.
    val t: State<Float>? = if (LauncherModel.animations) {
        rememberInfiniteTransition(label = "sparks").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(4000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "twinkle",
        )
    } else null
    val density = LocalMetrics.current
    // The draw block is cached on the animation state holder rather than its value,
    // so the twinkle phase is read at draw time and only the drawing repeats.
    val scale = density.spec.t / 96f
    Canvas(Modifier.fillMaxSize(), onDraw = remember<DrawScope.() -> Unit>(t, sparks, accent, scale) {
        {
            val phase = t?.value ?: 0f
            for (s in sparks) {
                // With animation, alpha runs from 0.15 at a twinkle of 0 to 1.0 at a twinkle of 1.
                val a = if (t == null) 0.70f
                else 0.15f + 0.85f * NewYearSparks.twinkle(phase, s.phase)
                val base = if (s.white) Color.White else accent
                val color = base.copy(alpha = a)
                // Positions are fractions of the canvas, and radii scale with t/96. At t 96 a
                // size-1 spark has a 3.5 px core, with a 7.7 px halo drawn first at a quarter of
                // its alpha.
                val r = 3.5f * scale * s.size
                val cx = s.x * size.width
                val cy = s.y * size.height
                drawCircle(color.copy(alpha = a * 0.25f), radius = r * 2.2f, center = Offset(cx, cy))
                drawCircle(color, radius = r, center = Offset(cx, cy))
            }
        }
    })
}

// Backdrop for the empty embed area, filled with the palette's solid background colour.
@Composable
fun EmbedAreaBackdrop() {
    val palette = LocalPalette.current
    Box(Modifier.fillMaxSize().background(palette.bgSolid))
}

/**
 * Called during composition by EmbedLayer, only with a non-null target.
 */
private fun setEmbedLayerRect(state: MutableState<Rect?>, rect: Rect?) {
    state.value = rect
}

/**
 * Called from ClockFace's tick loop; the write recomposes everything that reads the stored time.
 */
private fun setClockFaceTime(state: MutableState<LocalDateTime>, time: LocalDateTime) {
    state.value = time
}
