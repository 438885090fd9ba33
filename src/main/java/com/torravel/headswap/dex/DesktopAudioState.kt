/*
 * Volatile capture status fields shared across threads without a lock; readers may see fields from
 * different moments.
 */
package com.torravel.headswap.dex

/** Shared state of the USB audio capture. */
object DesktopAudioState {
    @Volatile
    var running: Boolean = false

    @Volatile
    var status: String = "Звук по USB выключен"

    @Volatile
    var error: String? = null

    @Volatile
    var level: Float = 0f

    @Volatile
    var nonSilentBuffers: Long = 0L

    @Volatile
    var pcmBytes: Long = 0L
}
