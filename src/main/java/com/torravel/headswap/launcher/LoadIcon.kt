package com.torravel.headswap.launcher

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Yields null whenever LauncherModel.loadPackageIcon finds no icon.
 */
internal suspend fun loadIcon(pkg: String): ImageBitmap? = LauncherModel.loadPackageIcon(pkg)
