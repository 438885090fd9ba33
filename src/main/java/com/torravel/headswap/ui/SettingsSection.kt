/*
 * Defines the settings sections, each with a lookup key, a title string and an icon. Declaration
 * order sets the order of every list returned here.
 */
package com.torravel.headswap.ui

import com.torravel.headswap.R

enum class SettingsSection(val key: String, val titleRes: Int, val iconRes: Int) {
    MODE("mode", R.string.bm_title, R.drawable.ic_plug),
    APPEARANCE("appearance", R.string.set_sec_appearance, R.drawable.ic_palette),
    VIDEO("video", R.string.set_video, R.drawable.ic_video),
    SOUND("sound", R.string.set_sec_sound, R.drawable.ic_mic),
    EQ("eq", R.string.eq_title, R.drawable.ic_equalizer),
    WIRELESS("wireless", R.string.wl_title, R.drawable.ic_wifi),
    UPDATES("updates", R.string.upd_title, R.drawable.ic_download);

    companion object {
        /**
         * Returns every section, in declaration order.
         */
        fun shown(): List<SettingsSection> = values().toList()
        /**
         * A null or unmatched key gives null.
         */
        fun byKey(key: String?): SettingsSection? = shown().firstOrNull { it.key == key }
        /**
         * EQ is left out of the menu, though byKey still finds it.
         */
        fun menu(): List<SettingsSection> = shown().filter { it != EQ }
    }
}
