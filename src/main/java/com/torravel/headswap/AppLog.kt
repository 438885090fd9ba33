package com.torravel.headswap

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Two channels, never mixed:
 *  - [i]/[e] = concise "what happened" lines -> logcat + file + the on-screen [ring] (the log card)
 *  - [detail] = full packet hex dumps -> logcat + file ONLY (too noisy for the card)
 * [msg] writes a concise line via [i] and the dump via [detail].
 */
object AppLog {
    const val TAG = "Headswap"

    private val ring = ArrayDeque<String>()
    private const val RING = 200
    /**
     * Only used inside synchronized methods.
     */
    private val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private var out: FileOutputStream? = null

    private var file: File? = null

    fun getFile(): File? = file

    /** Open the per-launch log file in the app's external (or internal) files dir. Idempotent. */
    @Synchronized fun init(ctx: Context) {
        // The guard checks for an open stream, so after a failed open a later call tries again and
        // installs CrashLog again.
        if (out != null) return
        // Falls back to internal storage when external storage is unavailable.
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        dir.mkdirs()
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val f = File(dir, "headswap-$ts.log")
        try {
            // Append mode with a name precise to the second: a relaunch within the same second
            // reuses the file.
            out = FileOutputStream(f, true)
            file = f
        } catch (e: Exception) {
            Log.e(TAG, "не открыть файл лога $f", e)
        }
        // Still logged if opening failed; the line then reaches only logcat and the ring.
        i("лог: ${f.absolutePath}")
        // crash capture to disk
        CrashLog.install(ctx)
    }

    /** Concise line -> logcat + file, and (if [ui]) appended to the on-screen card ring. */
    @Synchronized fun i(line: String, ui: Boolean = true) {
        // With ui=false the line skips the card but still goes to logcat and the file.
        Log.i(TAG, line); write(line)
        if (ui) {
            ring.addLast("${tsFmt.format(Date())} $line")
            while (ring.size > RING) ring.removeFirst()
        }
    }

    /** Verbose detail (hex dumps) -> logcat + file ONLY, never the on-screen card. */
    @Synchronized fun detail(text: String) {
        text.split('\n').forEach { Log.d(TAG, it) }
        write(text)
    }

    @Synchronized fun e(line: String, t: Throwable? = null) {
        Log.e(TAG, line, t)
        val text = if (t != null) "$line: ${t.javaClass.simpleName}: ${t.message}" else line
        write("ERROR $text")
        // Errors always reach the card, with no ui switch.
        ring.addLast("${tsFmt.format(Date())} ERROR $text")
        while (ring.size > RING) ring.removeFirst()
    }

    /** Snapshot of the on-screen log lines (oldest first). */
    @Synchronized fun lastLines(): List<String> = ring.toList()

    @Synchronized fun clearRing() { ring.clear() }

    private fun write(text: String) {
        // Before init, or after a failed open, file output is dropped.
        val o = out ?: return
        try {
            // Kotlin's toByteArray uses UTF-8, so Cyrillic text is stored intact.
            o.write("${tsFmt.format(Date())} $text\n".toByteArray())
            o.flush()
        } catch (e: Exception) {
        }
    }

    /**
     * One proxy<->client packet. Most messages get a CONCISE card line; the full byte dump goes
     * to the detail log. Types 0x10006 and 0x18005 print only a short length line with NO hex.
     */
    fun msg(
        dir: String,
        chan: Int,
        outerLen: Int,
        type: Int,
        len: Int,
        decoded: String?,
        inner: ByteArray,
        ui: Boolean = true,
        note: String = "",
    ) {
        // Bluetooth OOB pairing info skips the detail dump and omits decoded and note.
        val btOob = type == Msg.MD_BT_OOB_INFO || type == Msg.HU_BT_OOB_INFO
        if (btOob) {
            i("$dir ${Ch.name(chan)} ${Msg.hex(type)} ${Msg.name(type)} len=$len <скрыто>", ui)
        } else {
            val tagPart = if (decoded != null) " $decoded" else ""
            i("$dir ${Ch.name(chan)} ${Msg.hex(type)} ${Msg.name(type)} len=$len$tagPart$note", ui)
            detail("    outer: chan=$chan len=$outerLen\n" + Hex.dump(inner, 256).prependIndent("    "))
        }
    }
}
