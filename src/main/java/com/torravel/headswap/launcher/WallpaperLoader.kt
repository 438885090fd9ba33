/*
 * Loads a built-in or imported wallpaper as an ImageBitmap shrunk toward the requested size, and
 * caches results in a shared LRU map. load checks availability, then looks up the cache by id key,
 * version and size. On a miss it decodes only the bounds, picks a power-of-two sample size with
 * WallpaperLogic.sampleSize, decodes again and stores the result. Cache reads and writes are
 * synchronized, but decoding runs outside the lock, so two threads can decode the same key and the
 * later write wins.
 */
package com.torravel.headswap.launcher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import android.content.Context
import com.torravel.headswap.R

/**
 * Loads launcher wallpapers downsampled to the requested size, with a small LRU memory cache.
 *
 * Cache keys include wallpaper id + version + requested size.
 */
object WallpaperLoader {

    /**
     * Access order (third argument true) makes every get move the entry to the tail, so eviction
     * drops the least recently used entry rather than the oldest insert.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(
        8, 0.75f, true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean {
            // Checked after each put: inserting a sixth entry evicts the eldest, so at most 5
            // bitmaps stay cached.
            return size > 5
        }
    }

    /**
     * A null result, for CUSTOM and any other unmapped id, makes load decode the imported file
     * instead of a drawable.
     */
    private fun resId(id: WallpaperId): Int? = when (id) {
        WallpaperId.HEADSWAP -> R.drawable.wallpaper_headswap
        WallpaperId.MOUNTAINS -> R.drawable.wallpaper_mountains
        WallpaperId.TREE -> R.drawable.wallpaper_tree
        WallpaperId.WINTER_ROAD -> R.drawable.wallpaper_winter_road
        else -> null
    }

    /**
     * NONE is never available, and CUSTOM is available only once the import file exists on disk.
     */
    fun available(ctx: Context, id: WallpaperId): Boolean = when (id) {
        WallpaperId.NONE -> false
        WallpaperId.CUSTOM -> WallpaperImport.file(ctx).exists()
        else -> true
    }

    /**
     * Returns a downsampled image, or null if the wallpaper is unavailable or cannot be decoded.
     */
    fun load(ctx: Context, id: WallpaperId, ver: Int, w: Int, h: Int): ImageBitmap? {
        if (!available(ctx, id)) return null

        // The version is part of the key, so bumping ver (for example after a re-import) misses
        // stale entries, such as "key:3:1080:1920" versus "key:4:1080:1920".
        val key = "${id.key}:$ver:$w:$h"

        // Return cached bitmap if we still have it
        synchronized(cache) {
            cache[key]?.let { return it }
        }

        val res = ctx.resources

        val bmp: Bitmap? = try {
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated; they feed the sample-size step.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val drawableId = resId(id)
            val file = WallpaperImport.file(ctx)

            if (drawableId != null) {
                BitmapFactory.decodeResource(res, drawableId, bounds)
            } else {
                BitmapFactory.decodeFile(file.path, bounds)
            }

            val opts = BitmapFactory.Options().apply {
                // For example, a 4000×6000 source and a 1000×1500 target give 2, then 4, and stop
                // because 500 < 1000, so the decoded image is 1000×1500.
                inSampleSize = WallpaperLogic.sampleSize(
                    bounds.outWidth,
                    bounds.outHeight,
                    w,
                    h
                )
            }

            if (drawableId != null) {
                BitmapFactory.decodeResource(res, drawableId, opts)
            } else {
                BitmapFactory.decodeFile(file.path, opts)
            }
        } catch (_: Throwable) {
            null
        }

        return bmp?.asImageBitmap()?.also { ib ->
            synchronized(cache) { cache[key] = ib }
        }
    }
}
