package com.torravel.headswap.launcher

data class ColorPreset(val id: String, val night: ColorSet, val day: ColorSet, val garland: Boolean, /** Wallpaper tied to the preset; null = none. */ val wallpaper: WallpaperId? = null) {
    /**
     * true returns the day palette and false the night one.
     */
    fun set(day: Boolean) = if (day) this.day else this.night
    companion object {
        /** Preset id meaning no preset. */
        const val NONE_ID = "none"
        /** Built-in preset using the default [ColorSet.NIGHT]/[ColorSet.DAY] palettes. */
        val DEFAULT = ColorPreset("default", ColorSet.NIGHT, ColorSet.DAY, garland = false)
        /**
         * Night and day share hues and differ only in bgSat (70 vs 60), so the daytime background
         * is less saturated.
         */
        val TREE = ColorPreset("tree", night = ColorSet(46, 152, 70), day = ColorSet(46, 152, 60), garland = true, wallpaper = WallpaperId.TREE)
        val NEW_YEAR = ColorPreset("new_year", night = ColorSet(0, 350, 85), day = ColorSet(0, 350, 70), garland = true, wallpaper = WallpaperId.WINTER_ROAD)
        /** All selectable presets; DEFAULT is first. */
        val ALL = listOf(DEFAULT, TREE, NEW_YEAR)
    }
}
