package com.torravel.headswap.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarImage
import com.torravel.headswap.carapp.CarUi

@Composable
private fun AppIcon(size: Int) {
    val metrics = LocalMetrics.current
    val ctx = LocalContext.current
    val pkg = CarAppHost.pkg
    // Rasterised once per package name; any failure, such as an unknown package, yields null
    // instead of throwing.
    val bmp = remember(pkg) {
        if (pkg == null) null else runCatching {
            val d = ctx.packageManager.getApplicationIcon(pkg)
            Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).also {
                // A drawable's bounds start empty, so they must be set before draw() or nothing is
                // painted into the bitmap.
                d.setBounds(0, 0, 128, 128)
                d.draw(Canvas(it))
            }.asImageBitmap()
        }.getOrNull()
    }
    if (bmp != null) {
        Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(metrics.dp(size)).clip(CircleShape),
        )
    } else {
        // Same footprint as the icon, so the surrounding layout does not shift when no icon is
        // available.
        Spacer(Modifier.size(metrics.dp(size)))
    }
}

@Composable
private fun CarIconView(
    image: CarImage?, size: Int, color: Color?,
    glyph: List<String>? = null,
) {
    val metrics = LocalMetrics.current
    // Cached by key, so a new CarImage with an equal key reuses the earlier bitmap.
    val bmp = remember(image?.key) { image?.let { CarImages.get(it) } }
    when {
        bmp != null -> Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(metrics.dp(size)),
            colorFilter = color?.let { ColorFilter.tint(it) },
        )
        // Checked only when no bitmap resolved, and ahead of the caller's glyph.
        image?.standard == 3 -> SvgIcon(Ico.CHEV_BACK, size, color ?: Pal.TEXT, strokeWidth = 2.4f)
        // No resolvable bitmap: draw the caller's fallback vector.
        glyph != null -> SvgIcon(glyph, size, color ?: Pal.TEXT, filled = true)
        else -> Spacer(Modifier.size(metrics.dp(size)))
    }
}

// --- Search screen -----------------------------------------------------------------------------

private fun searchText(state: androidx.compose.runtime.MutableState<String>): String = state.value

/**
 * Local text is updated before the callback runs, so the field shows the new value either way.
 */
private fun onSearchChanged(search: CarUi.Search, state: androidx.compose.runtime.MutableState<String>, v: String) {
    setSearchText(state, v)
    search.changed?.invoke(v)
}

private fun setSearchText(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

/** Sets the overlay's current car UI state. */
internal fun setOverlayUi(state: androidx.compose.runtime.MutableState<CarUi>, ui: CarUi) {
    state.value = ui
}

/** Sets the overlay's char sequence state. */
internal fun setOverlaySequence(state: androidx.compose.runtime.MutableState<CharSequence>, s: CharSequence) {
    state.value = s
}
