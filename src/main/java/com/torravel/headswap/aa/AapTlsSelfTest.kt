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
        val client = AapTls(AapCerts.load(opener, set), serverMode = false, tls12Only = tls12Only)
        val serverSet = AapCerts.SETS.first { it != set }
        val server = AapTls(AapCerts.load(opener, serverSet), serverMode = true, tls12Only = tls12Only)
        var toServer = client.handshakeStep()
        var step = 0
        while (step++ < 10) {
            val fromServer = server.handshakeStep(toServer)
            toServer = client.handshakeStep(fromServer)
            if (client.handshakeDone && server.handshakeDone &&
                toServer.isEmpty() && fromServer.isEmpty()) break
        }
        check(client.handshakeDone) { "клиент не завершил handshake" }
        check(server.handshakeDone) { "сервер не завершил handshake" }
        val probe = byteArrayOf(0, 0x0B, 0x08, 5)
        check(server.decrypt(client.encrypt(probe), false).plaintext.contentEquals(probe)) {
            "данные клиент->сервер не совпали"
        }
        check(client.decrypt(server.encrypt(probe), false).plaintext.contentEquals(probe)) {
            "данные сервер->клиент не совпали"
        }
        Result(set, true, "${client.describe()} клиентский сертификат принят сервером")
    } catch (t: Throwable) {
        Result(set, false, "${t.javaClass.simpleName}: ${t.message}")
    }

    class Result(val set: String, val ok: Boolean, val detail: String)
}
