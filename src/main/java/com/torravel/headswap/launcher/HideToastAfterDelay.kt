/*
 * Waits 3500 ms, then nulls the toast; a cancelled wait leaves it unchanged.
 */
package com.torravel.headswap.launcher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the toast after 3.5 s.
internal suspend fun hideToastAfterDelay(toast: MutableState<CharSequence?>) {
    delay(3500)
    toast.value = null
}
