package com.torravel.headswap.launcher

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.torravel.headswap.AppLog

/**
 * Тонкий шлюз к активной MediaSession.
 * Всё, что касается правила «какой плеер показать», — в [MusicLogic].
 */
object MusicController {
    /**
     * Callbacks posted here run on the main thread. launchApp is invoked through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Both delays are added to SystemClock.uptimeMillis() in startPlayer. They are compared in
     * checkPending, which only runs inside refresh, so they take effect no sooner than the next
     * refresh.
     */
    private const val LAUNCH_AFTER_MS = 4_000L   // сессии нет столько → запускаем приложение (мягкий fallback)
    private const val PENDING_MS = 15_000L        // следим за появлением сессии столько, потом отпускаем

    /**
     * Последний явный запуск плеера (Play). Проверяется в [refresh]:
     * если после запуска сессия плеера так и не появилась — мягко открываем приложение.
     */
    private class Pending(val pkg: String, val launchAt: Long, val giveUpAt: Long) {
        /**
         * Ensures the app is opened at most once per pending launch.
         */
        var launched = false
    }

    /** Крючок открытия приложения при отложенном запуске. */
    @Volatile var launchApp: ((String) -> Unit)? = null

    @Volatile private var controller: MediaController? = null
    @Volatile private var pending: Pending? = null

    /** snapshot-поле: чтение из Compose → рекомпозиция при записи. */
    var state by mutableStateOf(MusicState())
        private set

    /** Кэш конвертации art: ImageBitmap только при смене Bitmap — без лишних allocations. */
    private var lastArt: Bitmap? = null
    private var lastArtImage: ImageBitmap? = null

    /**
     * Синхронно переспрашивает активные сессии и обновляет [state] под то, что показать.
     * Без permission возвращает безопасный пустой снимок — никаких падений.
     */
    fun refresh(ctx: Context, preferred: String?, chip: Set<String> = emptySet()) {
        if (ctx.checkSelfPermission(Manifest.permission.MEDIA_CONTENT_CONTROL)
            != PackageManager.PERMISSION_GRANTED
        ) {
            controller = null
            // Writes only when something would change, so a repeated refresh without permission
            // does not trigger recomposition.
            if (state.access || state.hasSession) state = MusicState(access = false)
            return
        }
        val sessions = try {
            ctx.getSystemService(MediaSessionManager::class.java)?.getActiveSessions(null).orEmpty()
        } catch (e: SecurityException) {
            // доступ не выдан — спокойно отдаём пусто
            controller = null
            state = MusicState(access = false)
            return
        } catch (e: Exception) {
            Log.w(TAG, "sessions: ${e.javaClass.simpleName}")
            return
        }
        // Собственные сессии приложения не учитываем.
        val others = sessions.filter { it.packageName != ctx.packageName }
        // Был отложенный запуск плеера? Тогда проверяем, появилась ли его сессия.
        checkPending(others)
        val controller = MusicLogic.pickSession(
            others, { it.packageName }, { it.playbackState?.state == PlaybackState.STATE_PLAYING },
            preferred, true, chip
        )

        // The local shadows the field. The field is cleared when no session is picked, so the
        // transport calls become no-ops.
        this.controller = controller
        if (controller == null) {
            state = MusicState(access = true)
            return
        }
        val md = controller.metadata
        val ps = controller.playbackState
        val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: ""
        val artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) ?: ""
        val like = MusicLogic.findLike(
            ps?.customActions?.map { MusicLogic.Action(it.action, it.name.toString()) } ?: emptyList()
        )?.let { LikeInfo(it, MusicLogic.isLiked(it)) }
        val playing = ps?.state == PlaybackState.STATE_PLAYING
        val progress = ps?.let {
            MusicLogic.progress(
                it.position, it.lastPositionUpdateTime, it.playbackSpeed, playing,
                md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L, SystemClock.elapsedRealtime()
            )
        }
        val s = MusicState(
            true, true,
            controller.packageName, title, artist,
            art(md), playing, like, progress
        )
        // Assigns only on change, so an unchanged snapshot causes no recomposition.
        if (s != state) state = s
    }

    /** Обложка → Bitmap → ImageBitmap, с кэшем по идентичности. */
    private fun art(md: MediaMetadata?): ImageBitmap? {
        val bmp = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON) ?: return null
        // The comparison is by reference. The same Bitmap instance reuses the cached ImageBitmap,
        // while a new instance with identical pixels is converted again.
        if (bmp !== lastArt) { lastArt = bmp; lastArtImage = bmp.asImageBitmap() }
        return lastArtImage
    }

    fun previous() { runCatching { controller?.transportControls?.skipToPrevious() } }
    fun next() { runCatching { controller?.transportControls?.skipToNext() } }

    /**
     * play/pause. Если активной сессии нет — запускаем плеер [fallbackPkg] через [startPlayer].
     */
    fun playPause(ctx: Context, fallbackPkg: String?) {
        val c = controller
        // With no session and no fallback package, the press does nothing.
        if (c == null) { if (fallbackPkg != null) startPlayer(ctx, fallbackPkg) ; return }
        runCatching {
            if (c.playbackState?.state == PlaybackState.STATE_PLAYING) c.transportControls.pause()
            else c.transportControls.play()
        }
    }

    /** Лайк — sendCustomAction по id кнопки, state перечитается в refresh. */
    fun like() {
        // Uses the like button from the last refresh. If the player removed it since, the stale id
        // is still sent.
        val like = state.like ?: return
        runCatching { controller?.transportControls?.sendCustomAction(like.action.id, null) }
    }

    /** Пакеты устройства с ПЛЕЕРОМ: есть активная сессия и/или своя MediaBrowserService. */
    fun players(ctx: Context): List<String> {
        val fromServices = runCatching {
            ctx.packageManager.queryIntentServices(Intent("android.media.browse.MediaBrowserService"), 0)
                .map { it.serviceInfo.packageName }
        }.getOrDefault(emptyList())
        val fromSessions = runCatching {
            if (ctx.checkSelfPermission(Manifest.permission.MEDIA_CONTENT_CONTROL)
                != PackageManager.PERMISSION_GRANTED
            ) return@runCatching emptyList<String>()
            ctx.getSystemService(MediaSessionManager::class.java)!!.getActiveSessions(null)
                .map { it.packageName }
        }.getOrDefault(emptyList())
        // Session packages come first, and distinct keeps the first occurrence, so players with an
        // active session lead the list.
        return (fromSessions + fromServices).filter { it != ctx.packageName }.distinct()
    }

    /**
     * Any failure, including a missing permission, yields an empty list.
     */
    private fun sessionsOf(ctx: Context, pkg: String): List<MediaController> = runCatching {
        ctx.getSystemService(MediaSessionManager::class.java)!!.getActiveSessions(null)
            .filter { it.packageName == pkg }
    }.getOrDefault(emptyList())

    fun pausePackage(ctx: Context, pkg: String) {
        for (c in sessionsOf(ctx, pkg)) runCatching { c.transportControls.pause() }
    }

    /** Play по пакету: есть его сессия — play в неё, иначе [startPlayer]. */
    fun playPackage(ctx: Context, pkg: String) {
        val c = sessionsOf(ctx, pkg).firstOrNull()
        if (c != null) runCatching { c.transportControls.play() } else startPlayer(ctx, pkg)
    }

    /**
     * Старт плеера реальным нажатием PLAY:
     *  1) сессия пакета уже есть → getTransportControls().play();
     *  2) иначе подключаемся к его MediaBrowserService и жмём play;
     *  3) параллельно шлём MEDIA_BUTTON PLAY его ресиверу;
     *  4) если сессия так и не появилась — [checkPending] откроет приложение.
     */
    fun startPlayer(ctx: Context, pkg: String) {
        try {
            // Order matters: the current controller first, then any session of the package. Only
            // with neither is a cold start tracked.
            val cur = controller
            if (cur != null && cur.packageName == pkg) {
                cur.transportControls.play(); return
            }
            sessionsOf(ctx, pkg).firstOrNull()?.let {
                AppLog.i("MUSIC $pkg: play в его сессию", false)
                it.transportControls.play(); return
            }
            val now = SystemClock.uptimeMillis()
            // Set before the attempts below, replacing any earlier pending. Only one launch is
            // tracked at a time. Example: with now = 1000, the app opens at 5000 and tracking
            // stops at 16000.
            pending = Pending(pkg, now + LAUNCH_AFTER_MS, now + PENDING_MS)
            val services = ctx.packageManager
                .queryIntentServices(Intent("android.media.browse.MediaBrowserService"), 0)
                .filter { it.serviceInfo.packageName == pkg }
                .map { it.serviceInfo.name }
            AppLog.i("MUSIC запуск $pkg: сессии нет, браузер (${services.size}) + MEDIA_BUTTON", false)
            // The browser connection is asynchronous, so the MEDIA_BUTTON broadcast goes out
            // without waiting for it.
            connectPlay(ctx, pkg, services, 0)
            mediaButtonPlay(ctx, pkg)
        } catch (e: Exception) {
            AppLog.i("MUSIC запуск $pkg: ${e.javaClass.simpleName}: ${e.message}", false)
        }
    }

    /** Рекурсивно пробуем MediaBrowserService по списку (хватит первой прошедшей onConnected). */
    private fun connectPlay(ctx: Context, pkg: String, services: List<String>, i: Int) {
        val svc = services.getOrNull(i) ?: return
        // lateinit lets the callback refer to the browser it is passed to.
        lateinit var browser: MediaBrowser
        browser = MediaBrowser(ctx, ComponentName(pkg, svc), object : MediaBrowser.ConnectionCallback() {
            override fun onConnected() {
                AppLog.i("MUSIC $pkg/$svc: браузер подключился, play", false)
                runCatching { MediaController(ctx, browser.sessionToken).transportControls.play() }
                // Disconnects after play, so the connection is held only for the single command.
                runCatching { browser.disconnect() }
            }
            override fun onConnectionFailed() {
                AppLog.i("MUSIC $pkg/$svc: браузер не пустил", false)
                // Tries the next service. The chain ends when getOrNull runs past the list.
                runCatching { connectPlay(ctx, pkg, services, i + 1) }
            }
        }, null)
        browser.connect()
    }

    /**
     * Будит ресивер плеера событием MEDIA_BUTTON PLAY, включая остановленные пакеты.
     */
    private fun mediaButtonPlay(ctx: Context, pkg: String) {
        val receiver = runCatching {
            ctx.packageManager.queryBroadcastReceivers(
                Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(pkg), 0
            ).firstOrNull()
        }.getOrNull()?.activityInfo?.name ?: run {
            AppLog.i("MUSIC $pkg: MEDIA_BUTTON-ресивера нет", false)
            return
        }
        // DOWN + UP, как у физической кнопки.
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val e = Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(ComponentName(pkg, receiver))
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY))
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            // If DOWN fails, UP is not sent. The return also skips the success log below.
            runCatching { ctx.sendBroadcast(e) }.onFailure {
                AppLog.i("MUSIC $pkg: MEDIA_BUTTON ${it.javaClass.simpleName}", false)
                return
            }
        }
        AppLog.i("MUSIC $pkg: MEDIA_BUTTON PLAY -> $receiver", false)
    }

    /**
     * Вызывается из refresh: следит за сессией плеера после [startPlayer].
     * Нет сессии к launchAt — открываем само приложение, к giveUpAt — отпускаем.
     */
    private fun checkPending(sessions: List<MediaController>) {
        val p = pending ?: return
        val now = SystemClock.uptimeMillis()
        val c = sessions.firstOrNull { it.packageName == p.pkg }
        when {
            c != null -> {                            // его сессия поднялась
                pending = null
                if (c.playbackState?.state == PlaybackState.STATE_PLAYING)
                    AppLog.i("MUSIC ${p.pkg}: заиграл", false)
                else { AppLog.i("MUSIC ${p.pkg}: сессия появилась, play", false); runCatching { c.transportControls.play() } }
            }
            now >= p.giveUpAt -> {                    // так и не появилась — отпускаем, не лезем больше
                pending = null
                AppLog.i("MUSIC ${p.pkg}: сессия так и не появилась", false)
            }
            now >= p.launchAt && !p.launched -> {     // пора поднимать само приложение
                p.launched = true
                AppLog.i("MUSIC ${p.pkg}: сессии нет - открываю приложение", false)
                // launchApp is read when the runnable runs. If it is null, nothing opens, but
                // launched stays true.
                main.post { launchApp?.invoke(p.pkg) }
            }
        }
    }

    private const val TAG = "HeadSwapLauncher"
}
