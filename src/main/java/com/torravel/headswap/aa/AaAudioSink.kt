package com.torravel.headswap.aa

/** Receiver of AA audio (channels are AA ids: 4 speech, 5 system, 6 media) and voice sessions. */
interface AaAudioSink {
    fun onAudioStart(chan: Int)
    fun onAudioData(chan: Int, pcm: ByteArray, tsUs: Long)
    fun onAudioStop(chan: Int)

    /** Voice session: 1 start, 2 end. */
    fun onVoiceSession(status: Int) {}
}
