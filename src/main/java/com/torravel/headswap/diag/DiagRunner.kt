package com.torravel.headswap.diag

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.torravel.headswap.AppLog
import com.torravel.headswap.ui.LogShare
import java.io.File
import java.io.RandomAccessFile

/**
 * Оболочка движка диагностики: читает assets-правила и логи на диске, запускает
 * LogDiag.run и отдаёт результат на главный поток. Чистого анализа здесь нет — он в
 * LogDiag. Работает на фоновом потоке (логи бывают большие), не на UI-потоке.
 */
object DiagRunner {

    private const val RULES_ASSET = "logdiag_rules.json"
    private const val MAX_LOGS = 5
    private const val MAX_FILE_BYTES = 4L * 1024 * 1024

    fun run(ctx: Context, onDone: (kotlin.Result<LogDiag.Result>) -> Unit) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Both success and failure are posted to the main looper, so onDone always runs on the UI
        // thread. The application context keeps an activity from being held by the thread.
        Thread({
            val res = runCatching { analyze(app) }
            res.exceptionOrNull()?.let { AppLog.e("диагностика подключения не удалась", it) }
            main.post { onDone(res) }
        }, "logdiag").start()
    }

    private fun analyze(ctx: Context): LogDiag.Result {
        val json = ctx.assets.open(RULES_ASSET).use { String(it.readBytes(), Charsets.UTF_8) }
        val rules = LogDiag.parseRules(json)
        // Берём первые MAX_LOGS файлов логов и разворачиваем их порядок
        // перед анализом.
        val newestFirst = LogShare.logFiles(ctx).take(MAX_LOGS)
        // After reversing, the last file taken from logFiles comes first in the list passed to
        // LogDiag.
        val files = newestFirst.reversed().map { f -> f.name to readTail(f) }
        val env = LogDiag.Env(
            try {
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            } catch (e: Exception) {
                // When the lookup fails, the version reaches LogDiag as null.
                null
            },
            "${Build.MANUFACTURER} ${Build.MODEL}",
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT)
        // This is true for every language except Russian, not only English.
        val notRu = ctx.resources.configuration.locales[0].language != "ru"
        return LogDiag.run(files, env, rules, notRu)
    }

    /** Читает конец файла не больше MAX_FILE_BYTES. */
    private fun readTail(f: File): String {
        RandomAccessFile(f, "r").use { raf ->
            val len = raf.length()
            // Example: a 10 MiB file seeks to 6 MiB and reads the last 4 MiB.
            if (len > MAX_FILE_BYTES) {
                raf.seek(len - MAX_FILE_BYTES)
            }
            val tailLen = if (len > MAX_FILE_BYTES) MAX_FILE_BYTES else len
            // tailLen is at most MAX_FILE_BYTES (4 MiB), so toInt cannot overflow.
            val buf = ByteArray(tailLen.toInt())
            raf.readFully(buf)
            val text = String(buf, Charsets.UTF_8)
            if (len > MAX_FILE_BYTES) {
                // срезанная посередине строка — выкидываем до первого перевода строки
                return CUT_MARK + "\n" + text.substringAfter('\n', "")
            }
            return text
        }
    }

    private const val CUT_MARK = "[... начало обрезано ...]"
}
