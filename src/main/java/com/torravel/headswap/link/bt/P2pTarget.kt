package com.torravel.headswap.link.bt

import com.torravel.headswap.PbReader

/**
 * target_info BT-type: параметры P2P-сети, к которой телефон может присоединиться.
 *
 * netInfo (field 4): "ssid,pass,freqMHz".
 */
class P2pTarget(
    val deviceName: String?,   // field 1
    val ssid: String?,         // netInfo[0]
    val passphrase: String?,   // netInfo[1]
    val freqMhz: Int?,         // netInfo[2], только 2400..5900
) {
    /** можно присоединиться по SSID: DIRECT-сеть и пароль 8..63 символа. */
    val canJoinBySsid: Boolean
        get() = ssid != null && ssid.startsWith("DIRECT-") && ssid.length >= 9
            && passphrase != null && passphrase.length in 8..63

    /**
     * The passphrase is compared as well, so a changed password counts as a new target.
     */
    fun sameAs(o: P2pTarget) = deviceName == o.deviceName && ssid == o.ssid &&
        passphrase == o.passphrase && freqMhz == o.freqMhz

    companion object {
        /** target_info → [P2pTarget], null если тело не разобралось как protobuf. */
        fun parse(body: ByteArray): P2pTarget? {
            val m = PbReader.parse(body) ?: return null
            // Without field 4, the ssid, passphrase and frequency are all null.
            val net = PbReader.str(m, 4)?.split(',')
            // Empty parts become null. The ssid and frequency are trimmed but the passphrase is
            // kept as sent. A frequency outside 2400..5900, such as 0, becomes null.
            return P2pTarget(
                deviceName = PbReader.str(m, 1)?.takeIf { it.isNotEmpty() },
                ssid = net?.getOrNull(0)?.trim()?.takeIf { it.isNotEmpty() },
                passphrase = net?.getOrNull(1)?.takeIf { it.isNotEmpty() },
                freqMhz = net?.getOrNull(2)?.trim()?.toIntOrNull()?.takeIf { it in 2400..5900 },
            )
        }
    }
}
