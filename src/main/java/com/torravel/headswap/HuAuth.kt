package com.torravel.headswap

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Ответ на проверку подлинности от ГУ: ключ из сведений об устройстве (MD_INFO) и подпись
 * случайной строки из HU_AUTHEN_REQUEST этим ключом.
 */
object HuAuth {
    /** Ключ сессии: SHA-256 тела MD_INFO в hex. */
    fun mdInfoKey(info: DeviceInfo): String =
        hex(MessageDigest.getInstance("SHA-256").digest(Msgs.deviceInfo(info)))

    /** encryptValue для MD_AUTHEN_RESPONSE: HMAC-SHA256 строки [random] ключом [mdInfoKey]. */
    fun response(random: String, mdInfoKey: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(mdInfoKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return hex(mac.doFinal(random.toByteArray(Charsets.UTF_8)))
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
