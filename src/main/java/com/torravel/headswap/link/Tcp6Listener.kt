/*
 * Accepts one TCP connection per channel, each on its own server socket, and waits until every
 * channel in ports is connected from a single peer address. Then it hands those sockets to a
 * MultiSocketTransport. open binds the sockets and starts one daemon accept thread per bound
 * socket. Each thread passes connections to onAccept, which checks and records them and wakes
 * await once the set is complete. await must follow open, and all shared fields are guarded by
 * lock.
 */
package com.torravel.headswap.link

import android.os.SystemClock
import com.torravel.headswap.Ch
import com.torravel.headswap.link.diag.WLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Слушатель tcp6: открывает серверный сокет на каждый канал из [ports] и, если задан [dataPort],
 * отдельный data-сокет. [await] ждёт, пока ГУ подключится ко всем каналам, и собирает из
 * принятых сокетов [MultiSocketTransport].
 *
 * [close] можно вызывать повторно.
 */
class Tcp6Listener(
    private val bind: InetAddress,
    private val ports: Map<Int, Int> = Tcp6Ports.DEFAULT,
    private val dataPort: Int? = Tcp6Ports.DATA,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    /**
     * Проверка адреса первого подключения. Если она не пройдена, сокет отклоняется ("subnet").
     */
    private val peerOk: (InetAddress) -> Boolean = { true },
) {
    /** Серверный сокет на каждый канал. */
    private val servers = LinkedHashMap<Int, ServerSocket>()
    // Channel sockets accepted so far, keyed by channel number. await copies this map into the
    // transport, which then owns the sockets.
    private val accepted = LinkedHashMap<Int, Socket>()
    private var dataSocket: Socket? = null
    // Set from the first accepted socket. Any later connection from a different address is
    // rejected as "peer".
    private var peer: InetAddress? = null
    // Once true it is never reset. From then on onAccept rejects every connection and a waiting
    // await throws.
    private var closed = false
    // Serves both as the mutex for the fields above and as the monitor for await's wait and
    // onAccept's notifyAll.
    private val lock = Object()

    /** Открывает серверные сокеты и на каждый запускает поток приёма. */
    fun open(): Tcp6Listener {
        // The data port is added under DATA_CHAN so it goes through the same bind and accept path.
        // Its entry comes after the channel ports.
        val want = LinkedHashMap(ports).apply {
            if (dataPort != null) put(DATA_CHAN, dataPort)
        }
        try {
            for ((chan, port) in want) {
                val s = ServerSocket()
                s.reuseAddress = true
                try {
                    s.bind(InetSocketAddress(bind, port), 4)
                } catch (e: IOException) {
                    // Неудача на data-порту не фатальна, на любом другом канале — ошибка.
                    s.close()
                    WLog.ev("tcp", "bind-fail", "chan" to chanName(chan), "port" to port, "err" to e.message)
                    if (chan != DATA_CHAN) throw LinkSetupException("tcp6: порт ${chanName(chan)} $port не открылся: ${e.message}")
                    continue
                }
                synchronized(lock) { servers[chan] = s }
                WLog.ev("tcp", "bind", "chan" to chanName(chan), "port" to s.localPort, "addr" to bind.hostAddress)
            }
        } catch (e: Exception) {
            // On any failure, including the LinkSetupException above, the sockets already bound
            // are closed so no port stays held before rethrowing.
            close()
            throw e
        }
        // The map is copied so threads start outside the lock. Because threads start only after
        // the bind loop, none runs when open throws.
        for ((chan, s) in synchronized(lock) { servers.toMap() }) {
            Thread({ acceptLoop(chan, s) }, "tcp6-accept-${chanName(chan)}").apply {
                isDaemon = true
                start()
            }
        }
        return this
    }

    /** Фактический порт канала или -1, если канал не открыт. */
    fun boundPort(chan: Int): Int = synchronized(lock) { servers[chan]?.localPort ?: -1 }

    /**
     * Ждёт, пока подключатся все каналы, или таймаута. По таймауту принятые сокеты закрываются
     * вместе со слушателем.
     */
    fun await(timeoutMs: Long, label: String): MultiSocketTransport {
        val start = clock()
        synchronized(lock) {
            // The loop re-checks after every wakeup. Waiting at most 250 ms per slice rechecks the
            // deadline even if no notify comes. Example: with timeoutMs=5000 and 4900 ms elapsed,
            // left is 100 and the wait lasts 100 ms.
            while (!closed && accepted.size < ports.size) {
                val left = timeoutMs - (clock() - start)
                if (left <= 0) break
                lock.wait(left.coerceAtMost(250))
            }
            // A close() during the wait ends it here. Accepted sockets are closed but stay in the
            // map, so the count still appears in the message.
            if (closed) {
                dropAccepted()
                throw LinkSetupException("tcp6: слушатель закрыт до 6/6 (${accepted.size}/${ports.size})")
            }
            if (accepted.size < ports.size) {
                // Names each absent channel with its port in parentheses, taken from ports.
                val missing = (ports - accepted.keys).map { "${Ch.name(it.key)}(${it.value})" }
                val ready = accepted.size
                WLog.ev("tcp", "timeout", "ready" to "$ready/${ports.size}", "waitedMs" to (clock() - start), "missing" to missing.joinToString(","))
                dropAccepted()
                // Uses closeLocked because the lock is already held.
                closeLocked()
                throw LinkSetupException(
                    "tcp6: за ${timeoutMs / 1000} с подключилось $ready/${ports.size}, нет ${missing.joinToString(", ")}"
                )
            }
            WLog.ev("tcp", "ready", "ready" to "${ports.size}/${ports.size}", "peer" to peer?.hostAddress, "ms" to (clock() - start))
            // closeListener routes transport close back to this listener, shutting the server
            // sockets and data socket.
            return MultiSocketTransport(
                sockets = LinkedHashMap(accepted),
                ports = ports,
                label = "$label, ГУ ${peer?.hostAddress}",
                closeListener = { close() },
                clock = clock,
            )
        }
    }

    fun close() {
        synchronized(lock) { closeLocked() }
    }

    // Repeated calls return early. Accepted channel sockets are not closed here; abort and await's
    // failure paths do that via dropAccepted.
    private fun closeLocked() {
        if (closed) return
        closed = true
        servers.values.forEach { quiet { it.close() } }
        dataSocket?.let { quiet { it.close() } }
        // Wakes a blocked await so it observes closed.
        lock.notifyAll()
    }

    /** Закрывает уже принятые сокеты каналов. */
    private fun dropAccepted() {
        accepted.values.forEach { quiet { it.close() } }
    }

    // Keeps accepting after all channels connect, so later connections reach onAccept and are
    // rejected as "dup". The loop ends once close makes accept throw.
    private fun acceptLoop(chan: Int, s: ServerSocket) {
        while (true) {
            val socket = try {
                s.accept()
            } catch (e: IOException) {
                // Серверный сокет закрыт — поток приёма завершается.
                break
            }
            onAccept(chan, socket)
        }
    }

    private fun onAccept(chan: Int, s: Socket) {
        val remote = s.inetAddress
        val localPort = s.localPort
        synchronized(lock) {
            // The order of checks sets which reason is logged. peerOk is consulted only while peer
            // is null, that is, for the first connection to pass the earlier checks, which may be
            // the data socket.
            val reject = when {
                closed -> "closed"
                chan == DATA_CHAN && dataSocket != null -> "dup"
                chan != DATA_CHAN && chan in accepted -> "dup"
                // Адрес ГУ фиксируется по первому принятому подключению.
                peer != null && remote != peer -> "peer"
                peer == null && !peerOk(remote) -> "subnet"
                else -> null
            }
            if (reject != null) {
                WLog.ev("tcp", "reject", "chan" to chanName(chan), "port" to localPort, "peer" to remote.hostAddress, "why" to reject)
                quiet { s.close() }
                return
            }
            // For every socket after the first this assigns the same address again.
            peer = remote
            setOptions(s)
            // Канал 2 — видео, ему задаётся свой размер буфера отправки.
            if (chan == Ch.VIDEO) {
                // The log records both the requested and the resulting size, since the OS may
                // adjust SO_SNDBUF.
                s.sendBufferSize = VIDEO_SNDBUF
                WLog.ev("tcp", "sndbuf", "chan" to "VIDEO", "asked" to VIDEO_SNDBUF, "got" to s.sendBufferSize)
            }
            if (chan == DATA_CHAN) {
                dataSocket = s
                WLog.ev("tcp", "accept", "chan" to "DATA", "port" to localPort, "peer" to remote.hostAddress)
                // The data socket returns before reaching accepted, so it never counts toward
                // readiness. Its input is drained on its own thread.
                Thread({ drainData(s) }, "tcp6-data").apply { isDaemon = true; start() }
                return
            }
            accepted[chan] = s
            WLog.ev("tcp", "accept", "chan" to chanName(chan), "port" to localPort, "peer" to remote.hostAddress, "ready" to "${accepted.size}/${ports.size}")
            // Notifies only when the set is complete. await re-checks its condition either way.
            if (accepted.size == ports.size) lock.notifyAll()
        }
    }

    /** Вычитывает и отбрасывает всё, что приходит по data-сокету, до его закрытия. */
    private fun drainData(s: Socket) {
        val buf = ByteArray(4096)
        var rx = 0L
        try {
            val input = s.getInputStream()
            while (true) {
                // Blocks until data arrives and returns -1 at end of stream. rx serves only the
                // closing log entry.
                val n = input.read(buf)
                if (n < 0) break
                rx += n
            }
        } catch (ignored: IOException) {
        }
        WLog.ev("tcp", "data-closed", "rx" to rx)
    }

    // Unlike close, this also closes already accepted channel sockets.
    fun abort() = synchronized(lock) {
        dropAccepted()
        closeLocked()
    }

    // DATA_CHAN is not a Ch channel, so it gets its own name.
    private fun chanName(chan: Int) = if (chan == DATA_CHAN) "DATA" else Ch.name(chan)

    companion object {
        /** SO_SNDBUF видеоканала, в байтах. */
        const val VIDEO_SNDBUF = 65536

        /** Внутренний номер data-канала. */
        private const val DATA_CHAN = 0

        /** Опции принятого сокета: TCP_NODELAY, keepalive и linger 0. */
        fun setOptions(s: Socket) {
            s.tcpNoDelay = true
            s.keepAlive = true
            // Linger 0 makes close reset the connection and discard unsent data instead of a
            // graceful shutdown.
            s.setSoLinger(true, 0)
        }

        // Swallows exceptions so one failing close does not stop the remaining sockets from being
        // closed.
        internal inline fun quiet(f: () -> Unit) {
            try {
                f()
            } catch (e: Exception) {
            }
        }
    }
}
