package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.Color

/** What the center of the phone screen shows: head letter, name and sub lines,
 * and the button sets ([full] and [compact]). */
internal class PhoneView(
    val head: String,
    val headColor: Color,
    /** Draw the head letter in a single colour. */
    val headMono: Boolean = false,
    val name: String,
    val sub: String = "",
    /** Name color; null is the default color. */
    val nameColor: Color? = null,
    /** Smaller name style. */
    val small: Boolean = false,
    /** The second line below the name. Empty - no text. */
    val line2: String = "",
    /** The second line has its own color; null - uniform with sub. */
    val line2Color: Color? = null,
    val full: List<PhoneBtn>,
    /** Compact button set: by default the first of [full]. */
    val compact: List<PhoneBtn> = full.take(1),
    /** The raw number of the current call. */
    val number: String? = null,
)
