package com.torravel.headswap

/**
 * CarLife-каналы.
 */

object Ch {
    /**
     * Channel numbers; name() shows any other number as "CH<n>".
     */
    const val CMD = 1; const val VIDEO = 2; const val MEDIA = 3; const val TTS = 4
    const val VR = 5; const val TOUCH = 6

    fun name(c: Int) = when (c) {
        CMD -> "CMD"; VIDEO -> "VIDEO"; MEDIA -> "MEDIA"; TTS -> "TTS"; VR -> "VR"
        TOUCH -> "TOUCH"; else -> "CH$c"
    }

    /** Каналы с командным форматом сообщений (CMD, TOUCH). */
    fun isCmdStyle(c: Int) = c == CMD || c == TOUCH
}
