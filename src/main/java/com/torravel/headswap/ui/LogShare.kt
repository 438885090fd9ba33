/*
 * Lets the user send the app's logs and a diagnostic zip report through the system share sheet, or
 * save that report to public Downloads. Log files are found by name pattern in the log directory
 * and ordered newest first. Both the report path and the save path call buildZip, which clears the
 * report cache, then writes a device and settings summary, the tails of recent logs and a
 * wireless.log of lines filtered from those logs. Any share or save failure is logged and shown as
 * a toast rather than thrown, and a failed save falls back to sharing.
 */
package com.torravel.headswap.ui

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.Toast
import com.torravel.headswap.AppLog
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.CarWifi
import com.torravel.headswap.link.diag.NetProbe
import com.torravel.headswap.link.wifi.LanIface
import com.torravel.headswap.update.UpdatePrefs
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Выгрузка логов: отправка текущего лога, zip-отчёт и его сохранение в «Загрузки».
 */
object LogShare {
    const val AUTHORITY = "com.example.headswap.logs"
    private const val MAX_LOGS = 5
    /**
     * 4 shl 20 is 4194304 bytes (4 MiB); copyTail reports it as 4096 KiB via shr 10.
     */
    private const val MAX_FILE_BYTES = 4L shl 20  // сколько байт с конца лога попадает в архив

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, so callers always get
     * a directory.
     */
    fun logDir(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    /**
     * mkdirs runs on every call, so the directory exists before buildZip lists or writes into it.
     */
    private fun reportDir(ctx: Context): File =
        File(ctx.cacheDir, "reports").also { it.mkdirs() }

    /** Каталоги с файлами для выдачи – и журнал логов, и кэш отчётов. */
    fun dirs(ctx: Context): List<File> = listOf(logDir(ctx), reportDir(ctx))

    /**
     * Newest first, so index 0 is the most recent log; a null listing (unreadable directory)
     * becomes an empty list.
     */
    fun logFiles(ctx: Context): List<File> =
        logDir(ctx).listFiles { f -> f.name.startsWith("headswap-") && f.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()

    /**
     * Only the file name is encoded into the path, not its directory, so a log and a report with
     * the same name would produce the same URI.
     */
    fun uriFor(f: File): Uri =
        Uri.parse("content://$AUTHORITY/" + Uri.encode(f.name))

    private fun shareFile(ctx: Context, f: File, mime: String, subject: String) {
        val uri = uriFor(f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // The URI is also set as ClipData so the read-grant flag below covers the stream for
            // the receiving app, not only the extra.
            clipData = ClipData.newRawUri(f.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // NEW_TASK lets this start from a non-Activity context; a missing or failing chooser
            // is reported in a toast and not rethrown.
            ctx.startActivity(
                Intent.createChooser(send, subject)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            AppLog.e("не открыть меню «Поделиться»", e)
            Toast.makeText(ctx, ctx.getString(R.string.share_failed, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /** отправить текущий файл лога (иначе самый свежий из журнала) как `text/plain` */
    fun shareLog(ctx: Context) {
        // The active log is used only if it exists as a regular file; otherwise the newest log
        // from logFiles, or nothing if there are none.
        val f = AppLog.getFile()?.takeIf { it.isFile } ?: logFiles(ctx).firstOrNull()
        if (f == null) {
            Toast.makeText(ctx, ctx.getString(R.string.share_no_log), Toast.LENGTH_SHORT).show()
            return
        }
        shareFile(ctx, f, "text/plain", ctx.getString(R.string.share_subject_log, f.name))
    }

    /**
     * полный отчёт: zip с device.txt, хвостами последних логов (не больше [MAX_FILE_BYTES] с конца
     * каждого) и wireless.log.
     */
    fun shareReport(ctx: Context) {
        // A failed build stops here with a toast, so shareFile is never called with a partial
        // archive.
        val zip = try {
            buildZip(ctx)
        } catch (e: Exception) {
            AppLog.e("не собрать архив отчёта", e)
            Toast.makeText(ctx, ctx.getString(R.string.share_report_failed, e.message), Toast.LENGTH_LONG).show()
            return
        }
        shareFile(ctx, zip, "application/zip", ctx.getString(R.string.share_subject_report))
    }

    /** тот же отчёт, но сохраняет в публичные «Загрузки»; при ошибке – отправка через «Поделиться». */
    fun saveZip(ctx: Context) {
        val zip = try {
            buildZip(ctx)
        } catch (e: Exception) {
            AppLog.e("не собрать архив", e)
            Toast.makeText(ctx, ctx.getString(R.string.share_zip_failed, e.message), Toast.LENGTH_LONG).show()
            return
        }
        try {
            // Uses MediaStore.Downloads and RELATIVE_PATH, which belong to the scoped-storage API
            // introduced in Android 10.
            val cv = ContentValues().apply {
                put(
                    MediaStore.Downloads.DISPLAY_NAME,
                    zip.name
                )
                put(MediaStore.Downloads.MIME_TYPE, "application/zip")
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/")
            }
            // A null insert is turned into an exception so it takes the same fallback as any other
            // failure below.
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: throw IOException("MediaStore не создал файл")
            ctx.contentResolver.openOutputStream(uri)!!
                .use { out -> zip.inputStream().use { it.copyTo(out) } }
            AppLog.i("архив сохранён в Загрузки: ${zip.name}")
            Toast.makeText(ctx, ctx.getString(R.string.share_saved, zip.name), Toast.LENGTH_LONG).show()
            // Returns only after a full copy; any exception, including a null output stream, skips
            // this and reaches shareFile.
            return
        } catch (e: Exception) {
            AppLog.e("не сохранить в Загрузки, делюсь файлом", e)
        }
        shareFile(ctx, zip, "application/zip", ctx.getString(R.string.share_subject_archive))
    }

    /**
     * The spaces on both sides mean a line matches only when WL appears as a separate word, not
     * inside another token.
     */
    private const val WL_MARK = " WL "

    /** Строки лога с пометкой [WL_MARK]. */
    fun wirelessLines(lines: Sequence<String>): Sequence<String> =
        lines.filter { WL_MARK in it }

    fun wirelessLines(lines: List<String>): List<String> = wirelessLines(lines.asSequence()).toList()

    /** Текст wireless.log: секция на каждый файл или пометка, что WL-строк нет. */
    fun wirelessLog(files: List<Pair<String, List<String>>>): String {
        val sb = StringBuilder()
        // Set by any single matched line across all files; without one, the per-file headers are
        // discarded.
        var found = false
        for ((name, lines) in files) {
            // A header is written for every file even when it has no WL lines, as long as some
            // other file has one.
            sb.appendLine("== $name")
            wirelessLines(lines).forEach {
                sb.appendLine(it)
                found = true
            }
        }
        // An empty file list or no matches anywhere produce only the marker text.
        return if (found) sb.toString() else "WL-строк нет\n"
    }

    /** Собирает zip в кэше отчётов; прежние отчёты при этом удаляются. */
    private fun buildZip(ctx: Context): File {
        // Second precision in the name; the deletion below removes any earlier report, so only
        // this one remains.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val dir = reportDir(ctx)
        // Clears earlier reports so the cache holds at most the report being built; delete results
        // are ignored.
        dir.listFiles()?.forEach { it.delete() }
        val zip = File(dir, "headswap-$stamp.zip")
        ZipOutputStream(zip.outputStream().buffered()).use { zout ->
            zout.putNextEntry(ZipEntry("device.txt"))
            zout.write(deviceInfo(ctx).toByteArray())
            zout.closeEntry()
            // The same up to five newest logs feed both the logs/ entries and wireless.log.
            val logs = logFiles(ctx).take(MAX_LOGS)
            for (f in logs) {
                zout.putNextEntry(ZipEntry("logs/${f.name}"))
                // Each log entry holds only the tail; wireless.log below is filtered from the
                // whole file.
                copyTail(f, zout)
                zout.closeEntry()
            }
            zout.putNextEntry(ZipEntry("wireless.log"))
            // старые файлы сначала, свежие – снизу
            val sections = logs.asReversed().map { f ->
                f.name to f.bufferedReader().useLines { wirelessLines(it).toList() }
            }
            // toByteArray uses UTF-8 in Kotlin, matching the text entries written above.
            zout.write(wirelessLog(sections).toByteArray())
            zout.closeEntry()
        }
        return zip
    }

    /** Копирует не больше [MAX_FILE_BYTES] с конца файла, с пометкой об обрезке начала. */
    private fun copyTail(f: File, to: OutputStream) {
        RandomAccessFile(f, "r").use { raf ->
            val len = raf.length()
            // For example, a 5242880-byte log seeks to 1048576 and copies the last 4194304 bytes
            // after the note; a file at or under the limit is copied whole. The cut can fall
            // mid-line or inside a multi-byte character.
            if (len > MAX_FILE_BYTES) {
                raf.seek(len - MAX_FILE_BYTES)
                to.write("[... начало обрезано, показаны последние ${MAX_FILE_BYTES shr 10} КиБ ...]\n".toByteArray())
            }
            val buf = ByteArray(65536)
            var n: Int
            // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while (raf.read(buf).also { n = it } > 0) to.write(buf, 0, n)
        }
    }

    fun deviceInfo(ctx: Context): String {
        val prefs = AaPrefs(ctx)
        val up = UpdatePrefs(ctx)
        // Any lookup failure shows "?" instead of aborting the report.
        val ver = try {
            ctx.packageManager.getPackageInfo(
                ctx.packageName,
                0
            ).versionName
        } catch (_: Exception) {
            "?"
        }
        return buildString {
            append("Headswap $ver\n")
            append(
                "Время: " + SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss Z",
                    Locale.US
                ).format(Date()) + "\n"
            )
            append(
                "Устройство: ${Build.MANUFACTURER} ${Build.MODEL}" +
                        ", Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})" +
                        ", ${Build.DISPLAY}\n"
            )
            append("Аптайм: ${SystemClock.elapsedRealtime() / 1000} с\n")
            append("\nНастройки моста\n")
            append("  видео: ${if (prefs.transcode) "перекодирование" else "passthrough"}\n")
            // выбранное разрешение и то, что реально было в сессии
            val selectedVideo = prefs.videoGeometry.label
            val activeVideo = CarLifeState.videoMode
                ?.describe(CarLifeState.densityOverride)
                ?: "сессии не было"
            append("  разрешение видео: выбрано $selectedVideo, в сессии: $activeVideo\n")
            // A stored density of 0 is printed as automatic; any other value is shown in dpi.
            append("  масштаб интерфейса AA: ${if (prefs.aaDensity == 0) "авто" else "${prefs.aaDensity} dpi"}\n")
            append("  частота кадров: ${prefs.fpsSetting.name}\n")
            append("  звук по USB: ${prefs.usbAudio}\n")
            append("  частота музыки: ${prefs.musicRate.name}\n")
            append("  размер пакета музыки: ${prefs.mediaChunk.name}\n")
            append("  размер пакета голоса: ${prefs.voiceChunk.name}\n")
            append("  тишина перед подсказкой: ${prefs.ttsPreroll.name}\n")
            append("  прореживание тача: ${prefs.touchDecimation.name}\n")
            append("  двойное касание: ${prefs.dupDownFilter.name}\n")
            val preset = prefs.carPreset
            append(
                "  мой автомобиль: ${
                    preset?.let {
                        it.name + if (prefs.carSettings.copy(desktopFps = it.settings.desktopFps) != it.settings) {
                            ", настройки изменены вручную"
                        } else {
                            ""
                        }
                    } ?: "не выбрана"
                }\n")
            append("  сертификат: ${prefs.certSet}\n")
            append("  микрофон: ${prefs.micMode.label}, MODULE_STATUS VR: ${prefs.micVrStatus}\n")
            append(
                "  проверка обновлений: ${up.enabled}, на GitHub: ${
                    up.release()?.version ?: "не проверялось"
                }\n"
            )
            append(
                "  метаданные: музыка ${prefs.metaMusic}, обложка ≤16 КБ ${prefs.metaArt16k}, " +
                        "навигация ${prefs.metaNavi}, поле 6 NAVI_NEXT_TURN_INFO: ${prefs.naviField6}, " +
                        "прогресс в ${if (prefs.progressSeconds) "с" else "мс"}\n"
            )
            append("\nДанные ГУ и состояние\n")
            append(CarLifeState.summary()).append('\n')
            append(AaState.summary())
            append("\n\nБеспровод\n  бета: true\n")
            append("  ACCESS_LOCAL_NETWORK: ${NetProbe.localNetworkGranted(ctx)}\n")
            append("  сети: ${lanText()}\n")
            append("  режим: ${CarLifeState.wireless ?: "выключен"}\n")
            append("  Bluetooth carlife: ${CarLifeState.btProbe ?: "не запускался"}\n")
            val profile = CarProfile(ctx)
            // The CDM id and connection mode are printed only when a car profile is set.
            append("  машина: ${
                if (profile.isSet()) "выбрана (CDM id ${profile.cdmAssociationId})" else "не выбрана"
            }\n")
            if (profile.isSet()) {
                append("  подключение машины: ${profile.connMode}\n")
            }
            append("  триггер Bluetooth: ${if (CarProfile.triggerEnabled(ctx)) "включён" else "выключен"}\n")
            append("  авто: ${if (CarLifeState.carAuto) "да" else "нет"}\n")
            append("  Wi-Fi машины: ${if (CarWifi(ctx).isSet()) "задан" else "не задан"}\n")
            append("  сеть машины: ${CarLifeState.carNet}\n")
        }
    }

    /** Список сетевых интерфейсов через запятую; при ошибке – её класс. */
    private fun lanText(): String {
            return try {
                // An empty interface list prints "нет"; a scan exception prints only its class
                // name, so the report still builds.
                LanIface.scan().joinToString(", ").ifEmpty { "нет" }
            } catch (e: Exception) {
                "ошибка ${e.javaClass.simpleName}"
            }
    }

    /** Удаляет все логи, кроме текущего; возвращает число удалённых. */
    fun deleteOldLogs(ctx: Context): Int {
        // A null current file matches nothing below, so every log in the list is deleted.
        val cur = AppLog.getFile()
        var n = 0
        // File equality compares paths; only deletes that succeed are counted.
        logFiles(ctx).forEach { if (it != cur && it.delete()) n++ }
        return n
    }

    fun sizeText(ctx: Context, f: File?): String = f?.let {
            val len = it.length()
            // 1048576 bytes or more print MiB to one decimal (1572864 gives 1.5); smaller sizes
            // print whole KiB, truncated, so 1023 bytes shows 0. A null file shows a dash.
            if (len >= 1048576L) ctx.getString(R.string.share_size_mib, "%.1f".format(Locale.US, len / 1048576.0))
            else ctx.getString(R.string.share_size_kib, len / 1024)
    } ?: "—"
}
