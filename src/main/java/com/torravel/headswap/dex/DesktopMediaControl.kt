/*
 * Controls desktop music through the active media sessions when MEDIA_CONTENT_CONTROL is granted,
 * and otherwise falls back to media key events sent through AudioManager. pause() stores the token
 * of the first playing session in paused, and resume() then restarts that same session. If no
 * token was stored, or that session is gone, resume() sends a play key instead. Volume moves on
 * the music stream one step at a time.
 */
package com.torravel.headswap.dex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.KeyEvent
import com.torravel.headswap.AppLog
import com.torravel.headswap.aa.DesktopMedia
import kotlin.math.abs

/**
 * Музыка рабочего стола через активные медиасессии (нужен MEDIA_CONTENT_CONTROL).
 * Сессий не видно — шлём медиаклавиши.
 */
class DesktopMediaControl(context: Context) : DesktopMedia {
    private val app = context.applicationContext
    private val audio = app.getSystemService(AudioManager::class.java)!!

    /**
     * Also counts AudioManager.isMusicActive, so this can be true with no visible session, for
     * example when the permission is missing; sessionPlaying() counts sessions only.
     */
    override fun isPlaying(): Boolean = playing().isNotEmpty() || audio.isMusicActive
    override fun sessionPlaying(): Boolean = playing().isNotEmpty()

    override fun pause() {
        val sessions = playing()
        if (sessions.isEmpty()) {
            // Clearing the token makes a later resume() send the play key instead of targeting an
            // old session.
            paused = null
            key(KeyEvent.KEYCODE_MEDIA_PAUSE)
            AppLog.i("DESKTOP MUSIC: MUSIC=0 - медиаклавиша паузы (играющих сессий не видно)", false)
            return
        }
        // Every playing session is paused, but only the first token is kept, so resume() restarts
        // just that one.
        paused = sessions.first().sessionToken
        // Each pause runs on its own, so one failing controller does not stop the others.
        sessions.forEach { runCatching { it.transportControls.pause() } }
        AppLog.i("DESKTOP MUSIC: MUSIC=0 - пауза ${sessions.size} сесс.: " +
            sessions.joinToString { it.packageName }, false)
    }

    override fun resume() {
        val token = paused
        // The token is used once: a second resume() with no pause() in between goes to the key
        // path.
        paused = null
        val controller = token?.let { t -> sessions().firstOrNull { it.sessionToken == t } }
        if (controller != null) {
            runCatching { controller.transportControls.play() }
            AppLog.i("DESKTOP MUSIC: MUSIC=1 - play ${controller.packageName}", false)
            return
        }
        key(KeyEvent.KEYCODE_MEDIA_PLAY)
        AppLog.i("DESKTOP MUSIC: MUSIC=1 - медиаклавиша play", false)
    }

    override fun adjustVolume(steps: Int): String {
        // The sign picks the direction and abs() the count: -3 lowers three times, and 0 does
        // nothing.
        val direction = if (steps > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
        repeat(abs(steps)) {
            runCatching { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0) }
        }
        // Returns "current/max", such as "7/15", or "?" if reading fails.
        return runCatching { "${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/" +
            "${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}" }.getOrDefault("?")
    }

    private fun playing(): List<MediaController> =
        sessions().filter { it.playbackState?.state == PlaybackState.STATE_PLAYING }

    private var paused: MediaSession.Token? = null

    /**
     * An empty result sends pause() and resume() to the media-key fallback.
     */
    private fun sessions(): List<MediaController> {
        if (app.checkSelfPermission(Manifest.permission.MEDIA_CONTENT_CONTROL) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        return runCatching {
            app.getSystemService(MediaSessionManager::class.java)!!.getActiveSessions(null)
        }.getOrDefault(emptyList())
    }

    /**
     * Sends a down event and then an up event with the same timestamp, so receivers see one full
     * key press.
     */
    private fun key(code: Int) {
        val now = SystemClock.uptimeMillis()
        runCatching {
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        }
    }
}
