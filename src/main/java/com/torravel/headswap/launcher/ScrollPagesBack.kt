/*
 * Suspends while animating the scroll state back by page pixels, until the animation ends.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

// Scrolls back by one page (negative delta).
internal suspend fun scrollPagesBack(scroll: ScrollState, page: Int) {
    scroll.animateScrollBy(-page.toFloat())
}
