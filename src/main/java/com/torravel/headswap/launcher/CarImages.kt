package com.torravel.headswap.launcher

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.torravel.headswap.carapp.CarImage

/** Shared bitmap cache for car images, keyed by [CarImage.key]; failed loads are cached as null. */
internal object CarImages {
    // access-ordered LRU, capped at 96 entries
    private val cache = object : LinkedHashMap<String, ImageBitmap?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>?): Boolean = size > 96
    }

    @Synchronized
    fun get(img: CarImage): ImageBitmap? {
        // Checks the key, not the value, so a cached failed load (null) is returned without
        // retrying.
        if (img.key in cache) return cache[img.key]
        // Exceptions and non-Bitmap results both become null.
        val bmp = runCatching { img.load() as? Bitmap }.getOrNull()?.asImageBitmap()
        cache[img.key] = bmp
        return bmp
    }
}
