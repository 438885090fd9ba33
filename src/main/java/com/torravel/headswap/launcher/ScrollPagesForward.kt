/*
 * Suspends while animating the scroll state forward by page pixels, until the animation ends.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

// Scrolls forward by one page (positive delta).
internal suspend fun scrollPagesForward(scroll: ScrollState, page: Int) {
    scroll.animateScrollBy(page.toFloat())
}
