package com.torravel.headswap.dex

internal fun selectOwnEndpoint(
    addresses: List<String>,
    port: Int,
    isOwnHost: (String) -> Boolean,
): AdbEndpoint? {
    // Null is returned for a port outside 1..65535 or when no address passes isOwnHost.
    if (port !in 1..65535) return null
    // IPv4 addresses (no ':') are preferred over IPv6 ones
    val host = addresses.asSequence()
        .filter(isOwnHost)
        .sortedBy { if (':' in it) 1 else 0 }
        .firstOrNull()
        ?: return null
    return AdbEndpoint(host, port)
}
