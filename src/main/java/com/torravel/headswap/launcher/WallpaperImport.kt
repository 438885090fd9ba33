package com.torravel.headswap.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** Своя картинка обоев: выбранное на телефоне фото, уменьшенное до потолка и сохранённое в JPEG. */
object WallpaperImport {
    fun file(ctx: Context): File = File(ctx.filesDir, WallpaperLogic.CUSTOM_FILE)

    /** Imports [uri] into [file]; false when it can't be read or decoded. Runs off the main thread. */
    fun run(ctx: Context, uri: Uri): Boolean = runCatching {
        val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return false
        val scale = WallpaperLogic.importScale(src.width, src.height)
        val out = if (scale < 1f)
            Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
        else src
        // Written to a temporary file first, so a failed write never leaves half a picture.
        val tmp = File(ctx.filesDir, WallpaperLogic.CUSTOM_FILE + ".tmp")
        tmp.outputStream().use { if (!out.compress(Bitmap.CompressFormat.JPEG, 90, it)) return false }
        tmp.renameTo(file(ctx))
    }.getOrDefault(false)
}
