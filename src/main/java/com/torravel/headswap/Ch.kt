package com.torravel.headswap

/**
 * Номера каналов и их имена для журнала.
 */
object Ch {
    const val CMD = 1
    const val VIDEO = 2
    const val MEDIA = 3
    const val TTS = 4
    const val VR = 5
    const val TOUCH = 6

    fun name(c: Int): String = when (c) {
        // Unknown channels print as "CH" plus the number.
        CMD -> "CMD"; VIDEO -> "VIDEO"; MEDIA -> "MEDIA"; TTS -> "TTS"; VR -> "VR"; TOUCH -> "TOUCH"
        else -> "CH$c"
    }

    /** Каналы с командным форматом тела. */
    fun isCmdStyle(c: Int): Boolean = c == CMD || c == TOUCH
}
