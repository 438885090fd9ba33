/*
 * Pins down the timing and order rules of AaBridgeCore with the Bridge harness, whose b.time clock
 * tests advance by hand. Some checks run when tick is called after the clock moved, such as
 * key-frame requests. Others fire as the clock advances, such as the audio stop and pause timing
 * and the mic fallback. Each test feeds frames, audio or touches, moves the clock, and compares
 * what the link, the peer or a fake transcoder recorded.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the bridge's jobs rest on. */
class AaBridgeRulesTest {
    @Test fun keyframeIsAskedAfterTheIdrWaitAtMostEveryRetryAndOnceAfterTheFirstIdr() {
        val b = Bridge().start()
        b.core.onCodecConfig(H264.CONFIG)
        b.core.onFrame(H264.p(1), 0)
        // No IDR yet: the first key-frame request comes 1500 ms after the start, not at 1499 ms.
        b.core.tick()
        b.time.advance(1499); b.core.tick()
        assertEquals(0, b.peer.keyframes)
        b.time.advance(1); b.core.tick()
        assertEquals(1, b.peer.keyframes)
        // Repeated requests come 4000 ms apart: none at 3999 ms, the second at 4000 ms.
        b.time.advance(3999); b.core.tick()
        assertEquals(1, b.peer.keyframes)
        b.time.advance(1); b.core.tick()
        assertEquals(2, b.peer.keyframes)
        b.core.onFrame(H264.idr(), 0)
        // After the first IDR, one more request follows 2000 ms later, and none follows in the
        // next 5000 ms: three in total.
        b.time.advance(1999); b.core.tick()
        assertEquals(2, b.peer.keyframes)
        b.time.advance(1); b.core.tick()
        b.time.advance(5000); b.core.tick()
        assertEquals(3, b.peer.keyframes)
    }

    @Test fun refusedFrameDropsPFramesUntilTheNextIdrGetsItsConfigAgain() {
        val b = Bridge().start()
        b.core.onCodecConfig(H264.CONFIG)
        b.core.onFrame(H264.idr(), 0)
        b.link.refuseVideo = true
        // While refuseVideo is set, the link turns this frame down.
        b.core.onFrame(H264.p(1), 0)
        b.link.refuseVideo = false
        b.core.onFrame(H264.p(2), 0)
        b.core.onFrame(H264.idr(), 0)
        assertEquals(listOf(listOf(7, 8, 5), listOf(7, 8, 5)), b.link.nals())
        // The refused P(1) and the P(2) after it are both dropped; the next IDR goes out with its
        // config again, so the link holds two 7, 8, 5 units.
        assertEquals(2L, b.core.dropped)
    }

    @Test fun spsIsCroppedToTheModesMarginsWhenNotTranscoding() {
        val b = Bridge()
        b.core.videoMode = VideoMode.WIDE
        b.start()
        b.core.onCodecConfig(au(H264.SPS_720P, H264.PPS))
        b.core.onFrame(H264.idr(), 0)
        val info = SpsCrop.parse(IdrSplicer.nals(b.link.video.single()).first())
        // In WIDE mode the 720p SPS is cropped to 1280 by 480, with 120 rows off the top and 120
        // off the bottom: 480 + 120 + 120 = 720.
        assertEquals(listOf(1280, 480, 120, 120), listOf(info.visibleW, info.visibleH, info.top, info.bottom))
    }

    @Test fun transcoderGetsAaFromTheIdrAndTheHeadUnitGetsTheEncoderFromItsKeyframe() {
        val b = Bridge()
        val fed = ArrayList<List<Int>>()
        b.link.transcoder = object : VideoTranscoder {
            override fun feedConfig(annexB: ByteArray) {}
            override fun feedFrame(annexB: ByteArray, ptsUs: Long) { fed += AnnexB.nalTypes(annexB) }
            override fun requestSyncFrame() {}
            override fun resetDecoder() {}
            override fun stop() {}
            override fun statsLine() = ""
        }
        b.core.transcodeEnabled = true
        b.start()
        b.core.onCodecConfig(H264.CONFIG)
        b.core.onFrame(H264.p(1), 0)
        b.core.onFrame(H264.idr(), 0)
        b.core.onEncoderConfig(H264.CONFIG)
        b.core.onEncoderFrame(H264.p(1), false)
        b.core.onEncoderFrame(H264.idr(), true)
        b.core.onEncoderFrame(H264.p(2), false)
        // The transcoder is fed Android Auto's video only from its IDR, which carries its config.
        assertEquals(listOf(listOf(7, 8, 5)), fed)
        // The head unit gets the encoder's output only from the encoder's key frame onward, and
        // that takeover happens once.
        assertEquals(listOf(listOf(7, 8, 5), listOf(1)), b.link.nals())
        assertEquals(1, b.link.takeovers)
    }

    /** Decodes with one frame of lag, as a hardware decoder does; [drain] hands out the rest. */
    private class LaggingDecoder(val sink: RefPictureSink) : RefPictureDecoder {
        /**
         * Holds the sequence numbers fed in; feed releases all but the newest, so each picture
         * comes one frame late.
         */
        private val queue = ArrayDeque<Long>()
        private val grey = IdrSplice.Picture(64, 48, ByteArray(64 * 48) { 100 }, ByteArray(32 * 24) { -128 }, ByteArray(32 * 24) { -128 })
        override fun feedConfig(annexB: ByteArray) {}
        override fun feed(annexB: ByteArray, seq: Long) { queue += seq; while (queue.size > 1) out(queue.removeFirst()) }
        override fun stop() {}
        fun drain() { while (queue.isNotEmpty()) out(queue.removeFirst()) }
        /**
         * The grey picture goes out only for sequence numbers the sink still asks for.
         */
        private fun out(seq: Long) { if (sink.wantsRefPicture(seq)) sink.onRefPicture(seq, grey) }
    }

    @Test fun ownIdrReplacesTheHeldFrameAndRenumbersTheSlicesAfterIt() {
        val b = Bridge()
        var decoder: LaggingDecoder? = null
        b.core.spliceMs = 1000
        b.core.refDecoderFactory = { sink -> LaggingDecoder(sink).also { decoder = it } }
        b.start()
        b.core.onCodecConfig(H264.CONFIG)
        b.core.onFrame(H264.idr(), 0)
        // The IDR and then 24 P frames, 40 ms apart, cover 960 ms; with P(2) at 1000 ms there are
        // 25 frames, filling spliceMs.
        repeat(24) { b.time.advance(40); b.core.onFrame(H264.p(1), 0) }
        b.time.advance(40)
        b.core.onFrame(H264.p(2), 0)
        assertEquals(25, b.link.video.size)
        decoder!!.drain()
        b.core.tick()
        b.core.onFrame(H264.p(3), 0)
        // After the drain and the tick, the single onFrame call for P(3) adds two entries: the
        // spliced IDR at index 25 and, at index 26, the new frame rewritten to equal H264.p(1).
        assertEquals(listOf(7, 8, 5), b.link.nals()[25])
        assertArrayEquals(H264.p(1), b.link.video[26])
        assertEquals(27, b.link.video.size)
    }

    @Test fun mediaWaitsOutVoiceAndTtsAndItsPauseFollowsTtsStopBy300Ms() {
        val b = Bridge().start()
        val pcm = ByteArray(1920)
        b.core.onVoiceSession(1)
        b.core.onAudioData(6, pcm, 0)
        // Voice session 1 holds media back: its first data chunk is not sent at all.
        assertTrue(b.link.audio.isEmpty())
        b.core.onVoiceSession(2)
        b.time.advance(500)
        b.core.onAudioData(6, pcm, 0)
        b.core.onAudioData(4, ByteArray(640), 0)
        b.core.onAudioStop(6)
        b.core.onAudioStop(4)
        b.time.advance(1500)
        assertTrue(CarlifeAudio.TTS_STOP in b.link.audioTypes())
        // TTS stop is out 1500 ms later, but media pause is not yet.
        assertFalse(CarlifeAudio.MEDIA_PAUSE in b.link.audioTypes())
        b.time.advance(300)
        // The media pause follows 300 ms after that, as the last audio message.
        assertEquals(CarlifeAudio.MEDIA_PAUSE, b.link.audioTypes().last())
        val tts = b.link.audio.filter { it.first == 4 }.map { it.second }
        assertEquals(CarlifeAudio.TTS_INIT, tts.first())
        // Only 640 bytes of TTS were fed, yet TTS data totals 13440, so 12800 bytes came from the
        // core itself.
        assertEquals(12800 + 640, b.link.audio.filter { it.second == CarlifeAudio.TTS_DATA }.sumOf { it.third.size })
    }

    @Test fun silentHeadUnitMicFallsBackToThePhoneAfterTwoSeconds() {
        val b = Bridge().start()
        var phone: ((ByteArray) -> Unit)? = null
        b.core.phoneMic = object : PhoneMic {
            override fun start(sink: (ByteArray) -> Unit): Boolean { phone = sink; return true }
            override fun stop() {}
        }
        assertTrue(b.core.onMicOpen())
        b.time.advance(1999)
        // At 1999 ms of silence the phone mic is still not started.
        assertEquals(null, phone)
        b.time.advance(1)
        // At 2000 ms the phone mic starts and the head unit's recording is switched on, then off.
        assertEquals(listOf(true, false), b.link.micRecord)
        // The phone's samples go on to Android Auto as one mic chunk.
        phone!!(ByteArray(320))
        assertEquals(1, b.peer.mic.size)
    }

    @Test fun movesAreDecimatedAndARepeatedDownIsDropped() {
        val b = Bridge().start()
        b.core.touchDecimationProvider = { TouchDecimation.X2 }
        b.core.onCarlifeTouch(0, 10, 10)
        // A second down at the same point is dropped.
        b.core.onCarlifeTouch(0, 10, 10)
        for (x in 11..14) b.core.onCarlifeTouch(2, x, 10)
        b.core.onCarlifeTouch(1, 15, 10)
        assertEquals(listOf(0, 2, 2, 2, 1), b.peer.touches.map { it.first })
        // With X2 decimation, moves at x = 11 to 14 arrive as 11 and 13, with 12 dropped, and 14,
        // the move just before the up, arrives as well.
        assertEquals(listOf(11, 13, 14), b.peer.touches.filter { it.first == 2 }.map { it.third.single().x })
    }
}
