package com.torravel.headswap.launcher

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The voice assistant's state as its pill shows it: the phase and which assistant listens. */
object AliceVoice {
    enum class Phase { HIDDEN, LISTENING, THINKING, SPEAKING, ROUTE }

    var phase by mutableStateOf(Phase.HIDDEN)
        private set
    /** Gemini rather than Alice. */
    var gemini by mutableStateOf(false)
        private set
    /** Width of the navigator's left cards, which the pill keeps clear of. */
    var navLeftPx by mutableIntStateOf(0)

    /** A voice-only session starts listening. */
    fun start(@Suppress("UNUSED_PARAMETER") ctx: Context, gemini: Boolean) {
        this.gemini = gemini
        phase = Phase.LISTENING
    }

    /** A route went to the navigator. */
    fun route() { phase = Phase.ROUTE }

    fun stop() { phase = Phase.HIDDEN }
}
