package com.torravel.headswap

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaTranscoder
import com.torravel.headswap.aa.H264
import com.torravel.headswap.aa.TranscodeOutput
import com.torravel.headswap.aa.MicMode
import com.torravel.headswap.aa.VideoMode
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.aa.MetaRelay
import com.torravel.headswap.stubs.AaServerStandIn
import com.torravel.headswap.ui.HeadswapStatus
import com.torravel.headswap.stubs.HeadUnitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowAudioRecord
import java.io.Closeable
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * NoCodec replaces AaTranscoder.start in every test here, so turning transcoding on never reaches
 * a hardware codec.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeServiceTest.NoCodec::class])
class BridgeServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The phone's hardware codecs, which Robolectric lacks: the transcoder starts and codes nothing; its output is the test's. */
    @Implements(AaTranscoder::class)
    class NoCodec {
        // The AaTranscoder instance this shadow stands in for.
        @RealObject lateinit var real: AaTranscoder
        // start only copies the transcoder's private out field into the companion, so a test can
        // push encoder frames as if a codec had produced them.
        @Implementation fun start() { out = ReflectionHelpers.getField(real, "out") }
        // Volatile, so a write from whichever thread starts the transcoder is seen by the polling
        // test thread.
        companion object { @Volatile var out: TranscodeOutput? = null }
    }

    private fun logged(text: String) = until(text) { AppLog.lastLines().any { it.contains(text) } }

    /**
     * Set by wireless and used by stop; stop before any wireless call throws, because the lateinit
     * is still unset.
     */
    private lateinit var svc: ServiceController<BridgeService>

    /** The bridge listening for the car on Wi-Fi, then the car's head unit connected. */
    private fun wireless(hu: HeadUnitStandIn = HeadUnitStandIn()): HeadUnitStandIn {
        svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO)).create().startCommand(0, 1)
        // The head unit connects only after the service reports that it is listening, so the
        // connect cannot come before the listener exists.
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        return hu.start()
    }

    private fun stop(vararg standIns: Closeable) {
        svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
        standIns.forEach { it.close() }
    }

    /**
     * Polls f every 50 ms until it is true, failing with what after ms milliseconds, 10 s by
     * default.
     */
    private fun until(what: String, ms: Long = 10_000, f: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!f()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    /**
     * No action and no USB accessory: the service still posts its foreground notification, then
     * stops itself and reports that status.
     */
    @Test fun plainStartWithoutAccessoryShowsTheNotificationAndStops() {
        val svc = Robolectric.buildService(BridgeService::class.java, Intent()).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertEquals("нет USB-аксессуара", CarLifeState.status)
    }

    /** The head unit on Wi-Fi with no Android Auto server; [check] while the car is connected. */
    private fun carWithout(check: () -> Unit) {
        val hu = wireless()
        try { hu.await("auth ok"); check() } finally { stop(hu) }
    }

    @Test fun headUnitCertificateThatFailsToLoadIsTheHomesSetupErrorAndStopsTheBridge() {
        // A certSet of "none" makes the head unit's certificate fail to load; AaState.cert below
        // shows the name back.
        AaPrefs(app).certSet = "none"
        carWithout {
            // peekNextStartedService shows the next intent the app started without consuming it;
            // here that is the service asking itself to stop.
            until("stop asked") { shadowOf(app).peekNextStartedService()?.action == BridgeService.ACTION_STOP }
            assertEquals("нет (none)", AaState.cert)
            assertNotNull(AaState.setupError)
        }
    }

    @Test fun wirelessCarGetsAndroidAutoVideoSendsTouchesAndStopEndsIt() {
        val aa = AaServerStandIn()
        AaPrefs(app).progressSeconds = true
        // Keeps a local controller that shadows the svc field, so this test stops the service
        // itself rather than through stop.
        val svc = Robolectric.buildService(BridgeService::class.java, Intent(BridgeService.ACTION_WIFI_B_AUTO))
            .create().startCommand(0, 1)
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        val hu = HeadUnitStandIn().start()
        try {
            // Android Auto's IDR, tens of kB as a phone's encoder makes it, and its P frames (the placeholder's IDR, a few kB, only if it came first)
            hu.await("auth ok", "video \\d{5} B nal=\\[7, 8, 5]", "nal=\\[1]")
            // It listens on every interface; Settings reads the link, the notification the home's state.
            assertTrue(ShadowLog.getLogs().any { it.msg.contains("WL tcp bind ") && it.msg.contains("addr=0:0:0:0:0:0:0:0") })
            // progressSeconds was set before the start, and the metadata relay's progress unit
            // reads 1.
            assertEquals(1, MetaRelay.PROGRESS_UNIT)
            // Idling the main looper for a second lets the delayed wireless state and notification
            // updates run before they are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(app.getString(R.string.wl_state_connected), CarLifeState.wireless)
            // single fails if the service posted more than one notification.
            val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals(listOf(app.getString(R.string.home_title_ok), HeadswapStatus.current(app).notifText.get(app)),
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it).toString() })
            // The bridge sends GO_TO_DESKTOP to the head unit; the tap that follows is checked
            // only for arriving at Android Auto as an input touch.
            BridgeService.requestHuDesktop(svc.get())
            hu.await("<- GO_TO_DESKTOP")
            hu.tap(640, 360)
            until("touch at Android Auto") { aa.events.any { it.startsWith("input touch") } }
            svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
            // One stop closes the head unit's command channel and ends Android Auto's session with
            // a byebye; only after both is running false.
            hu.await("CMD closed")
            until("Android Auto session ended") { aa.events.any { it.startsWith("byebye") } }
            assertFalse(CarLifeState.running)
        } finally {
            hu.close(); aa.close()
        }
    }

    @Test fun bridgeStoppedDuringAWirelessSessionAndStartedAgainAtOnceTakesTheNextHeadUnitOnItsOwnListener() {
        val aa = AaServerStandIn()
        val first = wireless(HeadUnitStandIn(configDelayMs = 1_500))   // Android Auto's discovery waits for its config
        until("Android Auto connected") { aa.events.any { it.startsWith("auth complete") } }
        // Stop and restart go out back to back while the first head unit still holds its link; the
        // restart must open a listener of its own.
        svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
        AaPrefs(app).progressSeconds = true
        svc.withIntent(Intent(BridgeService.ACTION_WIFI_B_AUTO)).startCommand(0, 3)
        // The first head unit closes only after the restart, so the old session's end overlaps the
        // new listener's start.
        first.close()
        // Within 2 s, the stopped bridge's Android Auto session has to end.
        until("the stopped bridge's Android Auto ended, not waiting for a config", 2_000) { aa.events.any { it.startsWith("session ended") } }
        until("listener") { CarLifeState.carNet == "жду ГУ" }
        val hu = HeadUnitStandIn().start()
        try {
            hu.await("auth ok", "video \\d{5} B nal=\\[7, 8, 5]")
            assertEquals(1, MetaRelay.PROGRESS_UNIT)
            assertEquals(emptyList<String>(), AppLog.lastLines().filter { it.contains("не открылся") })   // no second listener for the stopped bridge
        } finally {
            stop(hu, aa)
        }
    }

    @Test fun androidAutosSoundReachesTheHeadUnitAndACallPausesItsMusic() {
        // Phone-state permission is granted so that the ringing call set below can be observed by
        // the bridge.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        AaPrefs(RuntimeEnvironment.getApplication()).ownIdr = true
        val aa = AaServerStandIn()
        val hu = wireless(HeadUnitStandIn(channel = "20082122"))  // a VW CNS3: told of calls
        try {
            // Media audio flows after the feature config request; the tap then brings TTS audio.
            hu.await("<- MD_FEATURE_CONFIG_REQUEST", "audio start MEDIA", "MEDIA MEDIA_DATA")
            hu.tap(640, 360)
            hu.await("audio start TTS", "TTS TTS_DATA")
            logged("повторный ключевой кадр через 2000 мс")
            // With ownIdr set in the prefs, the bridge logs its own IDR.
            logged("BRIDGE свой IDR: ")   // own IDRs on: the reference decoder is asked for
            hu.key(33)   // its voice key: Android Auto's assistant opens the microphone
            until("the head unit's microphone at Android Auto") { aa.micBytes.get() > 0 }
            // A ringing call has to make the bridge send MEDIA_PAUSE to a head unit of this
            // channel.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "123")
            hu.await("MEDIA MEDIA_PAUSE")
        } finally {
            stop(hu, aa)
        }
    }

    @Test fun headUnitThatPlaysSoundOverBluetoothIsOfferedNoAndroidAutoSoundThoughItsConfigComesAfterAndroidAutosRequest() {
        val aa = AaServerStandIn()
        // The config arrives 1.5 s late, so Android Auto's service discovery is answered before
        // the bridge knows that this head unit plays sound over Bluetooth.
        val hu = wireless(HeadUnitStandIn(btAudio = true, configDelayMs = 1_500))
        try {
            until("service discovery") { aa.events.any { it.startsWith("service discovery response") } }
            // Takes the channel list between the first "[" and "]" of the first discovery response
            // and splits it on ", ".
            val channels = aa.events.first { it.startsWith("service discovery response") }.substringAfter("[").substringBefore("]").split(", ")
            assertFalse(channels.toString(), "4" in channels || "6" in channels)   // no media, no speech sink
        } finally {
            stop(hu, aa)
        }
    }

    @Test fun videoSettingsGiveAndroidAutoItsScreenAndTranscodingAndThePhoneMicFeedsAndroidAuto() {
        val app = RuntimeEnvironment.getApplication()
        // The prefs are set before wireless starts the service, so the session reads them.
        AaPrefs(app).apply { transcode = true; micMode = MicMode.PHONE; videoMode = VideoMode.WIDE_2_1; aaDensity = 200 }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read sleeps 20 ms and reports every requested byte as read, so the phone mic yields
        // a steady stream without real capture.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20); return sizeInBytes
            }
        })
        val aa = AaServerStandIn()
        val hu = wireless()
        try {
            logged("BRIDGE видео: режим перекодирование")
            // The response ends with dpi 200, which matches the aaDensity set above.
            until("the video mode's screen at Android Auto") { aa.events.any { it.endsWith("video margins 0x80 dpi 200") } }
            hu.key(33)
            until("the phone's microphone at Android Auto") { aa.micBytes.get() > 0 }
            // The encoder's first frame takes the head unit's screen over: the home reads Working.
            NoCodec.out!!.onEncoderFrame(H264.CONFIG + H264.idr(), true)
            assertEquals(app.getString(R.string.home_title_ok), HeadswapStatus.current(app).title.get(app))
        } finally {
            stop(hu, aa)
        }
    }

    @Test fun lostHeadUnitShowsTheReconnectCountdownWhileAndroidAutoStaysWarmThenItsEnd() {
        val aa = AaServerStandIn()
        val hu = wireless()
        try {
            hu.await("video \\d{5} B nal=\\[7, 8, 5]")
            // Dropping the head unit's link ends the CarLife session, while the home status shows
            // reconnecting.
            hu.close()
            until("session closed") { CarLifeState.status.startsWith("CarLife закрыт") }
            assertEquals(app.getString(R.string.home_title_reconnecting), HeadswapStatus.current(app).title.get(app))
            // 20 s allows the grace period to run out, after which running goes false.
            until("the grace ends", 20_000) { !CarLifeState.running }
        } finally {
            svc.withIntent(Intent(BridgeService.ACTION_WIFI_B_AUTO_OFF)).startCommand(0, 2)  // the car gone: no more listening
            stop(hu, aa)
        }
    }
}
