package com.torravel.headswap.aa

/** Режим моста: проекция Android Auto или свой рабочий стол (desktop). [key] хранится в AaPrefs. */
enum class BridgeMode(val key: String) {
    ANDROID_AUTO("aa"),
    DESKTOP("desktop");

    companion object {
        /** Рабочий стол требует Android 13 (API 33). */
        fun desktopSupported(sdkInt: Int): Boolean = sdkInt >= 33

        /** Сохранённый режим с учётом [sdkInt]: без поддержки desktop остаётся Android Auto. */
        fun effective(stored: BridgeMode, sdkInt: Int): BridgeMode =
            if (stored == DESKTOP && !desktopSupported(sdkInt)) ANDROID_AUTO else stored

        /** Неизвестный или пустой ключ даёт [ANDROID_AUTO]. */
        fun parse(key: String?): BridgeMode = entries.firstOrNull { it.key == key } ?: ANDROID_AUTO
    }
}
