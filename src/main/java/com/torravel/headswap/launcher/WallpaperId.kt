package com.torravel.headswap.launcher

// What the wallpaper layer shows; `key` is the stored name, and an unknown
// key restores to NONE.
enum class WallpaperId(val key: String) {
    /**
     * Keys are the stored values: changing one makes saved choices restore to NONE.
     */
    NONE("none"), HEADSWAP("headswap"),
    MOUNTAINS("mountains"), TREE("tree"), WINTER_ROAD("winter_road"),
    CUSTOM("custom");

    companion object {
        fun restore(key: String?): WallpaperId =
            entries.firstOrNull { it.key == key } ?: NONE
    }
}
