/*
 * Holds a fixed set of device description fields, all defaulting to empty strings or zero except
 * os and serial, and provides a helper that turns the real SDK level into the string and number
 * pair to report.
 */
package com.torravel.headswap

// Сведения об устройстве; по умолчанию все строки пустые, кроме os и serial.
class DeviceInfo(
    val os: String = "Android",
    val board: String = "",
    val bootloader: String = "",
    val brand: String = "",
    val cpuAbi: String = "",
    val cpuAbi2: String = "",
    val device: String = "",
    val display: String = "",
    val fingerprint: String = "",
    val hardware: String = "",
    val host: String = "",
    val cid: String = "",
    val manufacturer: String = "",
    val model: String = "",
    val product: String = "",
    val serial: String = "unknown",
    val codename: String = "",
    val incremental: String = "",
    val release: String = "",
    val sdk: String = "",
    val sdkInt: Int = 0,
    val btaddress: String = "",
    val carlifeVersion: String = "",
    val carlifeType: Int = 0,
) {
    /**
     * The pair keeps the string and int forms equal: 34 gives ("29", 29), 30 gives ("30", 30), and
     * 33 is the first value replaced.
     */
    companion object {
        // На API 33+ сообщается версия 29, иначе реальная.
        fun reportedSdk(realSdkInt: Int): Pair<String, Int> =
            if (realSdkInt >= 33) "29" to 29 else (realSdkInt.toString() to realSdkInt)
    }
}
