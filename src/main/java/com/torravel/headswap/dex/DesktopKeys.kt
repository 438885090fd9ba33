/*
 * Process-wide volatile slots for key, rotation, voice and rail handlers; each starts null, so
 * callers must check for null before use.
 */
package com.torravel.headswap.dex

object DesktopKeys {
    @Volatile
    var sink: Sink? = null

    @Volatile
    var rail: Rail? = null

    @Volatile
    var injectKey: ((Int) -> Unit)? = null

    @Volatile
    var adjustVolume: ((Int) -> Unit)? = null

    @Volatile
    var voiceStatus: ((Boolean) -> Unit)? = null

    interface Sink {
        fun key(keycode: Int): Boolean
        fun rotate(delta: Int): Boolean
        fun voice(): Boolean
    }

    interface Rail {
        fun setHidden(hide: Boolean)
        fun hidden(): Boolean?
    }
}
