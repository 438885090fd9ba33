package com.torravel.headswap.aa

import android.view.Surface

/** Источник видео: входная [surface] и логическая геометрия кадра. */
interface SurfaceVideoInput {
    val surface: Surface

    /** Логический размер кадра. */
    val width: Int get() = 1600
    /**
     * The defaults give 1600x900 unless an implementation overrides these getters.
     */
    val height: Int get() = 900
    val density: Int get() = DesktopVideoGeometry.density
}
