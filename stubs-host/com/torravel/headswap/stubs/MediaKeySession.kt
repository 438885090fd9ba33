// Stand-in for Android's media-key session (Robolectric's media session manager asks a service that isn't there): the
// session that media keys go to is the active one that played last; its listeners hear when that changes. Register it
// as a shadow.
package com.torravel.headswap.stubs

import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import java.util.concurrent.Executor

@Implements(value = MediaSessionManager::class, minSdk = 33)
class MediaKeySession : ShadowMediaSessionManager() {
    @Volatile private var last: MediaSession.Token? = null
    private val listeners = LinkedHashMap<MediaSessionManager.OnMediaKeyEventSessionChangedListener, Executor>()

    @Implementation fun getMediaKeyEventSession(): MediaSession.Token? = selected()?.sessionToken
    @Implementation fun getMediaKeyEventSessionPackageName(): String = selected()?.packageName.orEmpty()
    @Implementation fun addOnMediaKeyEventSessionChangedListener(executor: Executor, listener: MediaSessionManager.OnMediaKeyEventSessionChangedListener) {
        synchronized(listeners) { listeners[listener] = executor }
    }
    @Implementation fun removeOnMediaKeyEventSessionChangedListener(listener: MediaSessionManager.OnMediaKeyEventSessionChangedListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun selected(): MediaController? {
        val active = getActiveSessions(null)
        val now = active.lastOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: active.firstOrNull { it.sessionToken == last }
        if (now?.sessionToken != last) {
            last = now?.sessionToken
            synchronized(listeners) { listeners.toMap() }.forEach { (l, e) ->
                e.execute { l.onMediaKeyEventSessionChanged(now?.packageName.orEmpty(), now?.sessionToken) }
            }
        }
        return now
    }
}
