package com.torravel.headswap.launcher

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * Notification panel display state. Only the panel position floats are
 * snapshot state; the other fields are plain properties.
 */
internal class Shown {
    var head: NotifItem? = null
    var shade: Boolean = false
    var items: List<NotifItem> = emptyList()
    /**
     * Only these two are snapshot state, so changing them recomposes readers; the other fields do
     * not.
     */
    var panelCx by mutableFloatStateOf(0f)
    var panelBottom by mutableFloatStateOf(0f)
    var lineX: Float? = null
}
