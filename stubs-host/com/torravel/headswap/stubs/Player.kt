// Stand-in for another app's player under Robolectric (its media session's transport controls reach no session): play,
// pause, next and previous reach it, it plays on and its controller tells of it; what it plays is what the phone's audio
// capture records, read at the record's rate (see [capture]). Register it as a shadow.
package com.torravel.headswap.stubs

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.PlaybackInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTransportControls
import org.robolectric.util.ReflectionHelpers

@Implements(MediaController.TransportControls::class)
class Player : ShadowTransportControls() {
    private val c get() = ReflectionHelpers.getField<MediaController>(realTransportControls, "this$0")
    private fun state(s: Int) = shadowOf(c).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(s, 0, 1f).build().also {
        shadowOf(c).setPlaybackState(it); sounding = s == PlaybackState.STATE_PLAYING })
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
    companion object {
        val tracks = HashMap<String, MutableList<MediaMetadata>>()

        /** [pkg]'s player plays a track, locally and as media, in its media session (one per player: a later track plays in it). */
        fun play(app: Context, pkg: String, artist: String, title: String): MediaController {
            val manager = app.getSystemService(MediaSessionManager::class.java)!!
            val known = manager.getActiveSessions(null).firstOrNull { it.packageName == pkg }
            val c = known ?: MediaController(app, MediaSession(app, pkg).sessionToken)
            shadowOf(c).setPackageName(pkg)
            shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build()
                .also { tracks.getOrPut(pkg) { mutableListOf() }.add(it) })
            shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
            shadowOf(c).setPlaybackInfo(PlaybackInfoBuilder.newBuilder().setVolumeType(MediaController.PlaybackInfo.PLAYBACK_TYPE_LOCAL)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).build())
            if (known == null) shadowOf(manager).addController(c)
            else { shadowOf(c).executeOnMetadataChanged(c.metadata); shadowOf(c).executeOnPlaybackStateChanged(c.playbackState) }
            sounding = true
            capture()
            return c
        }

        /** Whether a player plays: paused, it is silent. */
        @Volatile private var sounding = false

        /** The phone's audio capture: a read takes as long as its bytes last at the record's rate, and holds what a playing
         *  player plays (a steady tone), else silence. */
        fun capture() = ShadowAudioRecord.setSourceProvider { r -> object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val v = if (sounding) 0x2710 else 0
                for (i in offset until offset + size - 1 step 2) { data[i] = v.toByte(); data[i + 1] = (v shr 8).toByte() }
                Thread.sleep(size * 1000L / (r.sampleRate * r.channelCount * 2))
                return size
            }
        } }
    }
}
