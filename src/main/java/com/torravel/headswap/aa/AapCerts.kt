package com.torravel.headswap.aa

import java.io.InputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Наборы сертификатов head unit: файлы `<set>/cert.pem` (цепочка X.509) и `<set>/key.pem`
 * (PKCS#8 «PRIVATE KEY» или PKCS#1 «RSA PRIVATE KEY»).
 */
object AapCerts {
    /** Известные наборы; первый — набор по умолчанию. */
    val SETS = listOf("jvc", "hur")

    /** Загружает набор [set]; [opener] открывает файл по имени относительно каталога наборов. */
    fun load(opener: (String) -> InputStream, set: String): AapCredentials {
        val certs = opener("$set/cert.pem").use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
            .map { it as X509Certificate }
        require(certs.isNotEmpty()) { "$set/cert.pem: нет сертификата" }
        val pem = opener("$set/key.pem").use { it.readBytes().toString(Charsets.US_ASCII) }
        return AapCredentials(certs.toTypedArray(), privateKey(pem, certs.first().publicKey.algorithm))
    }

    private fun privateKey(pem: String, algorithm: String): PrivateKey {
        val body = Regex("-----BEGIN ([A-Z ]+)-----([^-]+)-----END").find(pem)
            ?: throw IllegalArgumentException("key.pem: нет PEM-блока")
        val der = Base64.getMimeDecoder().decode(body.groupValues[2])
        val pkcs8 = if (body.groupValues[1] == "RSA PRIVATE KEY") rsaToPkcs8(der) else der
        return KeyFactory.getInstance(algorithm).generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    }

    /** PKCS#1 RSAPrivateKey → PrivateKeyInfo: SEQUENCE { 0, rsaEncryption, OCTET STRING(der) }. */
    private fun rsaToPkcs8(der: ByteArray): ByteArray {
        val algId = byteArrayOf(0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(),
            0x0d, 0x01, 0x01, 0x01, 0x05, 0x00)
        val inner = byteArrayOf(0x02, 0x01, 0x00) + algId + tlv(0x04, der)
        return tlv(0x30, inner)
    }

    private fun tlv(tag: Int, v: ByteArray): ByteArray {
        val n = v.size
        val len = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
        return byteArrayOf(tag.toByte()) + len + v
    }
}
