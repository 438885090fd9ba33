package com.torravel.headswap.link.wifi

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

// A local IPv4 network interface with its subnet
class LanIface(
    val name: String,
    val ip: Inet4Address,
    val prefix: Int,
    val broadcast: Inet4Address
) {

    companion object {
        // Prunes ifaces that are not worth scanning (cellular, loopback, tunnels).
        private val EXCLUDED_PREFIXES = listOf(
            "rmnet", "ccmni", "lo", "dummy", "tun", "ppp", "p2p",
            "ip6tnl", "sit", "v4-", "clat",
        )

        fun toInt(a: Inet4Address): Int {
            var x = 0
            for (b in a.address) x = (x shl 8) or (b.toInt() and 0xFF)
            return x
        }

        fun fromInt(v: Int): Inet4Address =
            InetAddress.getByAddress(
                byteArrayOf(
                    (v ushr 24).toByte(), (v ushr 16).toByte(),
                    (v ushr 8).toByte(), v.toByte()
                )
            ) as Inet4Address

        fun eligibleName(name: String) = EXCLUDED_PREFIXES.none { name.startsWith(it) }

        // wlan0 is not swept.
        fun sweepName(name: String) = name != "wlan0"

        // Lists up, non-loopback, eligible ifaces that have an IPv4 address with a broadcast address.
        fun scan(): List<LanIface> {
            val out = mutableListOf<LanIface>()
            for (ni in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
                try {
                    if (!ni.isUp || ni.isLoopback) continue
                    if (!eligibleName(ni.name)) continue
                } catch (_: SocketException) { continue }
                for (ia in ni.interfaceAddresses) {
                    val ip = ia.address as? Inet4Address ?: continue
                    // Addresses without a broadcast are skipped; each remaining IPv4 address
                    // yields its own entry.
                    val bcast = ia.broadcast as? Inet4Address ?: continue
                    out.add(LanIface(ni.name, ip, ia.networkPrefixLength.toInt(), bcast))
                }
            }
            return out
        }
    }

    // Returns true if addr is from current subnet.
    fun contains(a: InetAddress): Boolean {
        if (a !is Inet4Address) return false
        // Kotlin shifts Int by the count mod 32, so -1 shl 32 would stay all ones; prefix 0 needs
        // an explicit zero mask. /24 gives 0xFFFFFF00.
        val mask = if (prefix == 0) 0 else -1 shl (32 - prefix)
        return (toInt(a) and mask) == (toInt(ip) and mask)
    }

    // All subnet hosts except our own, excluding network/broadcast address. Empty if the /prefix doesn't fit.
    fun hosts(): List<Inet4Address> {
        // Caps the list at 254 hosts (/24); /31 and /32 have no host range.
        if (prefix !in 24..30) return emptyList()
        val netInt = toInt(ip) and (-1 shl (32 - prefix))
        val count = 1 shl (32 - prefix)
        val self = toInt(ip)
        return (1 until count - 1).map { netInt + it }.filter { it != self }.map { fromInt(it) }
    }

    override fun toString(): String = "$name ${ip.hostAddress}/$prefix"
}
