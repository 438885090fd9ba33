/*
 * Disposal result that sets the model's statusSlot back to false.
 */
package com.torravel.headswap.launcher

import androidx.compose.runtime.DisposableEffectResult

class StatusSlotReset(private val model: LauncherModel) : DisposableEffectResult {
    override fun dispose() {
        model.statusSlot = false
    }
}
