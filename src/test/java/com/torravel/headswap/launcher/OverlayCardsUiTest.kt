package com.torravel.headswap.launcher

import android.Manifest
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.telephony.TelephonyManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.torravel.headswap.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTransportControls

/**
 * The music card and the phone card, which draw on the home screen's CardBox: this moves into
 * src/test/java once HomeScreen and LauncherRoot are in the build. PhoneController registers its
 * call-state listener once per process, so the phone test goes with PhoneMusicTest's phone test.
 */
@RunWith(RobolectricTestRunner::class)
class OverlayCardsUiTest {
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

    private fun ImageComposeScene.has(desc: String) = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(desc) == true }

    private fun ImageComposeScene.tap(desc: String) {
        val node = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d == desc } == true }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        render()
    }

    @Test fun aTrackInASessionShowsInTheMusicCardAndPlayReachesTheSession() {
        shadowOf(app).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL)
        val c = MediaController(app, MediaSession(app, "t").sessionToken)
        shadowOf(c).setPackageName("com.player")
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        LauncherModel.init(app)
        LauncherModel.chooseMusicPlayer("com.player")
        val s = scene { MusicCard(Modifier.size(600.dp, 300.dp)) }
        s.render()
        s.tap(app.getString(R.string.l_play))
        assertEquals(PlaybackState.ACTION_PLAY, Shadow.extract<ShadowTransportControls>(c.transportControls).lastPerformedAction)
        assertTrue(s.has("Song"))
        s.close()
    }

    @Test fun aRingingCallShowsThePillAndThePhoneCard() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS)
        LauncherModel.init(app)
        PhoneController.tick(app)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+79001234567")
        val s = scene {
            Column {
                PhoneCard(Modifier.size(400.dp, 200.dp), RectangleShape)
                CallNowPill(LocalMetrics.current, 20.dp)
            }
        }
        assertTrue(s.has("+79001234567"))
        s.tap(app.getString(R.string.l_accept))
        s.close()
    }
}
