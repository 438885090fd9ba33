// Stand-in for Compose for Android's stringResource(id[, args]) and painterResource(Int) (ui-android not served):
// both read the app's resources through LocalContext.
package androidx.compose.ui.res

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String = LocalContext.current.resources.getString(id, *formatArgs)

/** A PNG/JPEG/WebP file is decoded as it is; another drawable is drawn into a bitmap at its own size. */
@Composable
fun painterResource(id: Int): Painter {
    val ctx = LocalContext.current
    return remember(id) {
        val bytes = ctx.resources.openRawResource(id).use { it.readBytes() }
        val image = runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrElse {
            val d = ctx.resources.getDrawable(id, ctx.theme)
            val w = d.intrinsicWidth.coerceAtLeast(1)
            val h = d.intrinsicHeight.coerceAtLeast(1)
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                .also { d.setBounds(0, 0, w, h); d.draw(Canvas(it)) }.asImageBitmap()
        }
        BitmapPainter(image)
    }
}
