/*
 * Checks a head unit's protocol-version message and builds the reply only once. The first valid
 * version is remembered. A later message with the same major and minor gets that reply back marked
 * repeated, and any other version is refused with null.
 */
package com.torravel.headswap

class ProtocolHandshake(
    private val screenOn: Boolean,
    private val deviceInfo: () -> DeviceInfo,
) {
    data class Reply(val major: Int, val minor: Int, val repeated: Boolean,
                     val commands: List<OutCmd>, val mdInfoKey: String)

    private var accepted: Reply? = null

    fun accept(message: CmdMsg): Reply? {
        if (message.type != Msg.HU_PROTOCOL_VERSION || message.truncated) return null
        val fields = PbReader.parse(message.body) ?: return null

        fun versionField(number: Int): Int? {
            val f = fields.singleOrNull { it.number == number } ?: return null
            // Only a varint field (wire 0) in Int range counts, and a repeated field number makes
            // singleOrNull return null.
            return if (f.wire == 0 && f.num in 0..0x7FFF_FFFFL) f.num.toInt() else null
        }

        // Старшая версия должна быть положительной
        val major = versionField(1)?.takeIf { it > 0 } ?: return null
        val minor = versionField(2) ?: return null

        // Повтор с той же версией — тот же ответ с флагом repeated, другая версия — отказ
        accepted?.let {
            return if (it.major == major && it.minor == minor) it.copy(repeated = true) else null
        }
        val info = deviceInfo()
        return Reply(major, minor, repeated = false,
            commands = Handshake.startBatch(screenOn, info),
            mdInfoKey = HuAuth.mdInfoKey(info)).also { accepted = it }
    }
}
