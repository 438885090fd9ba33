/*
 * Composes single overlays and home cards in an off-screen ImageComposeScene and checks what they
 * show and what they send back. The events come through Robolectric shadows, the app's
 * notification listener service, and the car and embed hosts. scene re-inits LauncherModel and
 * provides the context, metrics, palette and accent as composition locals, so a composable draws
 * with the model's current settings. Nodes are found and clicked through semantics by their exact
 * text or content description. Each test that starts CarAppHost or EmbedHost stops it and waits
 * for IDLE before returning.
 */
package com.torravel.headswap.launcher

import android.Manifest
import android.app.Notification
import android.graphics.SurfaceTexture
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.Surface
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAppCatalog
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarUi
import com.torravel.headswap.carapp.awaitCar
import com.torravel.headswap.carapp.installNavigator
import com.torravel.headswap.dex.DexState
import com.torravel.headswap.notify.HeadswapNotificationListener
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTransportControls
import standin.navigator.NavigatorService

/** The overlays and the home cards as the launcher composes them, driven by taps. */
@RunWith(RobolectricTestRunner::class)
class OverlaysUiTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Density 1 makes one dp one pixel, so the 1280 by 720 given to LauncherSpecs and to the scene
     * agree; init runs first, so railSize and palette reflect the current prefs.
     */
    private fun scene(content: @Composable () -> Unit): ImageComposeScene {
        LauncherModel.init(app)
        val d = Density(1f)
        val m = LauncherMetrics(LauncherSpecs.forSize(1280, 720, LauncherModel.railSize, false), d)
        return ImageComposeScene(1280, 720, d) {
            CompositionLocalProvider(LocalContext provides app, LocalMetrics provides m,
                LocalPalette provides LauncherModel.palette, LocalAccent provides LauncherModel.palette.accent, content = content)
        }.also { it.render() }
    }

    /**
     * hasText needs one text entry equal to t; has and tap below need one content description
     * equal to the string.
     */
    private fun ImageComposeScene.hasText(t: String) = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }

    private fun ImageComposeScene.tap(desc: String) {
        val node = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d == desc } == true }
        // The click action is invoked through semantics rather than a pointer event, so bounds and
        // hit testing play no part; first throws when nothing matches.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    @Test fun aPostedNotificationPopsOpensInTheShadeAndIsDismissed() {
        LauncherModel.areaRect = Rect(100f, 0f, 1280f, 720f)
        LauncherModel.statusBottom = 40f
        val s = scene { NotificationsOverlay() }
        // The app's listener service is built and handed the post directly, and awaitCar waits
        // until NotificationsRepo holds it before the frame is drawn.
        val listener = Robolectric.buildService(HeadswapNotificationListener::class.java).create().get()
        val n = Notification.Builder(app, "c").setContentTitle("Ann").setContentText("See you at 8").build()
        listener.onNotificationPosted(StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, n, Process.myUserHandle(), null, 1000), null)
        awaitCar { NotificationsRepo.items.isNotEmpty() }
        s.render()
        assertEquals("com.chat", NotificationsRepo.headsUp?.item?.entry?.pkg)
        // The heads-up is found by its sender-and-text description; tapping it opens the shade,
        // where the dismiss control empties the list.
        s.tap("Ann: See you at 8")
        assertTrue(NotificationsRepo.shadeOpen)
        s.render()
        s.tap(app.getString(R.string.l_notif_dismiss))
        assertTrue(NotificationsRepo.items.isEmpty())
    }

    @Test fun theNavigatorsManeuverArrivalAndActionsShowOverItsWindowAndATapReachesIt() {
        // installNavigator sets up the test navigator, whose heard list records what reaches it
        // through the car host.
        val nav = installNavigator(app)
        // The host gets a 1280 by 720 surface before start, and awaitCar waits for its UI to
        // become a Nav one.
        CarAppHost.setSurface(Surface(SurfaceTexture(0)), 1280, 720)
        CarAppHost.start(app, CarAppCatalog.usable(app, NavigatorService.PACKAGE)!!)
        awaitCar { CarAppHost.ui is CarUi.Nav }
        LauncherModel.init(app)
        LauncherModel.area = Area.Navigator
        LauncherModel.areaRect = Rect(0f, 0f, 1280f, 720f)
        // The embedded nav slot is marked car-hosted and READY by hand, with no app window behind
        // it; both flags are reset at the end.
        EmbedHost.nav.carHost = true
        EmbedHost.nav.status = EmbedStatus.READY
        val s = scene { NavHostOverlay() }
        // The distance and time come from the navigator's Nav UI; the Next turn click comes back
        // to it as click Next turn.
        assertTrue(s.hasText("850 m") && s.hasText("5 min"))
        s.tap("Next turn")
        awaitCar { "click Next turn" in nav.heard }
        s.close()
        CarAppHost.stop()
        awaitCar { CarAppHost.status == CarAppHost.Status.IDLE }
        // The overlay set the host's areas; these are its defaults for a 1280 px surface.
        CarAppHost.setAreas(461, 128, 0)
        // Idling the main looper runs whatever is still queued on the main thread before the flags
        // are reset.
        shadowOf(Looper.getMainLooper()).idle()
        EmbedHost.nav.carHost = false
        EmbedHost.nav.status = EmbedStatus.IDLE
    }

    @Test fun aTapAndADragOnTheHostedNavigatorsMapReachTheNavigator() {
        val nav = installNavigator(app)
        // A display is registered and stored in DexState before want asks EmbedHost for the
        // navigator's Main activity at 1280 by 720.
        DexState.displayId = ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi")
        EmbedHost.appContext = app
        EmbedHost.want(EmbedHost.nav, "${NavigatorService.PACKAGE}/Main", 1280, 720)
        // Android hands the layer's TextureView its texture when it draws on hardware; Robolectric doesn't draw.
        EmbedHost.textureAvailable(EmbedHost.nav, SurfaceTexture(0))
        awaitCar { nav.heard.any { it.startsWith("surface") } }
        val s = scene { EmbedLayer(EmbedHost.nav, Rect(0f, 0f, 1280f, 720f), shown = true, interactive = true, rounded = false,
            background = Color.Black, starting = "", onCardTap = null) }
        // A press and release at one point reach the navigator as a map click; a press, five 30 px
        // steps left to 490 and a release reach it as a map scroll.
        s.sendPointerEvent(PointerEventType.Press, Offset(640f, 360f))
        s.sendPointerEvent(PointerEventType.Release, Offset(640f, 360f))
        awaitCar { nav.heard.any { it.startsWith("map click") } }
        s.sendPointerEvent(PointerEventType.Press, Offset(640f, 360f))
        for (i in 1..5) s.sendPointerEvent(PointerEventType.Move, Offset(640f - 30 * i, 360f))
        s.sendPointerEvent(PointerEventType.Release, Offset(490f, 360f))
        awaitCar { nav.heard.any { it.startsWith("map scroll") } }
        s.close()
        // want with null and a zero size drops the embedded window before the car host is stopped
        // and awaited to IDLE.
        EmbedHost.want(EmbedHost.nav, null, 0, 0)
        CarAppHost.stop()
        awaitCar { CarAppHost.status == CarAppHost.Status.IDLE }
    }

    private fun ImageComposeScene.has(desc: String) = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(desc) == true }

    @Test fun aTrackInASessionShowsInTheMusicCardAndPlayReachesTheSession() {
        // The permission is granted before the paused com.player controller titled Song is added
        // to the session manager and chosen as the music player.
        shadowOf(app).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL)
        val c = MediaController(app, MediaSession(app, "t").sessionToken)
        shadowOf(c).setPackageName("com.player")
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        LauncherModel.init(app)
        LauncherModel.chooseMusicPlayer("com.player")
        // The Light theme: the card stays dark, so its title is drawn light.
        val s = scene { CompositionLocalProvider(LocalPalette provides Palettes.LIGHT) { MusicCard(Modifier.size(600.dp, 300.dp)) } }
        s.render()
        s.tap(app.getString(R.string.l_play))
        // Play on the paused session arrives as ACTION_PLAY on its transport controls.
        assertEquals(PlaybackState.ACTION_PLAY, Shadow.extract<ShadowTransportControls>(c.transportControls).lastPerformedAction)
        assertTrue(s.has("Song"))
        val title = s.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Song" } == true }.boundsInRoot
        val px = s.render().toComposeImageBitmap().toPixelMap()
        // The pixel row through the title's centre must hold at least one pixel with luminance
        // above 0.8.
        assertTrue((title.left.toInt() until title.right.toInt()).any { x -> px[x, title.center.y.toInt()].luminance() > 0.8f })
        s.close()
    }

    /** Robolectric's telecom answers with no trace; this one notes the answer the phone card sends. */
    @Implements(TelecomManager::class)
    class AnsweringTelecom : ShadowTelecomManager() {
        /**
         * Set by the overridden acceptRingingCall, which records the answer and does nothing else.
         */
        var answered = false
        @Implementation override fun acceptRingingCall() { answered = true }
    }

    /**
     * Config installs AnsweringTelecom for TelecomManager, so the system service read below is
     * that shadow.
     */
    @Test @Config(shadows = [AnsweringTelecom::class])
    fun aRingingCallShowsThePillAndThePhoneCardAndAnsweringIsSent() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS)
        LauncherModel.init(app)
        PhoneController.tick(app)
        // The telephony shadow reports RINGING with the number, which the card shows; the tap on
        // the accept control must reach acceptRingingCall.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+79001234567")
        val s = scene {
            Column {
                PhoneCard(Modifier.size(400.dp, 200.dp), RectangleShape)
                CallNowPill(LocalMetrics.current, 20.dp)
            }
        }
        assertTrue(s.has("+79001234567"))
        s.tap(app.getString(R.string.l_accept))
        assertTrue(Shadow.extract<AnsweringTelecom>(app.getSystemService(TelecomManager::class.java)).answered)
        s.close()
    }
}
