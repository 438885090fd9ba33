package com.torravel.headswap.launcher

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.carapp.Box as CarBox
import kotlin.math.roundToInt

/**
 * Far off screen, so a view that is neither live nor hidden stays composed without being visible.
 */
private val OFFSCREEN = IntOffset(-100000, -100000)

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
    target?.let { rect.value = it }
    // No rect has ever been known for this slot, so nothing is composed at all.
    val r = rect.value ?: return

    val m = LocalMetrics.current
    val density = LocalDensity.current

    val live = shown

    // Runs after every successful recomposition, so the slot always reflects the latest live and
    // interactive values.
    SideEffect { sideEffectFor(slot, live, interactive) }

    val status = slot.status
    // LaunchedEffect(Unit) runs once each time the app slot enters this ready branch, not on every
    // recomposition.
    if (live && status == EmbedStatus.READY) {
        val isApps = (slot === EmbedHost.app)
        if (isApps) {
            LaunchedEffect(Unit) {
                LauncherModel.launchLock.finish()
                LauncherModel.setStarting(null)
            }
        }
    }

    val shape = RoundedCornerShape(if (rounded) m.dp(m.spec.radius) else m.dp(0))

    val w = density.run { r.width.roundToInt().toDp() }
    val h = density.run { r.height.roundToInt().toDp() }
    // One pixel, used as the hairline size while hidden.
    val hair = density.run { 1.toDp() }

    // Live places the view at the rect; hidden pins it at zero with hairline size; otherwise it is
    // parked at OFFSCREEN.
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
            // Remembered per slot so the same factory is reused; only a new textureGen, through
            // key, builds a new view.
            val factory = remember(slot) {
                { ctx: Context ->
                    val tv = TextureView(ctx).also {
                        it.isOpaque = true
                    }
                    // Attach a texture the host already holds for this slot.
                    EmbedHost.adoptable(slot)?.let { runCatching { tv.setSurfaceTexture(it) } }
                    tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                            EmbedHost.attach(slot, st)
                        }
                        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                            slot.requestSize(w.toFloat(), h.toFloat())
                        }
                        // True lets the view release the texture; false leaves it alive for the
                        // host, which can later adopt it again.
                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            return EmbedHost.detach(slot, st)
                        }
                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                    }
                    // Returning false when not interactive leaves the event unconsumed so it can
                    // reach other handlers.
                    tv.setOnTouchListener { v, e ->
                        if (!slot.interactive) false
                        else {
                            // The view's current size is passed so the host can scale touch
                            // coordinates.
                            EmbedHost.touch(slot, e, v.width, v.height)
                            true
                        }
                    }
                    tv
                }
            }

            // A new lambda is made only when these inputs change.
            val update = remember(hidden, live, buffer, crop) {
                { tv: TextureView -> touchBinding(live, hidden, buffer, crop, tv) }
            }

            AndroidView(
                factory = factory,
                modifier = Modifier.fillMaxSize(),
                update = update
            )
        }

        // The status overlay covers the texture until the slot is ready; a failed slot becomes a
        // retry tap target.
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
            }
        } else if (onCardTap != null && !interactive) {
            // An empty tap layer over a non-interactive card turns any touch into onCardTap.
            Pressable(onClick = onCardTap, modifier = Modifier.fillMaxSize()) {}
        }
    }
}
