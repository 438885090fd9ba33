/*
 * Once a second on the main looper, picks a media session from another package and sends its track
 * metadata and player status to the AA bridge. start() stores the context and bridge and begins
 * the tick, and stop() clears them so the tick stops rescheduling. Metadata goes out only when the
 * track key changes, or when cover art shows up for the same track within a few retries. start()
 * and stop() go through onMain, and the tick runs on the main looper, so all fields here are read
 * and written on the main thread.
 */
package com.torravel.headswap.dex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.torravel.headswap.AppLog
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaMediaMetadata
import com.torravel.headswap.aa.AaMediaStatus
import com.torravel.headswap.aa.AaMeta
import com.torravel.headswap.launcher.MusicLogic
import java.io.ByteArrayOutputStream

/**
 * Метаданные рабочего стола: трек (обложка, длительность) и статус плеера
 * из активной медиасессии, раз в секунду в мост AA.
 * Без MEDIA_CONTENT_CONTROL ничего не шлёт.
 */
object DesktopMediaMeta {
    private const val TICK_MS = 1_000L
    /**
     * After a track change with no art, this many later polls try to read the art again.
     */
    private const val ART_RETRIES = 3
    /**
     * Art wider or taller than this is scaled to a square of this side.
     */
    private const val ART_SIDE = 256

    private val main = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var core: AaBridgeCore? = null

    private var lastPkg: String? = null
    private var lastMetaKey: String? = null
    private var lastArtPng: ByteArray? = null
    private var artRetries = 0
    /**
     * Keeps the missing-permission message to one log line per start().
     */
    private var noAccessLogged = false

    /**
     * lastPkg is reset so the first poll reports the player again; removing the tick before
     * posting keeps a single tick chain.
     */
    fun start(ctx: Context, target: AaBridgeCore) = onMain {
        this.context = ctx.applicationContext
        this.core = target
        noAccessLogged = false
        lastPkg = null
        lastMetaKey = null
        main.removeCallbacks(tick)
        main.post(tick)
    }

    fun stop() = onMain {
        main.removeCallbacks(tick)
        core = null
        context = null
        lastMetaKey = null
        lastArtPng = null
        artRetries = 0
    }

    private val tick = object : Runnable {
        override fun run() {
            poll()
            // After stop() clears core, the tick is not posted again.
            if (core != null) main.postDelayed(this, TICK_MS)
        }
    }

    private fun poll() {
        val ctx = context ?: return
        val bridge = core ?: return
        if (ctx.checkSelfPermission(Manifest.permission.MEDIA_CONTENT_CONTROL) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (!noAccessLogged) {
                AppLog.i("DESKTOP META: нет MEDIA_CONTENT_CONTROL, трек на ГУ не шлю", false)
            }
            // Polls keep checking the permission, so sending starts once it is granted.
            noAccessLogged = true
            return
        }
        try {
            val mgr = ctx.getSystemService(MediaSessionManager::class.java)!!
            val own = ctx.packageName
            // The app's own session is left out so it is never reported as the desktop player.
            val sessions = mgr.getActiveSessions(null).filter { it.packageName != own }
            // пакет сессии медиаклавиш (API 33+) — подсказка при выборе плеера
            val dispatcher = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mgr.mediaKeyEventSessionPackageName else null
            // Choice is delegated to MusicLogic using the playing test and the media-key package
            // hint; a null result means no player.
            val controller = MusicLogic.pickSession(
                sessions, { it.packageName },
                { it.playbackState?.state == PlaybackState.STATE_PLAYING },
                dispatcher,
            )

            // On a player change, a status with only the package goes out before the full status
            // below.
            if (controller?.packageName != lastPkg) {
                lastPkg = controller?.packageName
                AppLog.i("DESKTOP META: плеер ${controller?.packageName ?: "нет"}", false)
                // смена плеера: статус без состояния и позиции
                if (controller != null) bridge.onDesktopMediaStatus(status(controller.packageName, null, null))
            }
            if (controller == null) {
                // With no player, STOPPED is sent on every tick.
                bridge.onDesktopMediaStatus(status(null, AaMeta.STATE_STOPPED, null))
                return
            }
            val ps = controller.playbackState
            val playing = ps?.state == PlaybackState.STATE_PLAYING
            // meta() returns null when nothing changed, so metadata is not resent each second.
            meta(controller)?.let { bridge.onMediaMetadata(it) }
            // Null when there is no playback state. While playing, the position moves forward:
            // 10000 ms last updated 2000 ms ago at speed 1.0 gives 12 s.
            val position = ps?.let {
                DesktopMediaMetaLogic.positionSeconds(
                    it.position, it.lastPositionUpdateTime,
                    it.playbackSpeed,
                    playing, SystemClock.elapsedRealtime(),
                )
            }
            val state = if (playing) AaMeta.STATE_PLAYING else AaMeta.STATE_PAUSED
            bridge.onDesktopMediaStatus(status(controller.packageName, state, position))
        } catch (e: Exception) {
            // The tick still reschedules itself, so a failing poll is logged again every second.
            AppLog.i("DESKTOP META: сессии недоступны (${e.javaClass.simpleName})", false)
        }
    }

    private fun status(pkg: String?, state: Int?, position: Int?) = AaMediaStatus(
        state, pkg, position,
        null, null, null,
    )

    /** Метаданные при смене трека или появлении обложки. null — отправлять нечего. */
    private fun meta(c: MediaController): AaMediaMetadata? {
        // With no metadata, nothing is sent and the stored key stays as it was.
        val md = c.metadata ?: return null
        val song = md.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        val artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
        val album = md.getString(MediaMetadata.METADATA_KEY_ALBUM)
        val duration = DesktopMediaMetaLogic.durationSeconds(md.getLong(MediaMetadata.METADATA_KEY_DURATION))
        // A change in package, title, artist, album or duration counts as a new track.
        val key = DesktopMediaMetaLogic.trackKey(c.packageName, song, artist, album, duration)
        // тот же трек: повторяем только когда появилась обложка, не более ART_RETRIES попыток
        if (key == lastMetaKey) {
            // Example: a new track without art sets 3 retries, and each of the next polls tries
            // again. Once art is found or the retries run out, nothing more is sent for this key.
            if (lastArtPng != null || artRetries <= 0) return null
            artRetries--
            lastArtPng = pngOf(artOf(md)) ?: return null
        } else {
            lastMetaKey = key
            lastArtPng = pngOf(artOf(md))
            // If art was found at once, there are no retries.
            artRetries = if (lastArtPng == null) ART_RETRIES else 0
        }
        // The art may be null here, so the first send for a track can go without a cover.
        return AaMediaMetadata(song, artist, album, lastArtPng, null, duration, null)
    }

    /**
     * Tries album art first, then general art, then the display icon.
     */
    private fun artOf(md: MediaMetadata): Bitmap? =
        md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)

    private fun pngOf(bmp: Bitmap?): ByteArray? {
        bmp ?: return null
        return runCatching {
            // Both sides become ART_SIDE, so 512x300 turns into 256x256; smaller images are kept
            // as they are.
            val scaled = if (bmp.width > ART_SIDE || bmp.height > ART_SIDE) {
                Bitmap.createScaledBitmap(bmp, ART_SIDE, ART_SIDE, true)
            } else bmp
            // PNG is lossless, so the quality value has no effect; any failure returns null.
            ByteArrayOutputStream().apply { scaled.compress(Bitmap.CompressFormat.PNG, 100, this) }.toByteArray()
        }.getOrNull()
    }

    private fun onMain(block: () -> Unit) {
        // Runs the block at once on the main thread; from any other thread it is posted to the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
