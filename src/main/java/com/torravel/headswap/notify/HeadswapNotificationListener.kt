/*
 * Turns status-bar notifications into NotifItem values for NotificationsRepo. It handles both
 * single posted notifications and full resyncs of the active list. Parsing, filtering and icon
 * rendering run on one background thread. Each result is then posted to the main thread, the only
 * place the repo is updated. A static reference to the connected service lets cancel and resync
 * reach it from outside, and rendered app icons are cached per package in a companion-level map.
 */
package com.torravel.headswap.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.torravel.headswap.AppLog
import com.torravel.headswap.launcher.NotifEntry
import com.torravel.headswap.launcher.NotifItem
import com.torravel.headswap.launcher.NotifRaw
import com.torravel.headswap.launcher.NotificationsLogic
import com.torravel.headswap.launcher.NotificationsRepo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HeadswapNotificationListener : NotificationListenerService() {

    /**
     * The newest entry of a MessagingStyle notification: its text, the sender's display name and
     * the sender's icon, if any.
     */
    private class Msg(val text: String, val sender: String?, val icon: Icon?)

    companion object {
        /**
         * Set and cleared in the connection callbacks but read by cancel and resync from other
         * threads, hence volatile.
         */
        @Volatile private var instance: HeadswapNotificationListener? = null

        private val main = Handler(Looper.getMainLooper())
        /**
         * A single thread runs queued work in submit order, so a cancel runs only after any
         * parsing queued before it. The daemon flag keeps this thread from holding the process
         * open.
         */
        private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "headswap-notify-io").apply { isDaemon = true }
        }

        private const val AVATAR_PX = 128

        /** Кэш иконок приложений: один пакет = одна на весь сеанс службы. */
        private val appIcons = ConcurrentHashMap<String, ImageBitmap>()

        /** Убрать уведомления из трея по ключам. */
        fun cancel(keys: List<String>) {
            // Calls made while no listener is connected are silently dropped.
            val inst = instance ?: return
            io.execute {
                keys.forEach {
                    // Each key is cancelled on its own, so a failure on one key does not stop the
                    // rest.
                    try {
                        inst.cancelNotification(it)
                    } catch (e: Throwable) {
                    }
                }
            }
        }

        /** Полная пересверка активных уведомлений. */
        fun resync() {
            instance?.sync()
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // Failures are ignored, so the service still starts if configuration throws.
            NotificationsRepo.configure(applicationContext)
        } catch (e: Throwable) {
        }
    }

    override fun onListenerConnected() {
        instance = this
        sync()
    }

    override fun onListenerDisconnected() {
        // Cleared only when it still points at this object, so a newer connected instance is not
        // wiped.
        if (instance === this) instance = null
        try {
            // Asks the system to reconnect the listener after a disconnect.
            requestRebind(ComponentName(this, HeadswapNotificationListener::class.java))
        } catch (e: Throwable) {
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, ranking: RankingMap?) {
        if (sbn == null || !NotificationsRepo.enabled) return
        val key = sbn.key
        // Importance is read here, on the callback thread, from the ranking map delivered with
        // this callback.
        val importance = importanceOf(key, ranking)
        io.execute {
            try {
                val item = parse(sbn, importance)
                // A null result means the filter rejected it, so the key is removed. A
                // notification updated into a rejected form disappears instead of showing stale
                // content.
                main.post { if (item != null) NotificationsRepo.post(item) else NotificationsRepo.removed(sbn.key) }
            } catch (e: Exception) {
                // Only logged; the repo keeps whatever it had for this key.
                AppLog.i("NOTIFY разбор: ${e.javaClass.simpleName} (${sbn.packageName})", false)
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, ranking: RankingMap?, reason: Int) {
        if (sbn == null) return
        val key = sbn.key
        main.post { NotificationsRepo.removed(key) }
    }

    /** Полная пересверка активного списка. */
    private fun sync() {
        // While disabled, no list is gathered at all.
        if (!NotificationsRepo.enabled) return
        io.execute {
            try {
                // A null active list makes the sync a no-op.
                val active = activeNotifications ?: return@execute
                val ranking = currentRanking
                val list = active.mapNotNull { sbn ->
                    try {
                        // A failing notification is logged and skipped; the others still reach the
                        // repo.
                        parse(sbn, importanceOf(sbn.key, ranking))
                    } catch (e: Exception) {
                        AppLog.i("NOTIFY разбор: ${e.javaClass.simpleName} (${sbn.packageName})", false)
                        null
                    }
                }
                main.post { NotificationsRepo.sync(list) }
            } catch (e: Exception) {
                AppLog.i("NOTIFY список: ${e.javaClass.simpleName}", false)
            }
        }
    }

    private fun importanceOf(key: String, ranking: RankingMap?): Int {
        // Without a ranking map, or for a key it does not know, importance falls back to
        // IMPORTANCE_DEFAULT.
        if (ranking == null) return NotificationManager.IMPORTANCE_DEFAULT
        val r = Ranking()
        return if (ranking.getRanking(key, r)) r.importance else NotificationManager.IMPORTANCE_DEFAULT
    }

    /** Разбор + фильтр на фоне. */
    private fun parse(sbn: StatusBarNotification, importance: Int): NotifItem? {
        val app = applicationContext
        val n = sbn.notification ?: return null
        // Missing extras become an empty bundle, so every lookup below just yields null.
        val ex = n.extras ?: Bundle()

        val title = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // Big text is preferred over the short text, and both title and text end up as empty
        // strings when absent.
        val text = ex.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: ex.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()

        val raw = NotifRaw(
            sbn.packageName, n.flags, sbn.isClearable,
            ex.getString(Notification.EXTRA_TEMPLATE), n.category, title, text,
        )
        // Filtering before label and icon lookups spares that work for rejected notifications.
        if (!NotificationsLogic.accept(raw, app.packageName)) return null

        val ai = appInfo(app, sbn.packageName, ex)
        // Falls back to the package name when no label can be read.
        val appName = ai?.let { runCatching { app.packageManager.getApplicationLabel(it).toString() }.getOrNull() }
            ?: sbn.packageName
        // MessagingStyle is recognised by the suffix of the template class name stored in the
        // extras.
        val isMsg = ex.getString(Notification.EXTRA_TEMPLATE)?.endsWith("\$MessagingStyle") == true
        val lastMsg = if (isMsg) lastMessage(ex) else null
        val group = ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
            ?.toString()?.takeIf { it.isNotBlank() }

        val (displayTitle, body) = NotificationsLogic.compose(
            appName, title, text, lastMsg?.text, lastMsg?.sender, group,
        )

        // Аватар: в группе — large icon, иначе иконка отправителя; без неё — large icon.
        val avatarSrc: Icon? = when {
            // In a group conversation the large icon comes first, with the sender's icon as
            // fallback.
            group != null -> n.getLargeIcon() ?: lastMsg?.icon
            lastMsg?.icon != null -> lastMsg.icon
            else -> n.getLargeIcon()
        }
        val avatar = avatarSrc?.let { load(app, it, AVATAR_PX) }
        // Only the io thread runs this, so check-then-store here does not race. When no icon can
        // be drawn, nothing is cached and the next notification retries.
        val icon = appIcons[sbn.packageName] ?: run {
            val d = ai?.let { runCatching { app.packageManager.getApplicationIcon(it) }.getOrNull() }
                ?: return@run null
            draw(d, AVATAR_PX).also { appIcons[sbn.packageName] = it }
        }

        return NotifItem(
            entry = NotifEntry(sbn.key, sbn.packageName, displayTitle, body, sbn.postTime, importance),
            appLabel = appName,
            avatar = avatar,
            appIcon = icon,
        )
    }

    private fun lastMessage(ex: Bundle): Msg? {
        val arr = ex.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return null
        // Entries that are not Bundles are skipped, and the message with the greatest time wins.
        val last = arr.filterIsInstance<Bundle>().maxByOrNull { it.getLong("time") } ?: return null
        val text = last.getCharSequence("text")?.toString() ?: return null
        // A Person's name is preferred over the plain sender text.
        val person = last.getParcelable<Parcelable>("sender_person") as? Person
        val sender = person?.name?.toString() ?: last.getCharSequence("sender")?.toString()
        val icon = person?.icon
        return Msg(text, sender, icon)
    }

    /**
     * The package manager comes first. The app info carried in the extras is used only when that
     * lookup fails or returns null.
     */
    private fun appInfo(ctx: Context, pkg: String, ex: Bundle): ApplicationInfo? =
        runCatching { ctx.packageManager.getApplicationInfo(pkg, 0) }.getOrNull()
            ?: runCatching { ex.getParcelable<ApplicationInfo>("android.appInfo") }.getOrNull()

    /**
     * Any failure while loading gives null, leaving the item without that image.
     */
    private fun load(ctx: Context, icon: Icon, px: Int): ImageBitmap? = try {
        icon.loadDrawable(ctx)?.let { draw(it, px) }
    } catch (e: Exception) {
        null
    }

    private fun draw(d: Drawable, px: Int): ImageBitmap {
        // Output is always a square px by px bitmap.
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val src = (d as? BitmapDrawable)?.bitmap
        if (src != null && src.width > 0 && src.height > 0) {
            // Bitmaps are centre-cropped to a square before scaling. A 200×100 source gives side
            // 100 and crop (50,0,150,100), drawn into 128×128.
            val side = minOf(src.width, src.height)
            val crop = Rect(
                (src.width - side) / 2, (src.height - side) / 2,
                (src.width + side) / 2, (src.height + side) / 2,
            )
            canvas.drawBitmap(src, crop, Rect(0, 0, px, px), Paint(Paint.FILTER_BITMAP_FLAG))
        } else {
            // Other drawables are stretched over the whole square.
            d.setBounds(0, 0, px, px)
            d.draw(canvas)
        }
        return bmp.asImageBitmap()
    }
}
