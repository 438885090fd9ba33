package com.torravel.headswap.launcher

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAppCatalog
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarUi
import com.torravel.headswap.carapp.awaitCar
import com.torravel.headswap.carapp.installNavigator
import com.torravel.headswap.notify.HeadswapNotificationListener
import standin.navigator.NavigatorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The overlays as the launcher composes them, driven by taps. */
@RunWith(RobolectricTestRunner::class)
class OverlaysUiTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun scene(content: @Composable () -> Unit): ImageComposeScene {
        LauncherModel.init(app)
        val d = Density(1f)
        val m = LauncherMetrics(LauncherSpecs.forSize(1280, 720, LauncherModel.railSize, false), d)
        return ImageComposeScene(1280, 720, d) {
            CompositionLocalProvider(LocalContext provides app, LocalMetrics provides m,
                LocalPalette provides LauncherModel.palette, LocalAccent provides LauncherModel.palette.accent, content = content)
        }.also { it.render() }
    }

    private fun ImageComposeScene.hasText(t: String) = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }

    private fun ImageComposeScene.tap(desc: String) {
        val node = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d == desc } == true }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    @Test fun aPostedNotificationPopsOpensInTheShadeAndIsDismissed() {
        LauncherModel.areaRect = Rect(100f, 0f, 1280f, 720f)
        LauncherModel.statusBottom = 40f
        val s = scene { NotificationsOverlay() }
        val listener = Robolectric.buildService(HeadswapNotificationListener::class.java).create().get()
        val n = Notification.Builder(app, "c").setContentTitle("Ann").setContentText("See you at 8").build()
        listener.onNotificationPosted(StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, n, Process.myUserHandle(), null, 1000), null)
        awaitCar { NotificationsRepo.items.isNotEmpty() }
        s.render()
        assertEquals("com.chat", NotificationsRepo.headsUp?.item?.entry?.pkg)
        s.tap("Ann: See you at 8")
        assertTrue(NotificationsRepo.shadeOpen)
        s.render()
        s.tap(app.getString(R.string.l_notif_dismiss))
        assertTrue(NotificationsRepo.items.isEmpty())
    }

    @Test fun theNavigatorsManeuverArrivalAndActionsShowOverItsWindowAndATapReachesIt() {
        val nav = installNavigator(app)
        CarAppHost.setSurface(Surface(SurfaceTexture(0)), 1280, 720)
        CarAppHost.start(app, CarAppCatalog.usable(app, NavigatorService.PACKAGE)!!)
        awaitCar { CarAppHost.ui is CarUi.Nav }
        LauncherModel.init(app)
        LauncherModel.area = Area.Navigator
        LauncherModel.areaRect = Rect(0f, 0f, 1280f, 720f)
        EmbedHost.nav.carHost = true
        EmbedHost.nav.status = EmbedStatus.READY
        val s = scene { NavHostOverlay() }
        assertTrue(s.hasText("850 m") && s.hasText("5 min"))
        s.tap("Next turn")
        awaitCar { "click Next turn" in nav.heard }
        s.close()
        CarAppHost.stop()
        awaitCar { CarAppHost.status == CarAppHost.Status.IDLE }
        // The overlay set the host's areas; these are its defaults for a 1280 px surface.
        CarAppHost.setAreas(461, 128, 0)
        shadowOf(Looper.getMainLooper()).idle()
        EmbedHost.nav.carHost = false
        EmbedHost.nav.status = EmbedStatus.IDLE
    }
}
