/*
 * Logs uncaught exceptions and, on start, the reasons earlier runs of the process ended. install
 * wraps the default uncaught-exception handler once, then on API 30 and later reads
 * ApplicationExitInfo records. Each record newer than a timestamp kept in shared preferences is
 * logged, and ANRs and native crashes also get their trace dumped. The newest timestamp is then
 * saved so the next start skips what was already logged.
 */
package com.torravel.headswap

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журналирование необработанных исключений и причин прошлых завершений процесса.
 */
object CrashLog {

    private const val PREFS = "crashlog"
    private const val KEY_SEEN = "exit_seen_ts"
    /** Предел чтения трейса, байт. */
    private const val TRACE_MAX = 65536
    /**
     * Caps how many strings a native trace contributes to the log.
     */
    private const val STRINGS_MAX = 120

    /**
     * Guards install so the handler is wrapped only once per process.
     */
    @Volatile private var installed = false

    fun install(ctx: Context) {
        if (installed) return
        installed = true

        // Kept so the platform's own crash handling still runs after logging.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                AppLog.e("CRASH !!!!!! необработанное исключение в потоке '${t.name}'", e)
                AppLog.detail(sw.toString().prependIndent("    "))
            } catch (_: Throwable) {
                // Журнал не должен мешать штатному падению.
            }
            prev?.uncaughtException(t, e)
        }

        // На старте по ApplicationExitInfo разбираем завершения прошлых запусков.
        try {
            // The application context is preferred, and a failure here is logged while install
            // still completes.
            logExitReasons(ctx.applicationContext ?: ctx)
        } catch (e: Exception) {
            AppLog.e("CRASH причины прошлых завершений не прочитаны", e)
        }
    }

    private fun logExitReasons(ctx: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = sp.getLong(KEY_SEEN, 0L)

        // Asks for up to the 10 most recent records for this package, across every process (pid
        // 0).
        val raw = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 10)

        // Keeps only records newer than the saved timestamp, oldest first, so fresh.last() is the
        // newest.
        val fresh = raw.filter { it.timestamp > seen }.sortedBy { it.timestamp }
        if (fresh.isEmpty()) return

        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        for (x in fresh) {
            // These reasons are logged as errors with a marker, and the rest at info level.
            val bad = x.reason in setOf(
                ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_SIGNALED,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                ApplicationExitInfo.REASON_LOW_MEMORY)
            // pss and rss come in kilobytes, so 204800 becomes 200 MB.
            val line = "EXIT прошлое завершение ${df.format(Date(x.timestamp))}: ${reasonName(x.reason)}" +
                " status=${x.status} pid=${x.pid} процесс=${x.processName}" +
                " важность=${x.importance} pss=${x.pss / 1024} МБ rss=${x.rss / 1024} МБ" +
                " описание=${x.description}"
            if (bad) AppLog.e("$line !!!!!!") else AppLog.i(line)

            if (x.reason == ApplicationExitInfo.REASON_ANR ||
                x.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                dumpTrace(x)
            }
        }
        // Запоминаем время последнего разобранного завершения.
        sp.edit().putLong(KEY_SEEN, fresh.last().timestamp).apply()
    }

    private fun dumpTrace(x: ApplicationExitInfo) {
        val bytes = try {
            // read may return fewer bytes than asked, so it loops until end of stream or TRACE_MAX
            // bytes, then trims the buffer to n.
            x.traceInputStream?.use { s ->
                val buf = ByteArray(TRACE_MAX)
                var n = 0
                while (n < buf.size) {
                    val r = s.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                buf.copyOf(n)
            }
        } catch (e: Exception) {
            AppLog.e("EXIT трейс не прочитан", e)
            null
        } ?: run {
            AppLog.i("EXIT трейса нет")
            return
        }

        // ANR-трейс текстовый; из нативного берём только печатаемые строки.
        val text = if (x.reason == ApplicationExitInfo.REASON_ANR) bytes.toString(Charsets.UTF_8)
                   else printableStrings(bytes).take(STRINGS_MAX).joinToString("\n")
        // A trace of exactly TRACE_MAX bytes is also marked as cut off.
        AppLog.i("EXIT трейс (${bytes.size} Б${if (bytes.size >= TRACE_MAX) ", обрезан" else ""}):")
        AppLog.detail(text.prependIndent("    "))
    }

    /** ASCII-последовательности длиной от 6 символов из двоичных данных. */
    private fun printableStrings(b: ByteArray): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        for (v in b) {
            // Bytes 0x20..0x7E extend the run and any other byte ends it, while runs shorter than
            // 6 are dropped, so "abcdefg", 0, "xy" yields only "abcdefg".
            val c = v.toInt() and 0xFF
            if (c in 0x20..0x7E) { sb.append(c.toChar()) }
            else { if (sb.length >= 6) out.add(sb.toString()); sb.setLength(0) }
        }
        // Flushes a run that reaches the end of the data.
        if (sb.length >= 6) out.add(sb.toString())
        return out
    }

    /**
     * Unknown codes print as reason= plus the number.
     */
    private fun reasonName(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH (Java)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        else -> "reason=$r"
    }
}
