/*
 * Drives AaBridgeCore through the Bridge harness, one test for each job it does. Bridge().start()
 * yields a core whose head-unit side, b.link, records video, audio, module and mic calls, and
 * whose Android Auto side, b.peer, records touches, keys and mic data. Each test calls the core's
 * callbacks directly and compares those records.
 */
package com.torravel.headswap.aa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a job (B3 to B8), through the bridge as BridgeService joins it. */
class AaBridgeCoreTest {
    @Test fun b3VideoReachesTheHeadUnitFromTheFirstIdrWithItsConfigGlued() {
        val b = Bridge().start()
        assertEquals(AaBridgeCore.TEXT_CONNECTING, b.link.placeholder)
        b.core.onCodecConfig(H264.CONFIG)
        // A P frame before any IDR is not sent; the IDR goes out with SPS and PPS glued on (7, 8,
        // 5), then the next P frame (1).
        b.core.onFrame(H264.p(1), 0)
        b.core.onFrame(H264.idr(), 0)
        b.core.onFrame(H264.p(2), 0)
        assertEquals(listOf(listOf(7, 8, 5), listOf(1)), b.link.nals())
        // Android Auto's first IDR takes the screen over once and clears the placeholder.
        assertEquals(1, b.link.takeovers)
        assertNull(b.link.placeholder)
        assertEquals(AaBridgeCore.Source.AA, b.core.activeSource)
    }

    @Test fun b4MediaGetsInitThenDataAndMusicStatusThenPauseOnStop() {
        val b = Bridge().start()
        val pcm = ByteArray(1920)
        b.core.onAudioStart(6)
        b.core.onAudioData(6, pcm, 0)
        b.core.onAudioData(6, pcm, 0)
        b.core.onAudioStop(6)
        assertEquals(
            listOf(CarlifeAudio.MEDIA_INIT, CarlifeAudio.MEDIA_DATA, CarlifeAudio.MEDIA_DATA, CarlifeAudio.MEDIA_PAUSE),
            b.link.audioTypes(),
        )
        // One module update at the first data, one at stop.
        assertEquals(listOf(3 to 1, 3 to 0), b.link.modules)
        // Two 1920-byte data chunks add up to 3840 bytes; init and pause add none.
        assertEquals(3840L, b.core.audioBytes)
    }

    @Test fun b5HeadUnitMicFeedsAndroidAuto() {
        val b = Bridge().start()
        assertTrue(b.core.onMicOpen())
        b.core.onHuMicData(ByteArray(640))
        b.core.onMicClose()
        // The head unit's mic recording is turned on at open and off at close, and the 640 bytes
        // in between reach Android Auto as one chunk.
        assertEquals(listOf(true, false), b.link.micRecord)
        assertEquals(1, b.peer.mic.size)
    }

    @Test fun b6RouteRaisesNaviAndTurnsReachTheHeadUnit() {
        val b = Bridge().start()
        b.core.onCarlifeSubscribe(listOf(MetaRelay.SUB_NAVI), true)
        b.core.onNavStatus(1)
        b.core.onNavTurn(AaNavTurn(3, "Main St", "TURN", null, null))
        b.core.onNavDistance(AaNavDistance(800, 60))
        // With navigation subscribed, route status 1 raises one module update, and the turn
        // carries the road and the distance.
        assertEquals(listOf(2 to 1), b.link.modules)
        assertEquals("Main St", b.link.turns.single().roadName)
        assertEquals(800, b.link.turns.single().remainDistance)
    }

    @Test fun b7TouchAndKeysFromTheHeadUnitReachAndroidAuto() {
        val b = Bridge().start()
        b.core.onCarlifeTouch(0, 100, 200)
        b.core.onCarlifeTouch(2, 110, 210)
        b.core.onCarlifeTouch(1, 120, 220)
        // Down, move and up reach Android Auto in order; the up's single point has id 0 at its own
        // coordinates.
        assertEquals(listOf(0, 2, 1), b.peer.touches.map { it.first })
        assertEquals(TouchPoint(0, 120, 220), b.peer.touches.last().third.single())
        b.core.onHardKey(16)
        b.core.onHardKey(6)
        // Of the two hard keys only one reaches Android Auto, and it arrives as 87.
        assertEquals(listOf(87), b.peer.keys)
    }

    @Test fun b8HeadUnitQuirksSetTranscodingAndMediaRate() {
        val b = Bridge().start()
        b.core.onHuInfo("Pioneer", "RM56E8B")
        b.core.onHuStatistic("20082114")
        // This head unit's name and statistic channel turn on transcoding and both quirk flags.
        assertTrue(b.core.transcodeEnabled && b.core.huPioneerRm56 && b.core.huVwCns2Delphi)
        b.core.onAudioData(6, ByteArray(1920), 0)
        val init = b.link.audio.first { it.second == CarlifeAudio.MEDIA_INIT }.third
        // The first media data's init carries initBody(22050, 2, 16).
        assertTrue(init.contentEquals(CarlifeAudio.initBody(22050, 2, 16)))
    }
}
