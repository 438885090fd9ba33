/*
 * Holds the current shell host binder and a map of the virtual displays it created for this app,
 * and routes create, resize and release calls to that host. Host and map changes all happen under
 * this object's monitor, either through synchronized(this) or @Synchronized, so accept, host death
 * and the display methods cannot interleave. A display enters the map only after its owner's death
 * link succeeds. Owner death goes through release, which also tells the host. Host death only
 * empties the map, because the displays went with that host. awaitHost lets callers poll while a
 * host restart is pending.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.view.Surface
import com.torravel.headswap.AppLog

/**
 * App-side half of the VDM host link: accepts the shell host's [IVdmHost] binder, creates
 * virtual displays through it and releases them when their owners or the host die.
 */
object VdmHostLink {

    /**
     * Replaced on every accepted handshake and read without the lock by connected and logStatus.
     */
    @Volatile private var host: IVdmHost? = null
    @Volatile private var appContext: Context? = null
    /**
     * The same Binder instance is returned to every host in the accept reply.
     */
    private val client = Binder()
    /**
     * Maps display id to its owner binder and the recipient linked to it, so release can unlink
     * exactly that recipient.
     */
    private val owned = HashMap<Int, Pair<IBinder, IBinder.DeathRecipient>>()

    /** True while the host binder is alive. */
    val connected: Boolean
        get() = host?.asBinder()?.isBinderAlive == true

    fun accept(context: Context, extras: Bundle?): Bundle {
        val token = extras?.getBinder(VdmDesktop.EXTRA_HOST)
        val status = extras?.getString(VdmDesktop.EXTRA_STATUS) ?: "?"
        // A missing token or unready access leaves any existing host in place and only answers
        // accepted=false.
        if (token == null || !DelegatedDesktopAccess.isReady(context)) {
            AppLog.i("VDM хост отклонён (активация не готова): $status", false)
            return Bundle().apply { putBoolean(VdmDesktop.EXTRA_ACCEPTED, false) }
        }
        appContext = context.applicationContext
        val h = IVdmHost.Stub.asInterface(token)
        synchronized(this) {
            host = h
            // If the token is already dead, the failure is swallowed; host stays set, but
            // connected reads false because isBinderAlive is false.
            runCatching { token.linkToDeath(IBinder.DeathRecipient { onHostDied(h) }, 0) }
        }
        AppLog.i("VDM хост подключён: $status", false)
        VdmHostRestart.onHostConnected(context.applicationContext)
        return Bundle().apply {
            putBoolean(VdmDesktop.EXTRA_ACCEPTED, true)
            putBinder(VdmDesktop.EXTRA_CLIENT, client)
        }
    }

    private fun onHostDied(dead: IVdmHost) {
        synchronized(this) {
            // The identity check stops a late death notice from an older host, after a newer
            // accept, from dropping the newer host and its displays.
            if (host === dead) {
                host = null
                owned.clear()
            }
        }
        AppLog.i("VDM хост завершился; $debugState", false)
        VdmHostRestart.onHostDied(appContext)
    }

    /**
     * Ждёт подключения хоста, пока идёт его перезапуск ([VdmHostRestart.pending]),
     * не дольше [timeoutMs].
     */
    fun awaitHost(timeoutMs: Long): Boolean {
        // When already connected this returns true, and when the mode is unsupported it returns
        // false, without waiting.
        if (connected || !VdmDesktop.supported) return connected
        if (!VdmHostRestart.pending) return false
        val start = SystemClock.elapsedRealtime()
        // Polls every 100 ms until the restart stops being pending, the host connects or the
        // timeout passes; timeoutMs=1000 allows about ten sleeps.
        while (VdmHostRestart.pending && SystemClock.elapsedRealtime() - start < timeoutMs &&
            !connected) {
            Thread.sleep(100)
        }
        AppLog.i("VDM ждала хост ${SystemClock.elapsedRealtime() - start} мс: " +
            if (connected) "подключён" else "нет", false)
        return connected
    }

    /** Отчёт шелл-хоста о состоянии: пишется в лог с маркером VDMHOST|. */
    fun report(extras: Bundle?) {
        val status = extras?.getString(VdmDesktop.EXTRA_STATUS)?.take(300)
        AppLog.i("VDMHOST| отчёт: $status; $debugState", false)
    }

    /** Состояние для отладки VDM-связи: настройки отладки и включён ли экран. */
    private val debugState: String
        get() {
            val app = appContext ?: return "состояние отладки неизвестно"
            val interactive = try {
                app.getSystemService(PowerManager::class.java)?.isInteractive
            } catch (t: Throwable) {
                null
            }
            return "adb_enabled=${globalSetting(app, "adb_enabled")} " +
                "adb_wifi_enabled=${globalSetting(app, "adb_wifi_enabled")} " +
                "экран=${if (interactive == true) "вкл" else "выкл"}"
        }

    /** Значение global-настройки или null, если она не читается. */
    private fun globalSetting(app: Context, name: String): String? = try {
        android.provider.Settings.Global.getString(app.contentResolver, name)
    } catch (t: Throwable) {
        null
    }

    /** Пишет в лог состояние хоста (до 40 частей его status()) с маркером VDMHOST|. */
    fun logStatus() {
        val h = host
        if (h == null || !h.asBinder().isBinderAlive) {
            AppLog.i("VDMHOST| не подключён: хост не запустился или завершился", false)
            return
        }
        val status = try {
            h.status()
        } catch (t: Throwable) {
            "${t.javaClass.simpleName}: ${t.message}"
        }
        // Each "; "-separated part becomes its own log line, capped at 40 parts of 300 characters
        // each.
        status.split("; ").take(40).forEach { AppLog.i("VDMHOST| ${it.take(300)}", false) }
    }

    @Synchronized
    fun create(
        surface: Surface,
        name: String,
        width: Int,
        height: Int,
        density: Int,
        flags: Int,
        owner: IBinder
    ): Int {
        // -1 is the single failure value, and callers treat it as the ordinary display path.
        if (!VdmDesktop.supported) return -1
        val targetHost = host?.takeIf { it.asBinder().isBinderAlive }
            ?: run {
                AppLog.i("VDM хост не подключён: обычный дисплей (группа 0 на Android 17)", false)
                return -1
            }
        return try {
            // hostFlags rewrites the flags, for example 0x1800 becomes 0x8000, since both group
            // and unlock bits are cleared and the device-group bit is set.
            val id = targetHost.createDisplay(surface, name, width, height, density,
                VdmDesktop.hostFlags(flags))
            // Ids of zero or below count as failure; lastError is fetched only for the log.
            if (id <= 0) {
                val err = runCatching { targetHost.lastError() }.getOrNull()
                AppLog.i("VDM дисплей не создан: $err, обычный путь", false)
                return -1
            }
            // When the owner dies, release(id) removes the entry and asks the host to drop the
            // display.
            val recipient = IBinder.DeathRecipient { release(id) }
            // If the owner is already dead, this throws; the host display is released, the catch
            // below returns -1 and the id is never recorded.
            try {
                owner.linkToDeath(recipient, 0)
            } catch (e: Exception) {
                runCatching { targetHost.releaseDisplay(id) }
                throw e
            }
            // The id is recorded only after the death link exists, so every map entry has a live
            // recipient to unlink.
            owned[id] = owner to recipient
            // A failing group query is logged as -1 and does not change the returned id.
            val group = runCatching { targetHost.displayGroup(id) }.getOrDefault(-1)
            AppLog.i("VDM дисплей $id создан хостом: группа=$group", false)
            id
        } catch (e: Exception) {
            AppLog.i("VDM дисплей не создан: ${e.javaClass.simpleName}: ${e.message}, обычный путь", false)
            -1
        }
    }

    @Synchronized
    fun resize(id: Int, width: Int, height: Int, density: Int) {
        // Both checks throw IllegalStateException, the first after release or host death, the
        // second when no host is set.
        check(id in owned) { "Экран уже закрыт" }
        checkNotNull(host) { "Хост виртуального устройства завершился" }
            .resizeDisplay(id, width, height, density)
    }

    @Synchronized
    fun release(id: Int) {
        // Unknown or already released ids do nothing, so an owner dying after an explicit release
        // changes nothing.
        val previous = owned.remove(id) ?: return
        runCatching { previous.first.unlinkToDeath(previous.second, 0) }
        runCatching { host?.releaseDisplay(id) }
        AppLog.i("VDM дисплей $id закрыт", false)
    }

    @Synchronized
    fun releaseAll() {
        // The keys are copied first because release removes from owned during the loop; the
        // monitor is reentrant, so the nested @Synchronized call does not block.
        owned.keys.toList().forEach(::release)
    }
}
