package com.torravel.headswap.link.car

/** IPv4 arithmetic for recognising the car's LAN ([CarNetwork]). */
object CarNetPolicy {
    /** Dotted quad as an int, or null when [s] is not one. */
    fun ipv4(s: String?): Int? {
        val parts = s?.trim()?.split('.') ?: return null
        if (parts.size != 4) return null
        var v = 0
        for (p in parts) {
            val b = p.toIntOrNull()?.takeIf { it in 0..255 && p.length in 1..3 } ?: return null
            v = (v shl 8) or b
        }
        return v
    }

    /** Our address [ip]/[prefix] lies on the remembered car LAN [lanAddr]/[lanPrefix]. */
    fun sameCarLan(ip: Int, prefix: Int, lanAddr: Int, lanPrefix: Int): Boolean {
        if (prefix != lanPrefix || lanPrefix !in 1..32) return false
        val mask = -1 shl (32 - lanPrefix)
        return (ip and mask) == (lanAddr and mask)
    }
}
