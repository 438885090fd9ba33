package com.torravel.headswap.aa

import com.torravel.headswap.AppLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Опциональный диагностический дамп видео-потока проекции. Включается маркер-файлом
 * [MARKER] в каталоге лог-файла ([AppLog.getFile()]); без маркера дамп не создаётся.
 *
 * Что пишется в каталог лога:
 *  - `video-<tag>-<когда>.h264` — сырой поток: данные [config], затем кадры [frame].
 *  - `video-<tag>-<когда>.csv` — индекс: type,index,wall_ms,pts_us,size,key,note; строки
 *    `config`, `frame` и `event`. Запятые в тексте событий заменяются на `;`.
 *
 * Лимит по размеру кадров — [MAX_BYTES]; после его превышения запись прекращается.
 * При закрытии в лог пишется сводка: число кадров, байты, min/avg/max разницы PTS (мкс)
 * и число отброшенных элементов очереди.
 *
 * Запись идёт в отдельном потоке через очередь; при переполнении очереди элемент
 * отбрасывается. Буферы сбрасываются на диск не чаще раза в секунду.
 */
class VideoDump private constructor(
    private val tag: String,
    private val h264: File,
    private val csv: File,
) {
    private sealed class Item {
        class Config(val data: ByteArray) : Item()
        class Frame(val data: ByteArray, val ptsUs: Long, val key: Boolean,
                    val wallMs: Long) : Item()
        class Event(val text: String, val wallMs: Long) : Item()
        object Stop : Item()
    }

    /**
     * Bounded so a stalled writer cannot grow memory; producers never block, and a full queue
     * drops the item and counts it in dropped.
     */
    private val queue = ArrayBlockingQueue<Item>(QUEUE_FRAMES)
    private val dropped = AtomicLong()
    private val thread = Thread({ writeLoop() }, "video-dump-$tag")

    @Volatile private var closed = false
    /**
     * Created in start before thread.start, then used only by the writer thread.
     */
    private var out: BufferedOutputStream? = null
    private var csvOut: BufferedOutputStream? = null
    private var index = 0
    private var bytes = 0L     // только кадры (без config-данных)
    private var ptsMin = Long.MAX_VALUE
    private var ptsMax = Long.MIN_VALUE
    private var ptsSum = 0L
    private var ptsCount = 0
    private var lastPtsUs = 0L
    private var lastFlushMs = 0L

    @Throws(IOException::class)
    private fun start() {
        h264.parentFile?.mkdirs()
        out = BufferedOutputStream(FileOutputStream(h264), 1 shl 20)
        csvOut = BufferedOutputStream(FileOutputStream(csv), 1 shl 16)
        csvOut!!.write("type,index,wall_ms,pts_us,size,key,note\n".toByteArray())
        thread.start()
        AppLog.i("video_dump[$tag]: пишу ${h264.absolutePath} и ${csv.absolutePath}", false)
    }

    fun config(data: ByteArray) { offer(Item.Config(data)) }
    fun frame(data: ByteArray, ptsUs: Long, key: Boolean) {
        offer(Item.Frame(data, ptsUs, key, System.currentTimeMillis()))
    }
    fun event(text: String) { offer(Item.Event(text, System.currentTimeMillis())) }

    private fun offer(item: Item) {
        // After close, items are ignored silently and are not counted as dropped.
        if (closed) return
        if (!queue.offer(item)) dropped.incrementAndGet()
    }

    fun close() {
        if (closed) return
        closed = true
        queue.offer(Item.Stop)
        // Waits at most 3 s, so close can return while the writer is still closing files.
        try { thread.join(3000) } catch (_: InterruptedException) {}
    }

    private fun writeLoop() {
        var crash: Exception? = null
        var fatal: Throwable? = null
        try {
            while (true) {
                // The timeout keeps the loop polling; it ends on Stop, an empty queue after close,
                // the size limit or an exception.
                val item = queue.poll(200, TimeUnit.MILLISECONDS) ?: if (closed) break else continue
                if (item is Item.Stop) break
                when (item) {
                    is Item.Config -> {
                        out?.write(item.data)
                        csvOut?.write("config,$index,${System.currentTimeMillis()},0,${item.data.size},1,\n".toByteArray())
                    }
                    is Item.Frame -> {
                        out?.write(item.data)
                        bytes += item.data.size
                        // Incremented before the row is written, so frames are numbered from 1 and
                        // config and event rows carry the count of frames so far.
                        index++
                        csvOut?.write("frame,$index,${item.wallMs},${item.ptsUs},${item.data.size},${if (item.key) 1 else 0},\n".toByteArray())
                        // Non-positive PTS are left out of the statistics; a delta outside 1 µs to
                        // 1 s is skipped but still becomes the new reference; 30 fps gives about
                        // 33333 µs.
                        if (item.ptsUs > 0) {
                            if (lastPtsUs > 0) {
                                val d = item.ptsUs - lastPtsUs
                                if (d in 1..1_000_000) {
                                    ptsCount++
                                    ptsSum += d
                                    if (d < ptsMin) ptsMin = d
                                    if (d > ptsMax) ptsMax = d
                                }
                            }
                            lastPtsUs = item.ptsUs
                        }
                        // Checked after the write, so the file may exceed MAX_BYTES by one frame;
                        // later items are no longer consumed, so offers fill the queue and then
                        // count as dropped.
                        if (bytes > MAX_BYTES) {
                            AppLog.i("video_dump[$tag]: достигнут предел $MAX_BYTES Б, дальше не пишу", false)
                            break
                        }
                    }
                    is Item.Event -> {
                        csvOut?.write("event,$index,${item.wallMs},0,0,0,${item.text.replace(',', ';')}\n".toByteArray())
                    }
                    Item.Stop -> break
                }
                val now = System.currentTimeMillis()
                // Only reached when an item arrives; idle polls skip the flush.
                if (now - lastFlushMs >= 1_000) {
                    out?.flush(); csvOut?.flush(); lastFlushMs = now
                }
            }
        } catch (e: Exception) {
            crash = e
        } catch (e: Throwable) {
            fatal = e
        }
        crash?.let { AppLog.e("video_dump[$tag]: ${it.javaClass.simpleName}: ${it.message}") }
        try { out?.flush(); out?.close() } catch (_: Exception) {}
        try { csvOut?.flush(); csvOut?.close() } catch (_: Exception) {}
        // Integer average: a sum of 100000 over 3 deltas gives 33333.
        val avg = if (ptsCount > 0) ptsSum / ptsCount else 0L
        AppLog.i(
            "video_dump[$tag]: закрыт, кадров=$index, байт=$bytes, " +
            "PTS Δ мкс min=${if (ptsCount > 0) ptsMin else 0L} avg=$avg max=${if (ptsCount > 0) ptsMax else 0L}, " +
            "отброшено в очередь=${dropped.get()}",
            false,
        )
        // Non-Exception throwables are rethrown only after the files are closed and the summary is
        // logged.
        fatal?.let { throw it }
    }

    companion object {
        private const val QUEUE_FRAMES = 240
        private const val MAX_BYTES = 256L * 1024 * 1024
        const val MARKER = "video-dump.on"

        /** Открыть дамп для потока [tag], если в каталоге лог-файла есть маркер [MARKER].
         * Без маркера или при ошибке открытия → null. */
        fun open(tag: String): VideoDump? {
            val dir = AppLog.getFile()?.parentFile ?: return null
            if (!File(dir, MARKER).exists()) return null
            return try {
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                VideoDump(tag, File(dir, "video-$tag-$stamp.h264"), File(dir, "video-$tag-$stamp.csv"))
                    .also { it.start() }
            } catch (e: Exception) {
                AppLog.e("video_dump[$tag]: не открылся", e)
                null
            }
        }
    }
}
