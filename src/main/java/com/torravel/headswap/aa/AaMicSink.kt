package com.torravel.headswap.aa

/** Receiver of AA's microphone requests. */
interface AaMicSink {
    /** AA opened the microphone; true when a source will feed it. */
    fun onMicOpen(): Boolean

    fun onMicClose()
}
