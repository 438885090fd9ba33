package com.torravel.headswap.launcher

/**
 * The cards shown in the big and small home tiles, and the package the
 * APP card shows.
 */
data class HomeTiles(val big: CardView, val small: CardView, val app: String = "com.google.android.youtube")
