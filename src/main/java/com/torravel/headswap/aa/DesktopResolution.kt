/*
 * Desktop resolution choices with display titles and pixel sizes; restore maps a stored enum name
 * back to one.
 */
package com.torravel.headswap.aa

enum class DesktopResolution(val title: String, val width: Int, val height: Int) {
    AUTO("Авто — как просит магнитола", 1280, 720),
    R1024_768("1024 × 768", 1024, 768),
    R1280_720("1280 × 720", 1280, 720),
    R1600_900("1600 × 900", 1600, 900),
    CUSTOM("Своё разрешение", 1600, 900);

    companion object {
        /**
         * Null or unknown names give R1600_900.
         */
        fun restore(value: String?): DesktopResolution =
            entries.firstOrNull { it.name == value } ?: R1600_900
    }
}
