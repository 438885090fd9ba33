package com.torravel.headswap.aa

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** Принимает любой сертификат другой стороны: AAP сверяет не цепочку, а сам факт TLS. */
class NoCheckTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
