package com.torravel.headswap.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Yields null whenever LauncherModel.loadPackageIcon finds no icon.
 */
internal suspend fun loadIcon(pkg: String): ImageBitmap? = LauncherModel.loadPackageIcon(pkg)

/** The icon of package [pkg], loaded off the main thread; null until it is ready or when there is none. */
@Composable
fun rememberPackageIcon(pkg: String): ImageBitmap? {
    val icon by produceState<ImageBitmap?>(null, pkg) { value = loadIcon(pkg) }
    return icon
}
