/*
 * Turns ADB failures into an AdbReason and a compact trace. chain walks the cause links. classify
 * tests the whole chain against rule groups in a fixed order, so an earlier group wins even when
 * its match sits deeper in the chain. safeTrace prints the same chain using only class names and
 * frames from this app's package, never messages.
 */
package com.torravel.headswap.dex

import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLProtocolException

object AdbDiagnostics {
    fun chain(error: Throwable): List<Throwable> {
        // Compares by identity, so throwables with overridden equals are never merged.
        val seen = Collections.newSetFromMap<Throwable>(IdentityHashMap())
        val result = ArrayList<Throwable>()
        var current: Throwable? = error
        // Stops after 8 entries or at a cause already seen, so a cyclic cause chain cannot loop
        // forever.
        while (current != null && result.size < 8 && seen.add(current)) {
            result += current
            current = current.cause
        }
        return result
    }

    fun classify(error: Throwable, stage: AdbStage = AdbStage.VALIDATE): AdbReason {
        // Only a top-level AdbAccessException short-circuits. One wrapped deeper is classified
        // like any other throwable.
        if (error is AdbAccessException) return error.reason
        val chain = chain(error)
        if (chain.any { it is SecurityException || it.message.orEmpty().contains("EACCES") || it.message.orEmpty().contains("EPERM") })
            return AdbReason.PERMISSION_DENIED
        if (chain.any { it is SocketTimeoutException || it is TimeoutException || it.message.orEmpty().contains("ETIMEDOUT") })
            return AdbReason.TIMEOUT
        if (chain.any { it is NoRouteToHostException || it.message.orEmpty().contains("ENETUNREACH") || it.message.orEmpty().contains("EHOSTUNREACH") })
            return AdbReason.NETWORK_UNREACHABLE
        if (chain.any { it is ConnectException || it.message.orEmpty().contains("ECONNREFUSED") })
            return AdbReason.REFUSED
        // At CONNECT and SHELL, TLS errors and dropped sockets mean the device is not paired. For
        // example, an SSLHandshakeException gives NOT_PAIRED there but TLS_HANDSHAKE at the
        // default VALIDATE stage.
        val connectLike = stage == AdbStage.CONNECT || stage == AdbStage.SHELL
        if (chain.any { it is SSLProtocolException })
            return if (connectLike) AdbReason.NOT_PAIRED else AdbReason.TLS_PROTOCOL
        if (chain.any { it is SSLHandshakeException })
            return if (connectLike) AdbReason.NOT_PAIRED else AdbReason.TLS_HANDSHAKE
        // Runs after its two subclasses are checked, so those keep their more specific reasons.
        if (chain.any { it is SSLException })
            return AdbReason.TLS_PROVIDER
        if (chain.any { it.message.orEmpty().contains("exportKeyingMaterial") || it.message.orEmpty().contains("Conscrypt") })
            return AdbReason.TLS_PROVIDER
        if (chain.any {
                it.message.orEmpty().contains("Could not exchange peer info") ||
                    it.message.orEmpty().contains("Exchanging message wasn't successful")
            }) return AdbReason.PAIR_REJECTED
        // ConnectException and NoRouteToHostException extend SocketException, so they are ruled
        // out above before this broader check.
        if (chain.any { it is SocketException || it is EOFException })
            return if (connectLike) AdbReason.NOT_PAIRED else AdbReason.CONNECTION_CLOSED
        // Any other IOException gives IO_FAILURE, and non-IO errors give INTERNAL.
        if (chain.any { it is IOException })
            return AdbReason.IO_FAILURE
        return AdbReason.INTERNAL
    }

    /**
     * Lists the outermost error first, for example "IOException <-
     * SSLHandshakeException{Foo.bar:12}".
     */
    fun safeTrace(error: Throwable): String =
        chain(error).joinToString(" <- ") { throwable ->
            val exception = throwable.javaClass.simpleName
                .filter { it.isLetterOrDigit() || it == '_' }
                .take(80)
            // Lists at most five frames from this app's package. A throwable with none is shown by
            // its bare class name.
            val frames = throwable.stackTrace
                .filter { it.className.startsWith("com.torravel.headswap.") }
                .take(5)
                .joinToString(",") {
                    "${frameName(it.className.substringAfterLast('.'))}." +
                        "${frameName(it.methodName)}:${it.lineNumber}"
                }
            if (frames.isEmpty()) exception else "$exception{$frames}"
        }

    /**
     * Keeps $ and angle brackets so names of nested classes and <init> remain readable.
     */
    private fun frameName(value: String): String =
        value.filter { it.isLetterOrDigit() || it in "_$<>" }.take(80)
}
