/*
 * Turns a per-buffer audible flag into send decisions. The first audible buffer gives START, and
 * buffers are sent until holdMs passes without sound. A single STOP then ends the run, and silence
 * after that is dropped.
 */
package com.torravel.headswap.dex

internal class DesktopSilenceGate(private val holdMs: Long = HOLD_MS) {
    enum class Step { DROP, START, SEND, STOP }
    var active = false
        private set
    private var lastSoundMs = 0L

    fun step(audible: Boolean, nowMs: Long): Step {
        if (audible) {
            lastSoundMs = nowMs
            return if (active) Step.SEND else {
                active = true
                Step.START
            }
        }
        if (!active) return Step.DROP
        if (nowMs - lastSoundMs < holdMs) return Step.SEND
        active = false
        return Step.STOP
    }

    companion object {
        const val HOLD_MS = 5_000L
        const val AUDIBLE_LEVEL = 16

        // Little-endian 16-bit PCM; any sample beyond the level counts as sound.
        fun audible(pcm: ByteArray): Boolean = (0 until pcm.size - 1 step 2).any {
            // The low byte is masked and the high byte keeps its sign, so bytes 0x11,0x00 give 17
            // and count as sound, while 0x00,0x80 give -32768.
            val sample = (pcm[it].toInt() and 0xff) or (pcm[it + 1].toInt() shl 8)
            sample > AUDIBLE_LEVEL || sample < -AUDIBLE_LEVEL
        }
    }
}
