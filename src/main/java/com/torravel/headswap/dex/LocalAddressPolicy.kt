/*
 * Validates IP address literals and decides whether a host string names this device.
 * normalizeOrNull turns a raw literal into canonical text or null. accepts passes both the host
 * and each candidate own address through it, parses them again and compares raw bytes.
 * ownAddresses supplies those candidates from the interfaces that are up.
 */
package com.torravel.headswap.dex

import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object LocalAddressPolicy {
    const val LOOPBACK = "127.0.0.1"

    fun normalizeOrNull(raw: String): String? {
        val literal = raw.trim().removeSurrounding("[", "]")
        if (literal.isEmpty() || literal.length > 128) return null
        if (!literal.contains(':')) {
            val octets = literal.split('.')
            if (octets.size != 4) return null
            for (octet in octets) {
                if (octet.isEmpty() || octet.length > 3 || octet.any { it !in '0'..'9' }) return null
                if (octet.length > 1 && octet.startsWith('0')) return null
                val value = octet.toIntOrNull() ?: 256
                if (value !in 0..255) return null
            }
        } else {
            val form = Regex("[0-9A-Fa-f:.]+(%[\\w.-]+)?")
            if (!form.matches(literal)) return null
        }
        // getByName over validated IPv4/IPv6 literal не должен обращаться
        // к сети.
        val address = runCatching { InetAddress.getByName(literal) }.getOrNull() ?: return null
        if (address.isAnyLocalAddress || address.isMulticastAddress) return null
        return address.hostAddress
    }

    /**
     * Проверяет, что хост указывает на само устройство: особые адреса
     * принимаются сразу, остальные сравниваются с собственными адресами.
     * Link-local IPv6 требует совпадения scope.
     */
    fun accepts(host: String, ownAddresses: Collection<String>): Boolean {
        val normalized = normalizeOrNull(host) ?: return false
        val target = runCatching { InetAddress.getByName(normalized) }.getOrNull() ?: return false
        // Only the exact IPv4 loopback and ::1 are accepted without consulting ownAddresses; any
        // other 127.x address must appear in that list.
        if (target.address.contentEquals(InetAddress.getByName(LOOPBACK).address)) return true
        if (target.address.contentEquals(ByteArray(16).also { it[15] = 1 })) return true   // ::1
        return ownAddresses.any { own ->
            val ownNormalized = normalizeOrNull(own) ?: return@any false
            val ownAddress = runCatching { InetAddress.getByName(ownNormalized) }.getOrNull()
                ?: return@any false
            val sameScope = if (target is Inet6Address && ownAddress is Inet6Address) {
                // Scope сравнивается только для link-local или адреса с явной зоной.
                if (target.isLinkLocalAddress || target.scopeId != 0) {
                    target.scopeId == ownAddress.scopeId
                } else true
            } else true
            // Bytes decide the match, so different spellings of one address still match.
            sameScope && ownAddress.address.contentEquals(target.address)
        }
    }

    /**
     * Any exception during enumeration yields an empty list, and accepts then allows only the two
     * loopback addresses.
     */
    fun ownAddresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp }
            .flatMap { Collections.list(it.inetAddresses) }
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())
}
