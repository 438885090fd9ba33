package com.torravel.headswap.dex

import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.media.session.PlaybackState
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.InputEvent
import android.view.MotionEvent
import android.view.Surface
import com.torravel.headswap.BridgeService
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaTranscoder
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.aa.DesktopNavHints
import com.torravel.headswap.aa.DesktopVideoGeometry
import com.torravel.headswap.aa.CarlifeLink
import com.torravel.headswap.AnnexB
import com.torravel.headswap.Msg
import com.torravel.headswap.aa.H264
import com.torravel.headswap.aa.au
import com.torravel.headswap.aa.SurfaceVideoInput
import com.torravel.headswap.aa.TouchPoint
import com.torravel.headswap.aa.TranscodeOutput
import com.torravel.headswap.aa.VideoTranscoder
import com.torravel.headswap.stubs.HeadUnitStandIn
import com.torravel.headswap.stubs.DisplayMotionEvent
import com.torravel.headswap.stubs.MediaKeySession
import com.torravel.headswap.stubs.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.ServerSocketChannel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DisplayMotionEvent::class, DesktopBridgeTest.SurfaceEncoder::class, DesktopBridgeTest.UsbStream::class,
    MediaKeySession::class, Player::class])
class DesktopBridgeTest {
    /** The phone's hardware encoder, which Robolectric lacks: its input surface, and its output left to the test. */
    @Implements(AaTranscoder::class)
    class SurfaceEncoder {
        /**
         * The AaTranscoder this shadow stands in for; start reads its private out field.
         */
        @RealObject lateinit var real: AaTranscoder
        /**
         * Publishes the real transcoder's output sink so the test can push encoder config and
         * frames into the bridge. desktopOnHeadUnit waits for it to be non-null.
         */
        @Implementation fun start() { out = ReflectionHelpers.getField(real, "out") }
        /**
         * A surface on a dummy texture stands in for the encoder's input, so the desktop has
         * somewhere to draw.
         */
        @Implementation fun getSurfaceInput(): SurfaceVideoInput = object : SurfaceVideoInput { override val surface = Surface(SurfaceTexture(0)) }
        companion object { @Volatile var out: TranscodeOutput? = null }
    }


    /** The USB accessory's stream: the phone's end of a loopback connection, as the accessory's file. */
    @Implements(UsbManager::class)
    class UsbStream : ShadowUsbManager() {
        /**
         * Throws if no car is plugged in, because phone is set only by plugIn.
         */
        @Implementation override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor = phone!!
        companion object { @Volatile var phone: ParcelFileDescriptor? = null }
    }

    companion object {
        /** Access as activation leaves it (the desktop's permissions and the lease), and the :delegated process answering
         *  the binding with its engine on [gateway]. */
        internal fun activeEngine(gateway: IDelegatedInputGateway, vararg more: String): DelegatedBootstrapState.Lease {
            // The permissions come first and the bind is mapped next, so that begin finds both in
            // place.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(
                DelegatedDesktopAccess.ADD_TRUSTED_DISPLAY, DelegatedDesktopAccess.INJECT_EVENTS,
                DelegatedDesktopAccess.REAL_GET_TASKS, DelegatedDesktopAccess.MEDIA_CONTENT_CONTROL, *more,
            )
            // Any bind to DelegatedDesktopService is answered in-process with the delegated engine
            // built around the given gateway.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, DelegatedDesktopService::class.java), DexUserService.forDelegated(app, gateway),
            )
            // The caller must pass the returned lease to end, or the next test starts with access
            // still held.
            return DelegatedDesktopAccess.begin {}
        }

        /** The car on the other end of the accessory's stream, plugged in. */
        internal fun plugIn(channel: String = "20000000"): HeadUnitStandIn {
            val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            val hu = HeadUnitStandIn(usb = Socket(InetAddress.getLoopbackAddress(), (server.localAddress as InetSocketAddress).port), channel = channel)
            // One accept gives the phone's end. The listener is closed right after, since only one
            // connection is wanted.
            val phone = server.accept().also { server.close() }
            // The socket channel's private fd field is read by reflection so the accessory file
            // reads and writes the loopback connection.
            UsbStream.phone = ParcelFileDescriptor(phone.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(phone) as FileDescriptor)
            val accessory = UsbAccessory("StandIn", "HU-1", null, "1.0", null, "1")
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))
                .apply { setAttachedUsbAccessory(accessory); grantPermission(accessory) }
            return hu
        }
    }

    /** The main process's gateway as the delegated engine sees it. */
    internal class Gateway : IDelegatedInputGateway.Stub() {
        /**
         * Both lists are filled over the binder. events is locked on both sides because injection
         * and the test's reads can run on different threads.
         */
        val events = mutableListOf<InputEvent>()
        val children = mutableListOf<Int>()
        override fun registerParent(displayId: Int, token: IBinder, width: Int, height: Int) {}
        override fun registerChild(parentId: Int, displayId: Int, token: IBinder, width: Int, height: Int) { children += displayId }
        override fun resizeDisplay(displayId: Int, token: IBinder, width: Int, height: Int) {}
        override fun unregisterDisplay(displayId: Int, token: IBinder) {}
        /**
         * Returning -1 means no device display is ever created here.
         */
        override fun createDeviceDisplay(surface: Surface, name: String, width: Int, height: Int, density: Int, flags: Int, owner: IBinder) = -1
        override fun resizeDeviceDisplay(displayId: Int, width: Int, height: Int, density: Int) {}
        override fun releaseDeviceDisplay(displayId: Int) {}
        override fun injectInput(displayId: Int, token: IBinder, event: InputEvent, actionButton: Int) { synchronized(events) { events += event } }
        override fun childTaskState(displayId: Int, token: IBinder, packageName: String) = 0
        override fun childTaskPackages(displayId: Int, token: IBinder): Array<String>? = null
        override fun childFullscreen(displayId: Int, token: IBinder, packageName: String) = 0
    }

    /** The head unit's link whose encoder draws from a surface, as the CarLife session hands it to the core. */
    internal class SurfaceLink : CarlifeLink {
        /**
         * video collects each payload the core sends, and audio records only each packet's type,
         * in a list that is safe to add to from several threads.
         */
        val video = mutableListOf<ByteArray>()
        val audio: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
        /**
         * Set when the core asks for an encoder, so the test can feed encoder output as the head
         * unit's encoder would.
         */
        @Volatile var output: TranscodeOutput? = null
        override fun sendVideo(payload: ByteArray) = video.add(payload)
        override fun sendAudio(channel: Int, type: Int, payload: ByteArray) = audio.add(type)
        override fun sendModuleStatus(module: Int, status: Int) = true
        override fun showPlaceholder(text: String) {}
        override fun hidePlaceholder() {}
        override fun createSurfaceEncoder(out: TranscodeOutput): VideoTranscoder {
            output = out
            // An inert transcoder whose only use is its input surface.
            return object : VideoTranscoder {
                override val surfaceInput = object : SurfaceVideoInput { override val surface = Surface(SurfaceTexture(0)) }
                override fun feedConfig(annexB: ByteArray) {}
                override fun feedFrame(annexB: ByteArray, ptsUs: Long) {}
                override fun requestSyncFrame() {}
                override fun resetDecoder() {}
                override fun stop() {}
                override fun statsLine() = ""
            }
        }
    }

    @Test
    fun desktopConnectorPutsTheDelegatedDesktopOnTheHeadUnitAndPassesItsTouches() {
        val app = RuntimeEnvironment.getApplication()
        val gateway = Gateway()
        val lease = activeEngine(gateway)
        try {
            // The core uses desktop geometry, and its send callback ignores everything.
            val core = AaBridgeCore({ _, _ -> }).apply { videoMode = DesktopVideoGeometry }
            val link = SurfaceLink()
            val connector = DelegatedDexConnector(app, core)
            connector.start()
            // Idling the main looper delivers the bind answer before the core attaches the car.
            shadowOf(Looper.getMainLooper()).idle()
            core.onCarlifeAttached(link)
            core.onCarlifeStart()
            // A positive display id means the engine has built the desktop.
            await { DexState.displayId > 0 }
            // The config unit carries a 1600×900 SPS and the PPS, and the IDR follows as a key
            // frame.
            link.output!!.onEncoderConfig(au(sps(1600, 900), H264.PPS))
            link.output!!.onEncoderFrame(H264.idr(), true)
            // SPS (7), PPS (8) and IDR (5) leave together as a single payload.
            assertEquals(listOf(listOf(7, 8, 5)), link.video.map { AnnexB.nalTypes(it) })
            // Input opens once the connector hears of the first frame on the head unit.
            await { DexState.running }
            // Pointer 0 at (800, 450), the middle of the 1600×900 desktop.
            connector.sendTouch(MotionEvent.ACTION_DOWN, 0, listOf(TouchPoint(0, 800, 450)))
            // The check runs under the same lock the gateway adds under.
            await { synchronized(gateway.events) { gateway.events.isNotEmpty() } }
            assertTrue(gateway.events.first() is MotionEvent)
            connector.stop {}
        } finally {
            DelegatedDesktopAccess.end(lease)
        }
    }

    @Test
    fun bridgeServiceInDesktopModeSendsTheDesktopsVideoAndSoundToTheHeadUnitOverUsb() {
        val app = RuntimeEnvironment.getApplication()
        // The bridge mode is saved before the service is created.
        AaPrefs(app).bridgeMode = BridgeMode.DESKTOP
        // The extra permission lets the desktop's sound capture start along with the engine.
        val lease = activeEngine(Gateway(), DesktopAudioPolicy.PERMISSION)
        // The phone plays music: the playback capture hears its tone.
        Player.play(app, "com.player", "Artist", "Song")
        val hu = plugIn()
        // The launcher's rail, shown.
        val railHidden = mutableListOf<Boolean>()
        // The rail stub only records hide requests and always reports itself shown.
        DesktopKeys.rail = object : DesktopKeys.Rail {
            override fun setHidden(hide: Boolean) { railHidden += hide }
            override fun hidden() = false
        }
        // startCommand with start id 1 brings the bridge up on the accessory that plugIn attached.
        val svc = Robolectric.buildService(BridgeService::class.java, Intent()).create().startCommand(0, 1)
        hu.start()
        try {
            // The head unit asks for 1280×720: the desktop's display and encoder take that size.
            desktopOnHeadUnit()
            hu.await("video \\d{2,3} B nal=\\[7, 8, 5]", "audio start MEDIA", "MEDIA MEDIA_DATA")
            // A hosted navigator's turns go to the bridge while the session runs.
            assertTrue(DesktopNavHints.target is AaBridgeCore)
            // The head unit's swipe toward the rail hides it.
            await { DexState.running }
            hu.touch(Msg.TOUCH_ACTION_DOWN, 400, 360)
            // The touch moves left from x 400 through 300 and 200 at y 360.
            for (x in listOf(300, 200)) hu.touch(Msg.TOUCH_ACTION_MOVE, x, 360)
            hu.touch(Msg.TOUCH_ACTION_UP, 200, 360)
            // Exactly one hide request, and no show, follows the swipe.
            await { railHidden == listOf(true) }
            // ACTION_STOP ends the session, and the navigator's turn target is cleared with it.
            svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
            await { DesktopNavHints.target == null }
        } finally {
            hu.close()
            // Clears the audio source that the player's playback fed to capture, so it does not
            // leak into later tests.
            ShadowAudioRecord.clearSource()
            DelegatedDesktopAccess.end(lease)
        }
    }

    @Test
    fun headUnitMusicControlAndAUsbDetachPauseAndResumeTheDesktopsPlayer() {
        val app = RuntimeEnvironment.getApplication()
        AaPrefs(app).bridgeMode = BridgeMode.DESKTOP
        val lease = activeEngine(Gateway(), DesktopAudioPolicy.PERMISSION)
        val player = Player.play(app, "com.player", "Artist", "Song")
        fun playing() = player.playbackState?.state == PlaybackState.STATE_PLAYING
        // A Desay G6S head unit (channel 20622116): its return to CarLife's music resumes the player that its own source paused.
        var hu = plugIn("20622116")
        val svc = Robolectric.buildService(BridgeService::class.java, Intent()).create().startCommand(0, 1)
        hu.start()
        try {
            desktopOnHeadUnit()
            // music(0) is followed by the player pausing, and music(1) by it playing again.
            hu.music(0)
            await { !playing() }
            hu.music(1)
            await { playing() }
            // The cable pulled: the player pauses; plugged in again, it plays on once the desktop and its sound are back.
            hu.close()
            // Closing the socket and detaching the accessory together are what the bridge sees as
            // a pulled cable.
            shadowOf(app.getSystemService(UsbManager::class.java)).setAttachedUsbAccessory(null)
            await { !playing() }
            // Clears the old encoder's sink so that desktopOnHeadUnit waits for the new session's
            // encoder and not the stale one.
            SurfaceEncoder.out = null
            hu = plugIn()
            // A second start command (id 2) makes the service pick up the newly attached
            // accessory.
            svc.startCommand(0, 2)
            hu.start()
            desktopOnHeadUnit()
            await { playing() }
            svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 3)
        } finally {
            hu.close()
            ShadowAudioRecord.clearSource()
            DelegatedDesktopAccess.end(lease)
        }
    }

    /** The desktop's first frame from its encoder, then its sound capture running. */
    private fun desktopOnHeadUnit() {
        // The display and the encoder must both exist before encoder output can be pushed.
        await { DexState.displayId > 0 && SurfaceEncoder.out != null }
        SurfaceEncoder.out!!.onEncoderConfig(au(sps(1280, 720), H264.PPS))
        SurfaceEncoder.out!!.onEncoderFrame(H264.idr(), true)
        // Sound capture starts only after the first frame is out.
        await { DesktopAudioState.running }
    }

    /** The SPS of a baseline [w]×[h] stream (whole macroblocks, the last row cropped to [h]), as the car's encoder would give. */
    private fun sps(w: Int, h: Int): ByteArray {
        // The SPS fields are written as a bit string: u writes v in n bits, and ue writes
        // exp-Golomb, so ue(2) gives 3 = "11" with one leading zero, "011".
        val bits = StringBuilder()
        fun u(v: Int, n: Int) { bits.append(Integer.toBinaryString(v).padStart(n, '0')) }
        fun ue(v: Int) { val b = Integer.toBinaryString(v + 1); bits.append("0".repeat(b.length - 1)).append(b) }
        // Height is rounded up to whole 16-line macroblock rows. For 900 that is 57 rows = 912
        // lines, and the crop is (912−900)/2 = 6, counted in two-line units. For 720 the rows fit
        // exactly and there is no crop.
        val rows = (h + 15) / 16; val crop = (rows * 16 - h) / 2
        // In order: profile 66 (baseline), the constraint flags, level 40, SPS id 0,
        // log2_max_frame_num − 4 = 0, picture order type 2, one reference frame, no frame-num
        // gaps, width − 1 and height − 1 in macroblocks (1600 gives 99), frame-only coding and
        // direct 8×8 inference.
        u(66, 8); u(0xC0, 8); u(40, 8); ue(0); ue(0); ue(2); ue(1); u(0, 1); ue(w / 16 - 1); ue(rows - 1); u(1, 1); u(1, 1)
        // With cropping, left, right and top are 0, and only the bottom is cut.
        if (crop > 0) { u(1, 1); ue(0); ue(0); ue(0); ue(crop) } else u(0, 1)
        // No VUI, then the stop bit, then zero padding to a whole byte.
        u(0, 1); bits.append('1')
        while (bits.length % 8 != 0) bits.append('0')
        // 0x67 is the NAL header of an SPS, type 7.
        return byteArrayOf(0x67) + bits.chunked(8).map { it.toInt(2).toByte() }
    }

    private fun await(condition: () -> Boolean) {
        // Thirty seconds covers service startup, binds and socket traffic. A timeout reports the
        // desktop's status and error.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "desktop: ${DexState.status} ${DexState.error}" }
            // idleFor advances the main looper's clock, so delayed posts also run, and the sleep
            // gives background threads time to move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
