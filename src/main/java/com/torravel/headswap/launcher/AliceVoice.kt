package com.torravel.headswap.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torravel.headswap.dex.DesktopAudioState

/**
 * Плашка голосового помощника без его окна: слушает → думает → говорит (по звуку рабочего
 * стола), после маршрута коротко показывает «маршрут».
 */
object AliceVoice {
    enum class Phase { HIDDEN, LISTENING, THINKING, SPEAKING, ROUTE }

    var phase by mutableStateOf(Phase.HIDDEN); private set
    var gemini by mutableStateOf(false); private set
    private var navLeft by mutableIntStateOf(0)
    /** Width the navigator's own panel takes on the left; the pill centres to its right. */
    val navLeftPx: Int get() = navLeft
    fun setNavLeftPx(px: Int) { navLeft = px }

    private const val TICK_MS = 150L
    /** Without an answer heard this long after the start, the assistant is thinking. */
    private const val LISTEN_MS = 5_000L
    /** Quiet this long after speaking, it listens again. */
    private const val QUIET_MS = 1_500L
    private const val ROUTE_MS = 3_000L
    private const val LOUD = 0.05f

    private val main = Handler(Looper.getMainLooper())
    private var since = 0L
    private var lastLoud = 0L

    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val loud = DesktopAudioState.running && DesktopAudioState.level > LOUD
            if (loud) lastLoud = now
            phase = when {
                loud -> Phase.SPEAKING
                phase == Phase.SPEAKING && now - lastLoud < QUIET_MS -> Phase.SPEAKING
                phase == Phase.SPEAKING -> { since = now; Phase.LISTENING }
                phase == Phase.LISTENING && now - since >= LISTEN_MS -> Phase.THINKING
                else -> phase
            }
            main.postDelayed(this, TICK_MS)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun start(ctx: Context, gemini: Boolean) {
        main.removeCallbacksAndMessages(null)
        this.gemini = gemini
        since = SystemClock.uptimeMillis()
        phase = Phase.LISTENING
        main.postDelayed(tick, TICK_MS)
    }

    fun stop() {
        main.removeCallbacksAndMessages(null)
        phase = Phase.HIDDEN
    }

    /** A route went to the navigator: shown for a moment, then hidden. */
    fun route() {
        main.removeCallbacksAndMessages(null)
        phase = Phase.ROUTE
        main.postDelayed({ phase = Phase.HIDDEN }, ROUTE_MS)
    }
}
