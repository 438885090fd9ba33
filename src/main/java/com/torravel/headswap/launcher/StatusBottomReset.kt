/*
 * Disposal result that clears statusBottom and empties the model's statusBusyX list.
 */
package com.torravel.headswap.launcher

import androidx.compose.runtime.DisposableEffectResult

class StatusBottomReset(private val model: LauncherModel) : DisposableEffectResult {
    override fun dispose() {
        model.statusBottom = null
        model.statusBusyX = emptyList()
    }
}
