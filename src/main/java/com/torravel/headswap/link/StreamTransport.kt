/*
 * Moves channel-tagged payloads between callers and a pair of blocking streams using two dedicated
 * threads. send puts items on one shared unbounded queue; the writer thread takes them in order,
 * encodes them with Wire, writes and flushes, feeds timing to the drain meter and then reports
 * through onWritten. The reader thread counts incoming bytes and passes each chunk through the
 * parser and assembler toward the sink, and after a protocol desync it only logs raw bytes. Video
 * items are tracked in pending counters from send until the writer takes them, and close runs its
 * shutdown only once.
 */
package com.torravel.headswap.link

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.torravel.headswap.AppLog
import com.torravel.headswap.Ch
import com.torravel.headswap.FrameParser
import com.torravel.headswap.Hex
import com.torravel.headswap.InnerAssembler
import com.torravel.headswap.ProtocolDesync
import com.torravel.headswap.Wire
import com.torravel.headswap.aa.DrainMeter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// Потоковый транспорт: пара блокирующих потоков ввода/вывода, обслуживаемых двумя нитями.
//   • очередь LinkedBlockingQueue + единственный writer-поток;
//   • приём — FrameParser + InnerAssembler из пакета `com.torravel.headswap`;
//   • обратная связь (dropQueued/queueSize/onWritten) — через транспорт, без отдельных очередей;
//   • флаг wholeWrites выбирает Wire.writeWhole или Wire.writeSequence.
//
// Буфер чтения — 16384 байт.
class StreamTransport(
    private val input: InputStream,
    private val output: OutputStream,
    override val caps: TransportCaps,
    override val label: String,
    private val closeFd: () -> Unit = {},
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : CarTransport {

    private class Out(val chan: Int, val inner: ByteArray)
    private val queue = LinkedBlockingQueue<Out>()
    // Counts video items queued but not yet taken by the writer; three 1000-byte video sends give
    // 3000 bytes and 3 frames until the writer takes them.
    private val videoBytes = AtomicLong()
    private val videoFrames = AtomicInteger()
    // Only the reader thread adds to this, so the non-atomic += has a single writer; volatile
    // makes the value visible to rxBytes callers.
    @Volatile private var rx = 0L
    // true — INNER пишется целиком (Wire.writeWhole), иначе нарезкой (Wire.writeSequence).
    @Volatile private var wholeWrites = false
    // The parser and assembler are used only on the reader thread, so they have no locking.
    private val parser = FrameParser()
    private val assembler = InnerAssembler()
    // Once set, this is never cleared for the life of the transport.
    @Volatile private var desync = false
    private val closed = AtomicBoolean(false)
    // These are assigned in start; if close runs before start they are null and the interrupts are
    // skipped.
    private var writer: Thread? = null
    private var reader: Thread? = null

    override fun setWholeWrites(on: Boolean) { wholeWrites = on }

    override fun queueSize(chan: Int) = queue.size   // общая очередь: глубина по каналу не разведена
    override val rxBytes: Long get() = rx
    override val queuedVideoBytes: Long get() = videoBytes.get()
    override val queuedVideoFrames: Int get() = videoFrames.get()

    // Скорость записи в поток, измеряется в writeLoop.
    private val drain = DrainMeter()
    override val drainBytesPerSec: Double get() = drain.bytesPerSec

    // Дроп из очереди по каналу и предикату; возвращает число удалённых элементов.
    override fun dropQueued(chan: Int, pred: (ByteArray) -> Boolean): Int {
        // Канал 2 (видео) никогда не удаляется.
        var n = 0
        // Video items are excluded, so the video counters never need adjusting here; n is counted
        // inside the lambda because removeIf returns only a boolean.
        queue.removeIf { if (it.chan == chan && it.chan != Ch.VIDEO && pred(it.inner)) { n++; true } else false }
        return n
    }

    override fun start(
        sink: (Int, ByteArray) -> Unit,
        onWritten: (Int, ByteArray) -> Unit,
        onClosed: (String) -> Unit,
    ) {
        writer = Thread({ writeLoop(onWritten, onClosed) }, "cl-writer").also { it.start() }
        reader = Thread({ readLoop(sink, onClosed) }, "cl-reader").also { it.start() }
    }

    override fun send(chan: Int, inner: ByteArray) {
        // A send after close is dropped silently, with no error for the caller.
        if (closed.get()) return
        // The counters are raised before put, so the writer's decrement after take always follows
        // the matching increment.
        if (chan == Ch.VIDEO) { videoBytes.addAndGet(inner.size.toLong()); videoFrames.incrementAndGet() }
        queue.put(Out(chan, inner))
    }

    override fun close() {
        // compareAndSet lets only the first caller run the shutdown, even when several threads
        // call close.
        if (closed.compareAndSet(false, true)) {
            // Сначала closeFd, затем прерываем нити и закрываем потоки.
            try { closeFd() } catch (e: Exception) {}
            // The interrupt wakes the writer from a blocked queue.take, which ends writeLoop
            // through InterruptedException.
            writer?.interrupt(); reader?.interrupt()
            try { input.close() } catch (e: Exception) {}
            try { output.close() } catch (e: Exception) {}
        }
    }

    private fun readLoop(sink: (Int, ByteArray) -> Unit, onClosed: (String) -> Unit) {
        val buf = ByteArray(16384)
        try {
            while (!closed.get()) {
                val n = input.read(buf)
                // End of stream after close is not reported, so a deliberate shutdown does not
                // produce an onClosed message.
                if (n < 0) { if (!closed.get()) onClosed("EOF чтения (ГУ отключилось)"); break }
                rx += n
                // Сырой дамп первых байт каждого чтения, до всякого парсинга.
                AppLog.detail("RAW rx read=$n bytes: ${Hex.compact(buf.copyOf(minOf(n, 32)), 32)}")
                // After desync, reads continue so rx and the raw dump keep advancing, but the
                // bytes are discarded.
                if (desync) continue
                try {
                    // The parser hands each frame's channel and inner bytes to the assembler,
                    // which is given the sink and decides what reaches it.
                    parser.feed(buf, 0, n) { chan, inner -> assembler.feed(chan, inner, sink) }
                } catch (e: ProtocolDesync) {
                    desync = true
                    AppLog.e("РАССИНХРОН потока: ${e.message}; дальше только сырой дамп")
                    AppLog.detail(Hex.dump(buf.copyOf(n), 256))
                }
            }
        } catch (e: Exception) {
            // Errors raised after close, such as a read on a closed stream, are swallowed without
            // calling onClosed.
            if (!closed.get()) { AppLog.e("ошибка чтения", e); onClosed("ошибка чтения: ${e.message}") }
        }
    }

    private fun writeLoop(onWritten: (Int, ByteArray) -> Unit, onClosed: (String) -> Unit) {
        try {
            while (!closed.get()) {
                val item = queue.take()
                val isVideo = item.chan == Ch.VIDEO
                // The decrement happens at take, so the counters show items still waiting, not the
                // item being written.
                if (isVideo) { videoBytes.addAndGet(-item.inner.size.toLong()); videoFrames.decrementAndGet() }
                // Замер охватывает нарезку (Wire), write() и flush.
                val t0 = System.nanoTime()
                val parts = if (wholeWrites) Wire.writeWhole(item.chan, item.inner)
                            else Wire.writeSequence(item.chan, item.inner)
                for (part in parts) output.write(part)
                output.flush()
                // The size reported is the payload size, not the encoded size of the parts
                // written.
                drain.onWrite(clock(), isVideo, item.inner.size, System.nanoTime() - t0)
                // This runs on the writer thread, only after flush succeeds.
                onWritten(item.chan, item.inner)
            }
        } catch (e: InterruptedException) {
            // stop
        } catch (e: Exception) {
            if (!closed.get()) { AppLog.e("ошибка записи", e); onClosed("ошибка записи: ${e.message}") }
        }
    }

    companion object {
        // Транспорт поверх ParcelFileDescriptor; closeFd закрывает pfd.
        fun fromPfd(pfd: ParcelFileDescriptor, caps: TransportCaps, label: String): StreamTransport =
            StreamTransport(
                input = FileInputStream(pfd.fileDescriptor),
                output = FileOutputStream(pfd.fileDescriptor),
                caps = caps,
                label = label,
                closeFd = { pfd.close() },
            )
    }

}
