// Stand-in for another app's player under Robolectric (its media session's transport controls reach no session): play,
// pause, next and previous reach it, it plays on and its controller tells of it. Register it as a shadow.
package com.torravel.headswap.stubs

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTransportControls
import org.robolectric.util.ReflectionHelpers

@Implements(MediaController.TransportControls::class)
class Player : ShadowTransportControls() {
    private val c get() = ReflectionHelpers.getField<MediaController>(realTransportControls, "this$0")
    private fun state(s: Int) = shadowOf(c).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(s, 0, 1f).build().also { shadowOf(c).setPlaybackState(it) })
    private fun got(what: String) = println("START player ${c.packageName}: $what")
    @Implementation override fun play() { super.play(); got("play"); state(PlaybackState.STATE_PLAYING) }
    @Implementation override fun pause() { super.pause(); got("pause"); state(PlaybackState.STATE_PAUSED) }
    @Implementation override fun skipToNext() { super.skipToNext(); skip(1) }
    @Implementation override fun skipToPrevious() { super.skipToPrevious(); skip(-1) }
    private fun skip(by: Int) {
        // The player's queue: the tracks played in it so far.
        val q = tracks[c.packageName].orEmpty()
        val at = q.indexOfFirst { it.getString(MediaMetadata.METADATA_KEY_TITLE) == c.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) }
        val m = q.getOrNull(Math.floorMod(at + by, q.size.coerceAtLeast(1))) ?: return got(if (by > 0) "next" else "previous")
        got("${if (by > 0) "next" else "previous"}: ${m.getString(MediaMetadata.METADATA_KEY_TITLE)}")
        shadowOf(c).setMetadata(m); shadowOf(c).executeOnMetadataChanged(m); state(PlaybackState.STATE_PLAYING)
    }
    companion object { val tracks = HashMap<String, MutableList<MediaMetadata>>(); val sessions = HashMap<String, MediaController>() }
}
