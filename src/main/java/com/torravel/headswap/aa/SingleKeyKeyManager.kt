/*
 * Presents one certificate chain and private key, taken from an AapCredentials, to TLS in
 * whichever role the connection takes. Every alias query, for a socket or an SSLEngine and as
 * client or server, answers the same constant alias. Both credential getters ignore the alias they
 * are given, so any name the TLS engine passes back yields the same chain and key.
 */
package com.torravel.headswap.aa

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

/** KeyManager с одним ключом: на любой запрос — сертификат и ключ из [creds]. */
class SingleKeyKeyManager(private val creds: AapCredentials) : X509ExtendedKeyManager() {
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
    override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
    /**
     * The alias is ignored, so every lookup returns this one chain.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate> = creds.chain
    override fun getPrivateKey(alias: String?): PrivateKey = creds.key

    private companion object {
        const val ALIAS = "hu"
    }
}
