// Stand-in for androidx.core's IconCompat (AAR not served): an icon held as a resource of a package or as a bitmap.
package androidx.core.graphics.drawable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class IconCompat private constructor(
    val type: Int,
    val resPackage: String? = null,
    val resId: Int = 0,
    val bitmap: Bitmap? = null,
) {
    fun loadDrawable(context: Context): Drawable? = when (type) {
        TYPE_RESOURCE -> runCatching {
            val res = if (resPackage == null || resPackage == context.packageName) context.resources
            else context.packageManager.getResourcesForApplication(resPackage)
            res.getDrawable(resId, null)
        }.getOrNull()
        else -> bitmap?.let { BitmapDrawable(context.resources, it) }
    }

    companion object {
        const val TYPE_BITMAP = 1
        const val TYPE_RESOURCE = 2
        const val TYPE_ADAPTIVE_BITMAP = 5

        @JvmStatic fun createWithResource(context: Context, resId: Int) =
            IconCompat(TYPE_RESOURCE, context.packageName, resId)
        @JvmStatic fun createWithBitmap(bitmap: Bitmap) = IconCompat(TYPE_BITMAP, bitmap = bitmap)
        @JvmStatic fun createWithAdaptiveBitmap(bitmap: Bitmap) = IconCompat(TYPE_ADAPTIVE_BITMAP, bitmap = bitmap)
    }
}
