/*
 * Runs a TCP server that accepts dongle connections on a daemon thread and passes each configured
 * socket to onSocket. open binds and starts the accept loop. close marks the listener closed and
 * closes the server socket, which makes the blocked accept throw and ends the loop. The fields
 * server, current and closed are shared between caller threads and the accept thread, so they are
 * guarded by lock. Only the newest accepted socket is tracked, and accepting another one closes
 * it.
 */
package com.torravel.headswap.link

import com.torravel.headswap.link.diag.WLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * TCP server for the dongle. Binds 0.0.0.0:7250 by default, backlog=4 + SO_REUSEADDR.
 * Accepted socket: TCP_NODELAY + keep-alive + 128 KB SO_SNDBUF/RCVBUF; a newer
 * connection replaces the previous one.
 */
class DongleListener(
    private val port: Int = PORT,
    private val bind: InetAddress = InetAddress.getByName("0.0.0.0"),
    /** Called with each accepted dongle socket (already TCP_NODELAY + 128 KB buffers). */
    private val onSocket: (Socket) -> Unit,
) {
    companion object {
        const val PORT = 7250
        /**
         * 131072 = 128 × 1024 bytes, used for both socket buffers.
         */
        private const val BUF = 131072 // 128 KB
    }

    private val lock = Any()
    private var server: ServerSocket? = null
    private var current: Socket? = null
    /**
     * Set once by close and never reset; it tells an intentional shutdown apart from a real accept
     * failure.
     */
    private var closed = false

    /** Bind + start the accept thread. A bind failure is logged and rethrown as IOException. */
    fun open(): DongleListener {
        val s = ServerSocket()
        try {
            s.reuseAddress = true
            // Set before bind, because on a ServerSocket a receive buffer above 64 KB only takes
            // effect for accepted sockets when set before binding.
            s.receiveBufferSize = BUF
            s.bind(InetSocketAddress(bind, port), 4)
        } catch (e: IOException) {
            // The unbound socket is closed before rethrowing so its descriptor is not kept.
            s.close()
            WLog.ev("tcp", "dongle-bind-fail", "port" to port, "err" to e.message)
            throw e
        }
        synchronized(lock) { server = s }
        WLog.ev("tcp", "dongle-bind", "port" to s.localPort, "addr" to bind.hostAddress)
        // A daemon thread does not keep the process alive on its own.
        Thread({ acceptLoop(s) }, "dongle-accept").apply { isDaemon = true }.start()
        return this
    }

    /**
     * Returns -1 before open or after close. Otherwise it returns the actual port, which matters
     * when port 0 was requested.
     */
    val boundPort: Int get() = synchronized(lock) { server?.takeIf { !it.isClosed }?.localPort ?: -1 }

    fun close() {
        val s: ServerSocket?
        synchronized(lock) { closed = true; s = server; server = null }
        // The socket is closed outside the lock, and errors on close are ignored.
        try { s?.close() } catch (_: IOException) {}
    }

    private fun acceptLoop(s: ServerSocket) {
        while (true) {
            val sk = try {
                s.accept()
            } catch (e: IOException) {
                // After close this exception is expected, so it is logged only when not closed.
                // Either way the loop ends.
                if (!synchronized(lock) { closed }) WLog.ev("tcp", "dongle-accept-fail", "err" to e.message)
                return
            }
            val peer = sk.inetAddress?.hostAddress
            // A connection accepted while close was racing is dropped. The next accept then throws
            // and the loop returns.
            if (synchronized(lock) { closed }) {
                try { sk.close() } catch (_: IOException) {}
                continue
            }
            // Новый сокет заменяет прежний; замену логируем.
            val prev = synchronized(lock) { current?.takeIf { !it.isClosed } }
            if (prev != null) {
                WLog.ev("tcp", "dongle-replace", "old" to prev.inetAddress?.hostAddress, "new" to peer)
                // The previous socket is closed before the new one is configured and published as
                // current.
                try { prev.close() } catch (_: IOException) {}
            }
            // Option failures are only logged, and the socket is still handed to onSocket.
            try {
                sk.tcpNoDelay = true
                sk.keepAlive = true
                sk.sendBufferSize = BUF
                sk.receiveBufferSize = BUF
            } catch (e: IOException) {
                WLog.ev("tcp", "dongle-opt-fail", "peer" to peer, "err" to e.message)
            }
            synchronized(lock) { current = sk }
            // Logs the buffer sizes read back from the socket, which the OS may have adjusted from
            // BUF.
            WLog.ev("tcp", "dongle-accept", "peer" to peer, "snd" to sk.sendBufferSize, "rcv" to sk.receiveBufferSize)
            // The callback runs on the accept thread, so no further connection is accepted until
            // it returns. If it throws, the socket is closed and the loop keeps accepting.
            try { onSocket(sk) } catch (e: Exception) {
                WLog.ev("tcp", "dongle-callback-fail", "err" to e.message)
                try { sk.close() } catch (_: IOException) {}
            }
        }
    }
}
