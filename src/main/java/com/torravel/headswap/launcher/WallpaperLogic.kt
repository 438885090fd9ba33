package com.torravel.headswap.launcher

import kotlin.math.min

/**
 * Настройки «обоев» лаунчера.
 */
object WallpaperLogic {
    const val CUSTOM_FILE = "launcher_wallpaper.jpg"   // приватное хранилище приложения
    const val IMPORT_MAX_W = 2560                       // потолок сохраняемого изображения
    const val IMPORT_MAX_H = 4096
    const val BLUR_DEFAULT = 35
    const val DIM_DEFAULT = 30

    /** Зажать 0..100. */
    fun clamp(v: Int) = v.coerceIn(0, 100)

    /**
     * Радиус размытия в пикселях (сила blur = доля короткой стороны).
     */
    fun blurPx(blur: Int, minSidePx: Int) = clamp(blur) / 100f * 0.045f * minSidePx

    /** Overscan-коэффициент: обои зумятся, чтобы размытие не обнажало края. */
    fun overscan(blurPx: Float, minSidePx: Int) = 1f + (blurPx * 2f) / minSidePx.coerceAtLeast(1)

    /** Насколько заметно затемнение (alpha чёрной подложки, макс. 85%). */
    fun dimAlpha(dim: Int) = clamp(dim) / 100f * 0.85f

    /** Степень 2 для BitmapFactory inSampleSize (даёт ровно >= целевому размеру). */
    fun sampleSize(srcW: Int, srcH: Int, targetW: Int, targetH: Int): Int {
        var s = 1
        // With an unknown or non-positive size, the image is decoded at full resolution.
        if (srcW <= 0 || srcH <= 0 || targetW <= 0 || targetH <= 0) return s
        // For example, a 4000×3000 source with a 1000×700 target gives s=4 (1000×750); s=8 would
        // give 500×375, below the target.
        while (srcW / (s * 2) >= targetW && srcH / (s * 2) >= targetH) s *= 2
        return s
    }

    /**
     * Масштаб уменьшения, чтобы картинка w×h влезла в потолок сохранения. 1f = не масштабировать
     * (уже в пределах), иначе дробное < 1f.
     */
    fun importScale(w: Int, h: Int): Float {
        if (w <= 0 || h <= 0) return 1f
        // For example, 5120×3000 gives min(0.5, 1.37) = 0.5. The outer min with 1 keeps small
        // images from being upscaled.
        return min(1f, min(IMPORT_MAX_W.toFloat() / w, IMPORT_MAX_H.toFloat() / h))
    }
}
