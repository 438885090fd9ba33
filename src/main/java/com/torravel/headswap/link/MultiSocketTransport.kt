/*
 * Moves framed messages between the app and a head unit over one TCP socket per channel, with a
 * writer thread and a reader thread for each socket. Outgoing payloads from send wait in a
 * per-channel queue; each writer takes them in order, writes and flushes them, then reports
 * through onWritten. Each reader decodes inner messages with InnerCodec and counts received bytes.
 * It counts heartbeats on the command and video channels instead of forwarding them, and hands
 * everything else to the sink under one shared lock. Whichever of close or a read/write failure
 * sets the closed flag first shuts every socket and thread, and only a failure calls onClosed.
 */
package com.torravel.headswap.link

import android.os.Process
import android.os.SystemClock
import com.torravel.headswap.AppLog
import com.torravel.headswap.Ch
import com.torravel.headswap.Msg
import com.torravel.headswap.Wire
import com.torravel.headswap.aa.DrainMeter
import com.torravel.headswap.link.diag.WLog
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * tcp6: каждый канал — ОТДЕЛЬНЫЙ сокет, свои read/write-потоки.
 */
class MultiSocketTransport(
    private val sockets: Map<Int, Socket>,
    private val ports: Map<Int, Int>,
    override val label: String,
    private val closeListener: () -> Unit,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : CarTransport {

    // One unbounded queue per socket key, so send drops payloads for a channel that has no socket.
    private val queues: Map<Int, LinkedBlockingQueue<ByteArray>> =
        sockets.keys.associateWith { LinkedBlockingQueue<ByteArray>() }
    // Counts video bytes waiting in the queue: send adds them and the writer subtracts them on
    // take, so two 1000-byte frames queued with one taken leaves 1000 here.
    private val videoBytes = AtomicLong()
    private val videoFrames = AtomicInteger()
    private val drain = DrainMeter()
    // Set once by whichever of close or fail runs first; its compareAndSet makes the shutdown run
    // only once.
    private val closed = AtomicBoolean(false)
    private val threads = ArrayList<Thread>()
    // Shared by every reader thread, so sink never runs for two channels at once.
    private val dispatchLock = Any()
    // Serializes onWritten calls coming from the separate writer threads.
    private val txLock = Any()
    private val rx = AtomicLong()
    // Creation time, the base for aliveMs and the hb-first afterMs.
    private val t0 = clock()
    override val caps = TransportCaps.TCP6

    companion object { private const val READ_BUF = 65_536 }

    // диагностика heartbeat
    private var hbFirstMs = 0L
    private var hbLastMs = 0L
    // Updated inside the synchronized onHeartbeat but read without the lock by endStats and
    // heartbeats.
    @Volatile private var hbMaxGapMs = 0L; @Volatile private var hbCount = 0L; @Volatile private var hbCmd = 0L

    override val rxBytes: Long get() = rx.get()   // суммарно принято с головы со всех tcp6-чанов
    override val queuedVideoBytes: Long   get() = videoBytes.get()
    override val queuedVideoFrames: Int   get() = videoFrames.get()
    override val drainBytesPerSec: Double get() = drain.bytesPerSec
    override fun queueSize(chan: Int): Int = queues[chan]?.size ?: 0
    val heartbeats: Long get() = hbCount
    @Volatile private var onClosedCb: ((String) -> Unit)? = null

    override fun start(
        sink: (Int, ByteArray) -> Unit,
        onWritten: (Int, ByteArray) -> Unit,
        onClosed: (String) -> Unit,
    ) {
        // Stored before any thread starts, so a reader or writer that fails straight away can
        // still reach it.
        onClosedCb = onClosed
        for ((chan, s) in sockets) {
            val name = Ch.name(chan)
            threads += Thread({ writeLoop(chan, s, onWritten) }, "cl-w-$name")
            threads += Thread({ readLoop(chan, s, sink) }, "cl-r-$name")
        }
        for (t in threads) t.start()
        WLog.ev("tcp", "start", "sockets" to sockets.size)
    }

    override fun send(chan: Int, inner: ByteArray) {
        // After shutdown payloads are dropped silently, since no writer is left to drain them.
        if (closed.get()) return
        val q = queues[chan] ?: return
        if (chan == Ch.VIDEO) {
            videoBytes.addAndGet(inner.size.toLong())
            videoFrames.incrementAndGet()
        }
        q.put(inner)
    }

    override fun close() {
        // A second close, or a close after a link failure, does nothing.
        if (!closed.compareAndSet(false, true)) return
        WLog.ev("tcp", "close", "by" to "session", *endStats())
        closeAll()
    }

    private fun fail(chan: Int, why: String) {
        if (!closed.compareAndSet(false, true)) return
        val msg = "tcp6 ${Ch.name(chan)}(${ports[chan]}): $why"
        WLog.ev("tcp", "close", "by" to "link", "chan" to Ch.name(chan), "why" to why, *endStats())
        closeAll()
        // Runs after every socket is closed, and never on a session-initiated close.
        onClosedCb?.invoke(msg)   // уведомляем слушатель ТОЛЬКО при обрыве связи
    }

    private fun endStats(): Array<Pair<String, Any>> = arrayOf(
        "aliveMs" to (clock() - t0), "rx" to rx.get(),
        "hb" to hbCount, "hbCmd" to hbCmd, "hbMaxGapMs" to hbMaxGapMs,
    )

    private fun closeAll() {
        // Exceptions are swallowed so that every socket is still closed and every thread
        // interrupted.
        try { closeListener() } catch (e: Exception) {}
        for (s in sockets.values) try { s.close() } catch (e: Exception) {}
        val me = Thread.currentThread()
        // Interrupting wakes writers blocked in take, and closing the sockets unblocks readers;
        // the calling thread is skipped because it leaves its own loop once closed is set.
        for (t in threads) if (t !== me) t.interrupt()
    }

    private fun readLoop(chan: Int, s: Socket, sink: (Int, ByteArray) -> Unit) {
        try {
            val input = DataInputStream(BufferedInputStream(s.getInputStream(), READ_BUF))
            while (!closed.get()) {
                // A null result from InnerCodec.read is treated as the head unit closing the
                // socket cleanly.
                val innerBytes = InnerCodec.read(chan, input) ?: run {
                    fail(chan, "EOF (ГУ закрыла сокет)"); return
                }
                // Counted before the heartbeat check, so heartbeat bytes are included in rxBytes.
                rx.addAndGet(innerBytes.size.toLong())
                // heartbeat на каналах 1 и 2 дальше не передаём, только считаем
                if ((chan == Ch.CMD || chan == Ch.VIDEO) &&
                    Wire.u32(innerBytes, InnerCodec.hdrLen(chan) - 4) == Msg.VIDEO_HEARTBEAT
                ) {
                    // A heartbeat is recognised by the 32-bit value that ends the inner header, at
                    // offset hdrLen minus 4.
                    onHeartbeat(chan)
                    continue
                }
                // доставка в sink сериализована между каналами
                synchronized(dispatchLock) { sink(chan, innerBytes) }
            }
        } catch (e: BadInnerHeader) {
            AppLog.e("tcp6 ${Ch.name(chan)}: плохой заголовок inner: ${e.message}")
            fail(chan, "плохой заголовок: ${e.message}")
        } catch (e: EOFException) {
            fail(chan, "обрыв посреди сообщения")
        } catch (e: Exception) {
            // After shutdown, exceptions caused by the closed socket are expected and not
            // reported.
            if (!closed.get()) fail(chan, "ошибка чтения: ${e.message}")
        }
    }

    /** диагностика регулярного heartbeat с головы. Гэпы между ними → в endStats. */
    @Synchronized
    private fun onHeartbeat(chan: Int) {
        // Heartbeats at 1000, 1500 and 3000 ms give gaps of 500 and 1500, so hbMaxGapMs ends at
        // 1500 and hbCount at 3.
        val now = clock()
        if (chan == Ch.CMD) hbCmd++
        if (hbCount == 0L) { hbFirstMs = now; WLog.ev("tcp", "hb-first", "afterMs" to (now - t0), "chan" to Ch.name(chan)) }
        else { val gap = now - hbLastMs; if (gap > hbMaxGapMs) hbMaxGapMs = gap }
        hbLastMs = now
        hbCount++
    }

    private fun writeLoop(chan: Int, s: Socket, onWritten: (Int, ByteArray) -> Unit) {
        // видео-поток пишет с повышенным приоритетом
        runCatching { Process.setThreadPriority(if (chan == Ch.VIDEO) Process.THREAD_PRIORITY_DISPLAY else Process.THREAD_PRIORITY_DEFAULT) }
        // Cannot fail, because start creates writers only for socket keys, the same keys the
        // queues use.
        val q = queues.getValue(chan)
        val isVideo = chan == Ch.VIDEO
        try {
            val out = s.getOutputStream()
            while (!closed.get()) {
                // Blocks until a payload arrives; an interrupt from closeAll ends the loop through
                // the InterruptedException catch.
                val inner = q.take()
                // Decremented on take, so the queued counters leave out the frame currently being
                // written.
                if (isVideo) { videoBytes.addAndGet(-inner.size.toLong()); videoFrames.decrementAndGet() }
                // фрейм пишем ЦЕЛИКОМ (один сокет = один канал), без sleep/таймеров:
                // берём из очереди и сразу пишем на сокет.
                val writeStartNs = System.nanoTime()
                out.write(inner)
                out.flush()
                // замер по РЕАЛЬНОЙ записи в сокет
                if (isVideo) drain.onWrite(clock(), true, inner.size, System.nanoTime() - writeStartNs)
                synchronized(txLock) { onWritten(chan, inner) }
            }
        } catch (e: InterruptedException) { /* закрытие */ }
        catch (e: Exception) { if (!closed.get()) fail(chan, "ошибка записи: ${e.message}") }
    }

}
