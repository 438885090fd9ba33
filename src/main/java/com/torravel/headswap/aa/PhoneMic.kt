/*
 * Declares a start/stop contract that delivers byte arrays to a caller-supplied sink.
 */
package com.torravel.headswap.aa

interface PhoneMic {
    fun start(sink: (ByteArray) -> Unit): Boolean
    fun stop()
}
