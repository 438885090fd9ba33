// Stand-in for the kadb library's key handling (com.flyfishxu:kadb is not served): the host's
// RSA identity for ADB, kept as a PKCS#8 PEM in the store that the app configures.
package com.flyfishxu.kadb.cert

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

interface KadbPrivateKeyStore {
    fun readPrivateKeyPem(): ByteArray?
    fun writePrivateKeyPemAtomic(privateKeyPem: ByteArray)
    fun clear()
}

object KadbCert {
    private var store: KadbPrivateKeyStore? = null
    private var key: RSAPrivateCrtKey? = null

    @Synchronized
    fun configure(store: KadbPrivateKeyStore) {
        this.store = store
        key = null
    }

    /** Loads the stored key, or makes and stores a new 2048-bit one. */
    @Synchronized
    fun ensureReady() {
        if (key != null) return
        val store = checkNotNull(store) { "KadbCert.configure was not called" }
        val pem = store.readPrivateKeyPem()
        key = if (pem != null) {
            val body = String(pem).lines().filter { !it.startsWith("-----") }.joinToString("")
            KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(body))) as RSAPrivateCrtKey
        } else {
            val made = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                .private as RSAPrivateCrtKey
            val text = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(made.encoded)
            store.writePrivateKeyPemAtomic("-----BEGIN PRIVATE KEY-----\n$text\n-----END PRIVATE KEY-----\n".toByteArray())
            made
        }
    }

    internal fun privateKey(): RSAPrivateCrtKey = synchronized(this) { ensureReady(); key!! }

    /** The public key in adb's own form: base64 of (words, n0inv, n, R^2 mod n, e) little-endian, then the name. */
    internal fun adbPublicKey(name: String): String {
        val k = privateKey()
        val n = k.modulus
        val words = 64
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = r32.subtract(n.mod(r32).modInverse(r32)).toInt()
        val rr = BigInteger.ONE.shiftLeft(4096).mod(n)
        val buf = java.nio.ByteBuffer.allocate(8 + 2 * 4 * words + 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        buf.putInt(words).putInt(n0inv).put(le(n, words * 4)).put(le(rr, words * 4)).putInt(k.publicExponent.toInt())
        return Base64.getEncoder().encodeToString(buf.array()) + " " + name
    }

    private fun le(value: BigInteger, size: Int): ByteArray {
        val be = value.toByteArray().let { if (it.size > size) it.copyOfRange(it.size - size, it.size) else it }
        return ByteArray(size).also { out -> be.reversed().forEachIndexed { i, b -> out[i] = b } }
    }
}
