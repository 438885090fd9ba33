package com.torravel.headswap.aa

import java.io.InputStream

/**
 * Self-test TLS БЕЗ телефона: два [AapTls] на разных наборах сертификатов
 * проходят handshake друг с другом и обмениваются пробными данными.
 */
object AapTlsSelfTest {
    /**
     * Запускает self-test; [Result.detail] несёт описание сессии или первую ошибку.
     * [opener] открывает поток по имени, [set] — имя набора (см. [AapCerts.SETS]).
     * Вторая сторона берёт первый другой набор из [AapCerts.SETS].
     */
    fun run(opener: (String) -> InputStream, set: String, tls12Only: Boolean = false): Result = try {
        val server = AapTls(AapCerts.load(opener, set), serverMode = false, tls12Only = tls12Only)
        val clientSet = AapCerts.SETS.first { it != set }
        val client = AapTls(AapCerts.load(opener, clientSet), serverMode = true, tls12Only = tls12Only)
        var toClient = server.handshakeStep()
        var step = 0
        while (step++ < 10) {
            val fromClient = client.handshakeStep(toClient)
            toClient = server.handshakeStep(fromClient)
            if (server.handshakeDone && client.handshakeDone &&
                toClient.isEmpty() && fromClient.isEmpty()) break
        }
        check(server.handshakeDone) { "клиент не завершил handshake" }
        check(client.handshakeDone) { "сервер не завершил handshake" }
        val probe = byteArrayOf(0, 0x0B, 0x08, 5)
        check(client.decrypt(server.encrypt(probe), false).plaintext.contentEquals(probe)) {
            "данные клиент->сервер не совпали"
        }
        check(server.decrypt(client.encrypt(probe), false).plaintext.contentEquals(probe)) {
            "данные сервер->клиент не совпали"
        }
        Result(set, true, "${server.describe()} клиентский сертификат принят сервером")
    } catch (t: Throwable) {
        Result(set, false, "${t.javaClass.simpleName}: ${t.message}")
    }

    class Result(val set: String, val ok: Boolean, val detail: String)
}
