package com.torravel.headswap.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the icon of [ref] off the main thread; null until it is ready. */
@Composable
fun rememberAppIcon(ref: AppRef): ImageBitmap? {
    // Keyed on ref, so a changed ref cancels the pending load and starts a new one.
    val icon by produceState<ImageBitmap?>(initialValue = null, ref) {
        // Decoding runs on IO to keep the main thread free.
        value = withContext(Dispatchers.IO) { LauncherModel.loadIcon(ref) }
    }
    return icon
}
