/*
 * Holds the DNS-SD service type strings for pairing and connect lookups.
 */
package com.torravel.headswap.dex

internal enum class AdbService(val type: String) {
    PAIRING("_adb-tls-pairing._tcp"),
    CONNECT("_adb-tls-connect._tcp"),
}
