/*
 * Runs a one-shot Android Auto session probe on a background thread and logs a single summary
 * line. It loads credentials, starts an AapSession that feeds video into a counting sink, and
 * watches the session's log lines for connect, discovery and channel-open milestones. The probe
 * thread waits on a latch that the session's close callback releases. If the session is still open
 * after PROBE_MS, it asks the session to stop and waits up to CLOSE_WAIT_MS more. Callback flags,
 * session state and sink counters are then combined into one verdict.
 */
package com.torravel.headswap.aa

import android.content.Context
import com.torravel.headswap.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Диагностика без UI: пробует подключиться, поднять AA-сессию
 * и принять видеокадры в счётчик (без вывода на экран).
 * Итог пишется отдельной строкой AAPROBE ИТОГ.
 */
object AaProbe {
    private const val TAG = "AAPROBE"
    /** Сколько слушаем поток, прежде чем штатно закрыть сессию. */
    private const val PROBE_MS = 15_000L

    /** Анти-реентрантность: повторный запуск поверх идущей пробы игнорируем. */
    @Volatile private var running = false

    /**
     * Returns at once because the work runs on the "aa-probe" thread, and the finally block clears
     * running after a normal return, an early return or a throw.
     */
    fun run(ctx: Context) {
        val app = ctx.applicationContext
        // The check and the set share one lock, so two concurrent calls cannot both see running as
        // false.
        synchronized(this) {
            if (running) { AppLog.i("$TAG уже идёт, пропускаю"); return }
            running = true
        }
        Thread({
            try {
                probe(app)
            } catch (t: Throwable) {
                AppLog.i("$TAG ИТОГ: сбой пробы ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                running = false
            }
        }, "aa-probe").start()
    }

    private fun probe(ctx: Context) {
        // Host and port come from a default AapOptions only for log text, while the session below
        // gets its own options instance.
        val host = AapOptions().host
        val port = AapOptions().port
        AppLog.i("$TAG старт: проба AA-сессии к $host:$port (${PROBE_MS / 1000} с)")

        // If credentials fail to load, the probe writes its ИТОГ line and returns without starting
        // a session.
        val loaded = try {
            AaCreds.load(ctx, AaPrefs(ctx).certSet)
        } catch (e: Throwable) {
            AppLog.i("$TAG ИТОГ: сертификаты не загрузились ${e.javaClass.simpleName}: ${e.message}")
            return
        }

        val sink = CountingSink()
        val latch = CountDownLatch(1)
        // These locals are set from session callbacks and read after the wait, and closeReason
        // stays "-" and cleanClose false if onClosed never fires.
        var closeReason = "-"
        var cleanClose = false
        var discovery = false
        var connected = false
        var lastError: String? = null
        val channelOpens = AtomicLong()

        val session = AapSession(
            creds = loaded.creds,
            sink = sink,
            // Геометрия видео по умолчанию.
            opts = AapOptions(
                sdProvider = { VideoMode.DEFAULT.sdOptions(false) },
            ),
            onLine = { line, important ->
                AppLog.i(line, important)
                when {
                    // Only the first TCP-connected line is reported as connect OK, and later ones
                    // match no branch.
                    line.startsWith("AA TCP подключено") && !connected -> {
                        connected = true
                        AppLog.i("$TAG connect OK $host:$port")
                    }
                    line.startsWith("AA сервер ") && line.contains("недоступен") -> {
                        lastError = line
                        AppLog.i("$TAG connect FAIL: $line")
                    }
                    line.startsWith("AA ошибка сокета:") ||
                        line.startsWith("AA сбой:") ||
                        line.startsWith("AA TLS ошибка:") -> {
                        // Errors are kept as lastError only before the connect line, so a failure
                        // after connecting does not overwrite the earlier reason.
                        if (!connected) lastError = line
                        AppLog.i("$TAG ERROR: $line")
                    }
                    line.contains("RX CONTROL(0) SERVICE_DISCOVERY_REQUEST") && !discovery -> {
                        discovery = true
                        AppLog.i("$TAG service discovery: запрос телефона получен, SDR отправлен")
                    }
                    // Every channel-open request line is counted, whereas discovery is reported
                    // only once.
                    line.contains("RX ") && line.contains("CHANNEL_OPEN_REQUEST") -> {
                        val n = channelOpens.incrementAndGet()
                        AppLog.i("$TAG канал открыт #$n: $line")
                    }
                }
            },
            onEstablished = { AppLog.i("$TAG TLS + AuthComplete пройдены, сессия установлена") },
            onVideoStarted = { AppLog.i("$TAG первый видеокадр получен") },
            onClosed = { reason, clean ->
                closeReason = reason
                cleanClose = clean
                latch.countDown()
            },
        )
        session.start()

        // Держим сессию PROBE_MS, затем штатно закрываем (ByeBye).
        if (!latch.await(PROBE_MS, TimeUnit.MILLISECONDS)) {
            AppLog.i("$TAG ${PROBE_MS / 1000} с прошло, закрываю сессию штатно (ByeBye)")
            session.requestStop("проба завершена")
            // This second wait bounds the graceful close, and if it times out the summary is still
            // written with whatever close state was recorded.
            if (!latch.await(CLOSE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                AppLog.i("$TAG сессия не закрылась за ${CLOSE_WAIT_MS / 1000} с")
            }
        }

        val stats = session.stats
        // Branches run from worst to best, and the first match wins. For example, connected,
        // established and videoStarted with zero frames gives the MEDIA_START-without-frames
        // verdict.
        val verdict = when {
            !session.connected -> "FAIL connect: ${lastError ?: closeReason}"
            session.videoStarted && sink.frames.get() > 0 ->
                "OK, видео идёт"
            session.videoStarted ->
                "частично: MEDIA_START был, кадров нет"
            session.established ->
                "частично: сессия установлена, видео не началось"
            else ->
                "частично: TCP есть, до установки сессии не дошли ($closeReason)"
        }
        // Одна сводная строка — удобно грепать в логе.
        AppLog.i(
            "$TAG ИТОГ: $verdict | connected=${session.connected} established=${session.established} " +
                "discovery=$discovery channelOpens=${channelOpens.get()} " +
                "videoStarted=${session.videoStarted} видео config=${sink.configs.get()} " +
                "кадров=${sink.frames.get()} байт=${sink.bytes.get()} " +
                "rx=${stats.rxFrames} tx=${stats.txFrames} | закрытие чистое=$cleanClose, " +
                "причина: $closeReason"
        )
    }

    /**
     * CLOSE_WAIT_MS is an object-level constant, so probe can use it even though it is declared
     * below that function.
     */
    private const val CLOSE_WAIT_MS = 20_000L

    /** Приёмник считает кадры и не делает ничего больше. */
    private class CountingSink : AaVideoSink {
        val configs = AtomicLong()
        val frames = AtomicLong()
        /**
         * bytes sums the sizes of both codec-config payloads and frame payloads, so it is never
         * below the frame data alone.
         */
        val bytes = AtomicLong()
        override fun onCodecConfig(annexB: ByteArray) {
            configs.incrementAndGet()
            bytes.addAndGet(annexB.size.toLong())
        }
        override fun onFrame(annexB: ByteArray, ptsUs: Long) {
            frames.incrementAndGet()
            bytes.addAndGet(annexB.size.toLong())
        }
    }
}
