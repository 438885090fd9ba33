/*
 * Pairs a host string with an integer port as one value.
 */
package com.torravel.headswap.dex

internal data class AdbEndpoint(
    val host: String,
    val port: Int,
)
