package com.torravel.headswap.dex

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import com.flyfishxu.kadb.Kadb
import com.torravel.headswap.AppLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Поднимает VDM-хост заново через adb, когда он умер, и при возможности
 * просит adbd закрепить порт 5555.
 *
 * Порядок запуска:
 *  1. порт, сохранённый при активации;
 *  2. закреплённый порт 5555 (Samsung или включённое автовосстановление);
 *  3. свойство service.adb.tls.port;
 *  4. mDNS-поиск порта connect.
 *
 * Не больше трёх неудачных заходов за десять минут.
 */
object VdmHostRestart {

    /** Сколько после начала подъёма он считается идущим. */
    private const val PENDING_MS = 30_000L

    const val WAIT_MS = 12_000L

    /** Окно, в которое считаем неудачи. */
    private const val WINDOW_MS = 10 * 60_000L

    /** Не больше стольких неудачных подъёмов за окно. */
    private const val MAX_FAILED_IN_WINDOW = 3

    /** Паузы перед попытками подъёма. */
    private val RETRY_DELAYS_MS = longArrayOf(1_000, 3_000, 6_000)

    private val busy = AtomicBoolean(false)
    /**
     * Holds elapsedRealtime timestamps, oldest first, guarded by synchronized(failed).
     */
    private val failed = ArrayDeque<Long>()

    private const val PIN_AFTER_READY_MS = 15_000L

    /** На Samsung порт закрепляем всегда, иначе — только при включённом автовосстановлении. */
    private fun pins(ctx: Context): Boolean = pinPort || DexPrefs(ctx).autoReactivate

    /**
     * После активации, если включено автовосстановление, просим adbd
     * закрепить порт 5555.
     */
    fun pinAfterActivation(context: Context) {
        val ctx = context.applicationContext
        if (!DexPrefs(ctx).autoReactivate || !PhoneActivationState(ctx).paired || !PhoneAdb.hasIdentity(ctx)) return
        thread(name = "phone-pin", isDaemon = true) {
            Thread.sleep(PIN_AFTER_READY_MS)
            try { pinViaAdbd(ctx) } catch (t: Throwable) { log("tcpip после активации: ${t.javaClass.simpleName}") }
        }
    }

    /** Идёт ли подъём прямо сейчас. */
    val pending: Boolean get() = busy.get() && SystemClock.elapsedRealtime() < pendingUntil
    @Volatile
    private var pendingUntil = 0L

    fun onHostDied(context: Context?) {
        val ctx = context?.applicationContext ?: run { log("перезапуск хоста: нет контекста"); return }
        blocker(ctx)?.let { log("перезапуск хоста не делаю: $it"); return }

        val now = SystemClock.elapsedRealtime()
        synchronized(failed) {
            // Drops failures older than the window, oldest first. For example, failures at 0, 4
            // and 8 minutes block a restart at 9 minutes; at 11 minutes the first is dropped and
            // two remain, so a restart is allowed.
            while (failed.isNotEmpty() && now - failed.first() > WINDOW_MS) failed.removeFirst()
            if (failed.size >= MAX_FAILED_IN_WINDOW) {
                log("перезапуск хоста не делаю: ${failed.size} неудачных за 10 мин")
                return
            }
        }
        if (!busy.compareAndSet(false, true)) return   // уже поднимаем, не топчемся
        // pending turns false after 30 s even if the thread still runs, while busy keeps further
        // restarts out.
        pendingUntil = now + PENDING_MS

        // Не на главном: здесь паузы и сессии adb, они блокируют надолго.
        thread(name = "vdm-restart", isDaemon = true) {
            // busy and pendingUntil are cleared even if restart throws, and before pinViaAdbd, so
            // busy no longer blocks onHostConnected while the pin runs.
            val ok = try {
                restart(ctx)
            } finally {
                busy.set(false)
                pendingUntil = 0L
            }
            if (ok) pinViaAdbd(ctx)
        }
    }

    /**
     * Хост только что подключился: на Samsung сразу просим adbd закрепить
     * 5555, пока отладка по Wi-Fi включена.
     */
    fun onHostConnected(context: Context?) {
        val ctx = context?.applicationContext ?: return
        // Skips when pinning is off, a pin was already tried, 5555 is already pinned, or a restart
        // is running.
        if (!pinPort || tcpipTried.get() || tcpPortProperty() == FIXED_TCP_PORT.toString() || busy.get()) return
        if (!PhoneActivationState(ctx).paired || !PhoneAdb.hasIdentity(ctx)) return
        val enabledAdbWifi = Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0)
        if (enabledAdbWifi != 1) {
            log("tcpip при подключении: отладка по Wi-Fi уже выключена (adb_wifi=$enabledAdbWifi)")
            return
        }
        thread(name = "vdm-pin", isDaemon = true) {
            try { pinViaAdbd(ctx) } catch (t: Throwable) { log("tcpip при подключении: ${t.javaClass.simpleName}") }
        }
    }

    /** Причина не поднимать хост автоматически; null — можно. */
    private fun blocker(ctx: Context): String? {
        if (!VdmDesktop.supported) return "VDM-хост выключен (Android ниже 17, на 16 — тумблер в «Для разработчиков»)"
        if (!DelegatedDesktopAccess.isReady(ctx)) return "активация закончилась"
        // Поднять хост можно только через пару adb, сохранённую при активации с телефона.
        val activation = PhoneActivationState(ctx)
        if (!activation.paired || !PhoneAdb.hasIdentity(ctx))
            return "активация не с телефона (нет пары adb)"
        // Нужна либо включённая отладка по Wi-Fi, либо закреплённый порт 5555.
        val enabledAdbWifi = Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0)
        val localTls = enabledAdbWifi == 1
        // The fixed port counts only while pinning applies and tcp.port reads exactly "5555".
        val reconnectableFixedPort = pins(ctx) && tcpPortProperty() == FIXED_TCP_PORT.toString()
        if (!localTls && !reconnectableFixedPort) {
            return "отладка по Wi-Fi выключена, порт $FIXED_TCP_PORT не закреплён"
        }
        return null
    }

    private fun restart(ctx: Context): Boolean {
        val t0 = SystemClock.elapsedRealtime()
        // Each attempt sleeps first, for 1, 3 and 6 s, so the third launch begins at least 10 s
        // after restart starts.
        for ((attempt, delay) in RETRY_DELAYS_MS.withIndex()) {
            Thread.sleep(delay)
            blocker(ctx)?.let { log("перезапуск хоста прерван: $it"); return false }
            // Checked after every pause; a host that came back by itself counts as success and
            // leads to the pin.
            if (VdmHostLink.connected) return true   // хост вернулся сам

            val result = runCatching { launch(ctx) }
            result.exceptionOrNull()?.let { e ->
                val reason = (e as? AdbAccessException)?.reason?.name
                    ?: "${e.javaClass.simpleName}: ${e.message}"
                log("перезапуск хоста, попытка ${attempt + 1}: $reason")
            }
            // waitConnected runs only when launch did not throw, for up to 10 s per attempt.
            if (result.isSuccess && waitConnected()) {
                log("хост перезапущен за ${SystemClock.elapsedRealtime() - t0} мс (попытка ${attempt + 1})")
                return true
            }
        }
        // A failure is counted once per whole restart, after all three attempts; returns through
        // blocker are not counted.
        synchronized(failed) { failed.addLast(SystemClock.elapsedRealtime()) }
        log("перезапуск хоста не удался: новые экраны пойдут обычным путём")
        return false
    }

    /**
     * Однократно просит adbd сохранить Wi-Fi-отладку на стандартном 5555.
     */
    private fun pinViaAdbd(ctx: Context) {
        if (!pins(ctx) || tcpPortProperty() == FIXED_TCP_PORT.toString() || !PhoneAdb.wifiAvailable(ctx)) return
        // Только одна попытка за жизнь процесса.
        if (!tcpipTried.compareAndSet(false, true)) return
        val port = PhoneActivationState(ctx).connectPort.takeIf { it in 1..65535 } ?: run {
            log("tcpip: нет порта"); return
        }
        // Читаем первую строку ответа adbd и закрываем поток; итог видно
        // по tcp.port после паузы.
        fun readBanner(adb: Kadb) = adb.open("tcpip:$FIXED_TCP_PORT").use { s ->
            runCatching { s.source.readUtf8Line() }.getOrNull()?.trim().orEmpty()
        }
        // Errors and empty replies become text for the log and nothing is thrown; the outcome
        // shows in tcp.port.
        val reply = runCatching { PhoneAdb.session(ctx, "127.0.0.1", port, ::readBanner) }
            .getOrElse { (it as? AdbAccessException)?.reason?.name ?: it.javaClass.simpleName }
            .ifEmpty { "без ответа" }
        log("tcpip:$FIXED_TCP_PORT через порт $port: $reply")
        Thread.sleep(3_000)              // даём adbd перезапуститься
        log("tcpip: tcp.port=${tcpPortProperty() ?: "нет"}")
    }

    /**
     * Перебирает порты adbd и запускает хост через первый доступный.
     */
    private fun launch(ctx: Context) {
        val activation = PhoneActivationState(ctx)
        val savedPort = activation.connectPort.takeIf { it in 1..65535 }
        if (savedPort != null) {
            try {
                start(ctx, AdbEndpoint("127.0.0.1", savedPort))
                return
            } catch (e: AdbAccessException) {
                log("порт активации $savedPort: ${e.reason}")
            }
        }

        // When the saved port is already 5555, it was just tried, so it is skipped.
        if (pins(ctx) && savedPort != FIXED_TCP_PORT) {
            try {
                start(ctx, AdbEndpoint("127.0.0.1", FIXED_TCP_PORT))
                return
            } catch (e: AdbAccessException) {
                log("закреплённый порт $FIXED_TCP_PORT: ${e.reason} (tcp.port=${tcpPortProperty() ?: "нет"})")
            }
        }

        // Дальше — порт из service.adb.tls.port, если он не совпал с уже
        // опробованным, иначе поиск через mDNS.
        val visibleEndpoint = propertyEndpoint()
        val propertyPort = visibleEndpoint?.port ?: "нет"
        val wifi = PhoneAdb.wifiAvailable(ctx)
        val adbWifi = Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0)
        log("порт из свойства: $propertyPort; wifi=$wifi adb_wifi=$adbWifi")

        // A property port equal to the saved port was already tried above, so mDNS is used
        // instead.
        val endpoint = visibleEndpoint?.takeIf { it.port != savedPort }
            ?: discover(ctx)
            ?: throw IllegalStateException("порт отладки по Wi-Fi не найден")
        start(ctx, endpoint)
        // Stored only after start succeeded, so the next launch tries this port first.
        activation.connectPort = endpoint.port
    }

    private fun start(ctx: Context, endpoint: AdbEndpoint) {
        // Сначала loopback, затем адрес из endpoint; при сетевых ошибках
        // переходим к следующему адресу.
        var last: Exception? = null
        // distinct avoids trying loopback twice when the endpoint host is loopback.
        listOf("127.0.0.1", endpoint.host).distinct().forEach { host ->
            try {
                PhoneAdb.session(ctx, host, endpoint.port) { adb ->
                    val uid = adb.shell("id -u")
                    // The start command runs only when the session is the shell user.
                    if (uid.exitCode != 0 || !PhoneActivationPolicy.isShellUid(uid.output))
                        throw AdbAccessException(AdbStage.SHELL, AdbReason.SHELL_REJECTED)
                    adb.shell(VdmHostPolicy.startCommand(
                        ctx.applicationInfo.sourceDir,
                        ctx.packageName,
                        Process.myPid(),
                    ))
                }
                log("хост запущен заново через ${if (host == "127.0.0.1") "loopback" else "адрес телефона"}:${endpoint.port}")
                return
            } catch (e: AdbAccessException) {
                last = e
                // Only network errors move on to the next address; anything else, including a
                // rejected shell, ends start at once.
                if (e.reason !in setOf(
                        AdbReason.REFUSED, AdbReason.TIMEOUT, AdbReason.NETWORK_UNREACHABLE
                    )) throw e
            }
        }
        // The host list is never empty, and every pass returns, throws or sets last, so last is
        // set here.
        throw last ?: IllegalStateException("нет адреса")
    }

    private fun propertyEndpoint(): AdbEndpoint? {
        val port = tlsPort()
        return if (port in 1..65535) AdbEndpoint("127.0.0.1", port) else null
    }

    /**
     * SystemProperties is read by reflection; any failure, or a missing or non-numeric value,
     * gives 0, which propertyEndpoint treats as no port.
     */
    fun tlsPort(): Int = runCatching {
        val prop = Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
        (prop.invoke(null, "service.adb.tls.port") as? String)?.trim()?.toIntOrNull()
    }.getOrNull() ?: 0

    /** null, если свойство не задано или пусто. */
    private fun tcpPortProperty(): String? = runCatching {
        val prop = Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
        (prop.invoke(null, "service.adb.tcp.port") as? String)?.trim()?.ifEmpty { null }
    }.getOrNull()

    private fun discover(ctx: Context): AdbEndpoint? {
        val found = AtomicReference<AdbEndpoint>()
        val discovery = java.util.concurrent.atomic.AtomicReference<AdbDiscovery>()
        // Поиск запускаем и закрываем на главном потоке.
        val main = Handler(Looper.getMainLooper())
        // The calling thread then sleeps, so discover must run off the main thread; on the main
        // thread this runnable could not run until the wait ended.
        main.post {
            discovery.set(
                runCatching {
                    AdbDiscovery(ctx) { _, ep -> if (ep != null) found.set(ep) }.also { it.start() }
                }.getOrNull()
            )
        }
        try {
            val deadline = SystemClock.elapsedRealtime() + DISCOVERY_WAIT_MS
            // Polls every 200 ms for up to 12 s.
            while (found.get() == null && SystemClock.elapsedRealtime() < deadline) Thread.sleep(200)
        } finally {
            // This is posted to the same main looper as the creation, so it runs after it; if
            // creation failed, discovery is null and nothing is closed.
            main.post { discovery.get()?.close() }   // на главном же, где и создали
        }
        log("mDNS: ${found.get()?.let { "порт ${it.port}" } ?: "порт connect не найден за $DISCOVERY_WAIT_MS мс"}")
        return found.get()
    }

    private fun waitConnected(): Boolean {
        val deadline = SystemClock.elapsedRealtime() + CONNECT_WAIT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            if (VdmHostLink.connected) return true
            Thread.sleep(200)
        }
        return false
    }

    private fun log(message: String) = AppLog.i("VDM $message", false)

    private const val DISCOVERY_WAIT_MS = 12_000L
    private const val CONNECT_WAIT_MS = 10_000L

    /** Порт, который закрепляем в adbd через tcpip. */
    const val FIXED_TCP_PORT = 5555

    // На Samsung порт 5555 закрепляется без отдельной настройки.
    private val pinPort: Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /**
     * Never reset, so tcpip is sent at most once per process.
     */
    private val tcpipTried = AtomicBoolean(false)
}
