package com.torravel.headswap.aa

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.TrustManager

/**
 * TLS-сессия AAP на базе [SSLEngine] в не-блокирующем режиме: handshake,
 * шифрование исходящих и расшифровка входящих TLS-записей.
 */
class AapTls(
    creds: AapCredentials,
    /** true = режим сервера (требует клиентский сертификат), false = режим клиента. */
    private val serverMode: Boolean = false,
    /** Ограничить протоколы TLS 1.2. */
    tls12Only: Boolean = false,
) {
    var handshakeDone: Boolean = false
        private set

    /** TLS-сессия закрыта (CLOSED) — канал убит, продолжать общение бессмысленно. */
    var closed: Boolean = false
        private set

    private val engine: SSLEngine = SSLContext.getInstance("TLS").apply {
        init(
            arrayOf<KeyManager>(SingleKeyKeyManager(creds)),
            arrayOf<TrustManager>(NoCheckTrustManager()),
            null,
        )
    }.createSSLEngine(SNI_NAME, 5277).apply {
        useClientMode = !serverMode
        // В режиме сервера требуем клиентский сертификат.
        if (serverMode) needClientAuth = true
        if (tls12Only) enabledProtocols = arrayOf("TLSv1.2")
        beginHandshake()
    }

    /**
     * Шаг handshake. [data] — принятые TLS-записи (может быть null или пусто).
     * Возвращает TLS-записи, которые нужно отправить другой стороне.
     */
    fun handshakeStep(data: ByteArray? = null): ByteArray {
        if (data != null && data.isNotEmpty()) inBuf += data
        val out = ByteArrayOutputStream()
        var safety = 0
        while (safety++ < 1000) {
            when (engine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NEED_TASK -> runTasks()
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> {
                    val r = wrapInto(ByteBuffer.allocate(0), out)
                    note(r)
                }

                SSLEngineResult.HandshakeStatus.NEED_UNWRAP -> {
                    if (inBuf.isEmpty()) return out.toByteArray() // ждём больше входящих данных
                    val src = ByteBuffer.wrap(inBuf)
                    val plainDiscard = ByteArrayOutputStream()
                    val r = unwrapFrom(src, plainDiscard)
                    inBuf = ByteArray(src.remaining()).also(src::get)
                    note(r)
                    if (r.status == SSLEngineResult.Status.BUFFER_UNDERFLOW) return out.toByteArray()
                }

                else -> { // FINISHED / NOT_HANDSHAKING / NEED_UNWRAP_AGAIN
                    handshakeDone = true
                    return out.toByteArray()
                }
            }
            if (handshakeDone && engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                return out.toByteArray()
            }
        }
        error("TLS handshake: цикл не сходится")
    }

    private fun note(r: SSLEngineResult) {
        if (r.handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) handshakeDone = true
        if (r.status == SSLEngineResult.Status.CLOSED) closed = true
    }

    private var inBuf = ByteArray(0) // накопитель ещё не развёрнутых входящих TLS-данных

    /** plaintext → TLS-записи для отправки. */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        val src = ByteBuffer.wrap(plaintext)
        while (src.hasRemaining()) {
            val r = wrapInto(src, out)
            if (r.status == SSLEngineResult.Status.CLOSED) error("TLS закрыт, отправка невозможна")
        }
        return out.toByteArray()
    }

    /** Результат расшифровки входящих данных. */
    class Decrypted(
        /** Расшифрованные байты приложения. */
        val plaintext: ByteArray,
        /**
         * Исходящие TLS-записи, которые движок выдал при drain=true.
         * При drain=false пусто.
         */
        val outgoing: ByteArray,
    )

    /**
     * Накапливает [record] и прогоняет TLS-движок: выдаёт расшифрованные байты
     * приложения. С [drain]=true (по умолчанию) также выталкивает исходящие
     * записи, которые движок хочет отправить (NEED_WRAP), в [Decrypted.outgoing].
     */
    fun decrypt(record: ByteArray, drain: Boolean = true): Decrypted {
        inBuf += record
        val appOut = ByteArrayOutputStream()
        val postOut = ByteArrayOutputStream()
        var safety = 0
        while (safety++ < 1000) {
            if (engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runTasks()
                continue
            }
            // с drain=false исходящие записи здесь не выталкиваются
            if (drain && engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                note(wrapInto(ByteBuffer.allocate(0), postOut))
                continue
            }
            if (inBuf.isEmpty()) break
            val src = ByteBuffer.wrap(inBuf)
            val r = unwrapFrom(src, appOut)
            inBuf = ByteArray(src.remaining()).also(src::get)
            note(r)
            if (r.status == SSLEngineResult.Status.BUFFER_UNDERFLOW
                || r.status == SSLEngineResult.Status.CLOSED
                || (r.bytesConsumed() == 0 && r.bytesProduced() == 0)) break
        }
        // Дотягиваем оставшиеся исходящие записи (не более 10 wrap).
        var safety2 = 0
        while (safety2++ < 10 && drain && engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            note(wrapInto(ByteBuffer.allocate(0), postOut))
        }
        return Decrypted(appOut.toByteArray(), postOut.toByteArray())
    }

    /** Движок хочет что-то отправить БЕЗ входящих данных. */
    fun wantsWrap(): Boolean = engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP

    /**
     * Тянет исходящие TLS-записи, которые движок хочет отправить БЕЗ входящих
     * данных (не более 10 wrap). Возвращает пустой массив, если движку нечего слать.
     */
    fun drainOutgoing(): ByteArray {
        val out = ByteArrayOutputStream()
        var safety = 0
        while (safety++ < 10 && engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            note(wrapInto(ByteBuffer.allocate(0), out))
        }
        return out.toByteArray()
    }

    /** Протокол и шифр сессии. */
    fun describe(): String {
        val s = engine.session
        return "${s.protocol} ${s.cipherSuite}"
    }

    private fun wrapInto(src: ByteBuffer, out: ByteArrayOutputStream): SSLEngineResult {
        var dst = ByteBuffer.allocate(engine.session.packetBufferSize + 64)
        while (true) {
            val r = engine.wrap(src, dst)
            if (r.status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                dst = ByteBuffer.allocate(dst.capacity() * 2); continue
            }
            dst.flip()
            out.write(ByteArray(dst.remaining()).also(dst::get))
            if (r.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) runTasks()
            return r
        }
    }

    private fun unwrapFrom(src: ByteBuffer, plain: ByteArrayOutputStream): SSLEngineResult {
        var dst = ByteBuffer.allocate(engine.session.applicationBufferSize + 64)
        while (true) {
            val r = engine.unwrap(src, dst)
            if (r.status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                dst = ByteBuffer.allocate(dst.capacity() * 2); continue
            }
            dst.flip()
            plain.write(ByteArray(dst.remaining()).also(dst::get))
            if (r.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) runTasks()
            return r
        }
    }

    private fun runTasks() {
        var t = engine.delegatedTask
        while (t != null) {
            t.run(); t = engine.delegatedTask
        }
    }

    companion object {
        /** SNI в ClientHello. */
        const val SNI_NAME = "android-auto"
    }
}
