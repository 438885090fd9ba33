/*
 * Drives the launcher's phone card and music card through their controllers against Robolectric's
 * shadow system services. The phone test grants the call permissions and initialises the model and
 * controller. It then steps the shadow TelephonyManager through ringing, off-hook and idle,
 * reading the card model after each step, and finally checks that dial hands an outgoing call to
 * TelecomManager. The music test builds a MediaController with shadowed metadata and a paused
 * state and registers it with MediaSessionManager. It then checks what MusicController.refresh
 * stores and which transport action playPause sends.
 */
package com.torravel.headswap.launcher

import android.Manifest
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTransportControls

/** L7 and L8 through the controllers and their hosts. */
@RunWith(RobolectricTestRunner::class)
class PhoneMusicTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun ringingCallShowsTheCallerThenTheCallAndDialReachesTelecom() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE)
        // The model is initialised and the controller ticked once before any call state is set;
        // from then on the card is read back through currentPhoneModel after each change of the
        // shadow call state.
        LauncherModel.init(app)
        PhoneController.tick(app)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "+79001234567")
        assertEquals(PhoneCardModel.Incoming("+79001234567"), currentPhoneModel())
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "")
        // The off-hook broadcast carries an empty number, yet the card keeps the caller from the
        // ringing step, with 0 as its second value.
        assertEquals(PhoneCardModel.InCall("+79001234567", 0), currentPhoneModel())
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        // Going idle after the call leaves the card empty.
        assertEquals(PhoneCardModel.Empty, currentPhoneModel())
        PhoneController.dial(app, "+79007654321")
        val out = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls
        // single() requires exactly one outgoing call; the number is read from the part of its
        // address after the scheme.
        assertEquals("+79007654321", out.single().address.schemeSpecificPart)
    }

    @Test fun aTrackInAPlayersSessionShowsAndPlayPauseReachesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL)
        // The controller is built on a fresh session's token and given the player's package name
        // through its shadow, so refresh can pick it out by that package.
        val c = MediaController(app, MediaSession(app, "t").sessionToken)
        shadowOf(c).setPackageName("com.player")
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
        // Paused at position 0 with speed 1, so the stored playing flag must be false.
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        MusicController.refresh(app, "com.player")
        val st = MusicController.state
        assertEquals(listOf("com.player", "Song", "Band", false), listOf(st.pkg, st.title, st.artist, st.playing))
        // With the player paused, playPause sends ACTION_PLAY to the controller's transport
        // controls, which the shadow records as the last action.
        MusicController.playPause(app, null)
        assertEquals(PlaybackState.ACTION_PLAY,
            Shadow.extract<ShadowTransportControls>(c.transportControls).lastPerformedAction)
    }
}
