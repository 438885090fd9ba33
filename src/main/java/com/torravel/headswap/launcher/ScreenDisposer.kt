/*
 * Dispose result that lowers the repository's visible-screen count through screenGone.
 */
package com.torravel.headswap.launcher

import androidx.compose.runtime.DisposableEffectResult

class ScreenDisposer(private val repo: NotificationsRepo) : DisposableEffectResult {

    override fun dispose() {
        repo.screenGone()
    }
}
