package com.torravel.headswap.aa

import java.security.PrivateKey
import java.security.cert.X509Certificate

/** Сертификат head unit (цепочка, первым — свой) и его закрытый ключ для TLS AAP. */
class AapCredentials(val chain: Array<X509Certificate>, val key: PrivateKey) {
    /** Subject собственного сертификата — для лога и статуса. */
    val subject: String get() = chain.first().subjectX500Principal.name
}
