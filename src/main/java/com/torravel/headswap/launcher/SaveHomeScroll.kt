package com.torravel.headswap.launcher

import androidx.compose.foundation.ScrollState

/** Stores the settings home scroll position in the model. */
internal fun saveHomeScroll(model: LauncherModel, scroll: ScrollState) {
    // The value is in pixels, from 0 to scroll.maxValue.
    model.settingsHomeScroll = scroll.value
}
