package com.torravel.headswap.link.car

/** Picks the Wi-Fi security to try first and whether to retry with WPA3. */
object CarSecPolicy {

    fun first(remembered: String?, hasPass: Boolean): String = when {
        !hasPass -> "open"
        remembered == "wpa3" -> "wpa3"
        else -> "wpa2"
    }

    /**
     * A WPA3 retry happens only after WPA2 was tried with a password and no security label has
     * been remembered yet.
     */
    fun retryWpa3(remembered: String?, tried: String, hasPass: Boolean) =
        hasPass && tried == "wpa2" && remembered == null
}
