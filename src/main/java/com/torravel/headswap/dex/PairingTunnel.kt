/*
 * Forwards one local TCP connection to a target host for a bounded time. The constructor binds an
 * ephemeral listener, schedules a deadline and starts a thread that accepts a single client and
 * connects outward. That thread relays requests while a second thread relays responses. The first
 * failure is kept in failure. close tears everything down once, whether it is called by the
 * deadline, by any relay error or by the owner.
 */
package com.torravel.headswap.dex

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class PairingTunnel @Throws(IOException::class) constructor(
    targetHost: String,
    targetPort: Int,
    private val connectTimeoutMs: Int = 3_000,
    private val operationTimeoutMs: Long = 25_000,
    private val onConnected: () -> Unit = {},
) : Closeable {
    init {
        require(connectTimeoutMs > 0 && operationTimeoutMs > 0)
    }
    enum class FailureKind { CONNECT, TIMEOUT, RELAY }
    data class Failure(val kind: FailureKind, val error: Exception)

    // Port 0 lets the system pick a free port, which port exposes; backlog 1 fits the single
    // client that is accepted.
    private val server = ServerSocket(0, 1, InetAddress.getByName(""))
    val port: Int = server.localPort
    @Volatile private var incoming: Socket? = null
    @Volatile private var outgoing: Socket? = null
    private val firstFailure = AtomicReference<Failure?>()
    private val timeout = Executors.newSingleThreadScheduledExecutor { command ->
        Thread(command, "adb-pair-deadline").apply { isDaemon = true }
    }
    private val closed = AtomicBoolean(false)

    val failure: Failure? get() = firstFailure.get()

    init {
        // The deadline covers the whole session, not idle time, and it still fires after a
        // successful connect.
        timeout.schedule({
            record(FailureKind.TIMEOUT, SocketTimeoutException("Pairing deadline"))
            close()
        }, operationTimeoutMs, TimeUnit.MILLISECONDS)
        Thread({
            try {
                val client = server.accept()
                incoming = client
                // incoming is published before closed is checked, so either close sees the client
                // or this thread closes the client itself.
                if (closed.get()) return@Thread client.close()
                server.close()
                val target = Socket().also { outgoing = it }
                if (closed.get()) return@Thread target.close()
                try {
                    target.connect(
                        InetSocketAddress(targetHost, targetPort),
                        connectTimeoutMs,
                    )
                } catch (e: Exception) {
                    record(FailureKind.CONNECT, e)
                    return@Thread close()
                }
                client.tcpNoDelay = true
                target.tcpNoDelay = true
                // soTimeout takes an Int, so the Long is clamped. A read that stalls this long
                // ends the relay as TIMEOUT.
                val relayDeadline = operationTimeoutMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                client.soTimeout = relayDeadline
                target.soTimeout = relayDeadline
                onConnected()
                // Ответы цели идут в отдельном потоке, запросы — в текущем.
                Thread({ relay(target, client) }, "adb-pair-response").apply {
                    isDaemon = true
                    start()
                }
                relay(client, target)
            } catch (e: Exception) {
                record(FailureKind.RELAY, e)
                close()
            }
        }, "adb-pair-request").apply { isDaemon = true }.start()
    }

    private fun record(kind: FailureKind, error: Exception) {
        // Errors raised after close are not recorded, such as those thrown by sockets that close
        // shut.
        if (!closed.get()) firstFailure.compareAndSet(null, Failure(kind, error))
    }

    private fun relay(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            // Half-closing passes end of stream to the peer while the opposite direction keeps
            // running.
            to.shutdownOutput()
        } catch (e: Exception) {
            record(if (e is SocketTimeoutException) FailureKind.TIMEOUT else FailureKind.RELAY, e)
            close()
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Each step is wrapped so that one failure cannot skip the rest; closing the sockets
        // unblocks both relay threads.
        runCatching { server.close() }
        runCatching { incoming?.close() }
        runCatching { outgoing?.close() }
        timeout.shutdownNow()
    }
}
