// Stand-in for Compose for Android's Typeface(android.graphics.Typeface) (ui-text-android not served). Skia can't
// read an Android Typeface's font, so the machine's default font of the same weight and slant stands in.
package androidx.compose.ui.text.font

import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontWidth

fun Typeface(typeface: android.graphics.Typeface): Typeface {
    val style = FontStyle(typeface.weight, FontWidth.NORMAL, if (typeface.isItalic) FontSlant.ITALIC else FontSlant.UPRIGHT)
    val sk = FontMgr.default.matchFamilyStyle(null, style) ?: FontMgr.default.legacyMakeTypeface("", style)!!
    return androidx.compose.ui.text.platform.Typeface(sk)
}
