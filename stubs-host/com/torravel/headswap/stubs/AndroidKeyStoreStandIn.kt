// Stand-in for the phone's key store (part of the device, which Robolectric lacks): AES keys kept in memory under the
// platform's provider name, generated from a KeyGenParameterSpec's alias. Install it with Security.addProvider.
package com.torravel.headswap.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registering the name AndroidKeyStore lets KeyStore and KeyGenerator lookups for that provider
 * reach Store and Generator by their class names.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * Every alias operation goes to the companion map, so all Store instances see the same keys;
     * load and store do nothing, so keys last only as long as the JVM.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        /**
         * No certificates are kept; only keys set through setKeyEntry with a Key object are
         * stored.
         */
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        /**
         * Reports the moment of the query, not when the key was made.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = error("unused")
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = error("unused")
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = error("needs a spec")
        /**
         * Only a KeyGenParameterSpec is accepted; its alias names the entry the next generated key
         * goes under, and the other init forms throw.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = error("needs a spec")
        /**
         * Each call makes 32 random bytes, an AES-256 key, and stores it under the alias,
         * replacing any key already there.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }

    companion object {
        /**
         * One plain HashMap shared by every Store and Generator; entries stay until deleted.
         */
        val keys = HashMap<String, Key>()
    }
}
