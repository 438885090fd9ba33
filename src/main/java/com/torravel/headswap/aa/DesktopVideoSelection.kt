/*
 * Validates a user's desktop video choice on construction and turns it into one
 * NativeDesktopGeometry. resolve fixes the geometry on its first call, under the object's lock,
 * and returns that same object afterwards; forAaVideo builds a selection from an existing video
 * geometry.
 */
package com.torravel.headswap.aa

class DesktopVideoSelection(
    val resolution: DesktopResolution,
    val densityOverride: Int,
    val customWidth: Int = DesktopVideoGeometry.WIDTH,
    val customHeight: Int = DesktopVideoGeometry.HEIGHT,
    val bitrate: Int = DesktopVideoQuality.DEFAULT_BITRATE_BPS,
) {
    /**
     * A density of 0 means no override and skips the check; custom sizes are checked only for
     * CUSTOM.
     */
    init {
        if (densityOverride != 0) DesktopGeometryPolicy.requireDensity(densityOverride)
        if (resolution == DesktopResolution.CUSTOM) {
            DesktopGeometryPolicy.requireNativeDimensions(customWidth, customHeight)
        }
        require(bitrate in 1..DesktopVideoQuality.BITRATE_CEILING_BPS) {
            "Некорректный битрейт рабочего стола $bitrate"
        }
    }

    private var selected: NativeDesktopGeometry? = null

    // Геометрия из выбранного разрешения (для CUSTOM — из своих размеров).
    fun initialGeometry(): NativeDesktopGeometry = if (resolution == DesktopResolution.CUSTOM) {
        NativeDesktopGeometry(customWidth, customHeight, bitrate)
    } else {
        // Non-CUSTOM entries use the enum's size, so AUTO falls back to 1280x720.
        NativeDesktopGeometry(resolution.width, resolution.height, bitrate)
    }

    // densityOverride == 0 → плотность из самой выбранной геометрии.
    fun densityFor(mode: VideoGeometry): Int = if (densityOverride == 0) mode.density else densityOverride

    // Геометрия выбирается один раз: AUTO берёт поданные размеры, если они допустимы.
    @Synchronized
    fun resolve(width: Int = 0, height: Int = 0): NativeDesktopGeometry {
        // Later calls return the first result whatever sizes they pass, so a size offered after
        // the first call has no effect.
        selected?.let { return it }
        val mode = if (
            resolution == DesktopResolution.AUTO &&
            DesktopGeometryPolicy.acceptsNative(width, height)
        ) {
            NativeDesktopGeometry(width, height, bitrate)
        } else {
            initialGeometry()
        }
        selected = mode
        return mode
    }

    companion object {
        /**
         * An accepted out size becomes a CUSTOM selection with that geometry's bitrate; otherwise
         * the result is AUTO with the default bitrate.
         */
        fun forAaVideo(video: VideoGeometry, densityOverride: Int): DesktopVideoSelection =
            if (DesktopGeometryPolicy.acceptsNative(video.outW, video.outH)) {
                DesktopVideoSelection(
                    resolution = DesktopResolution.CUSTOM,
                    densityOverride = densityOverride,
                    customWidth = video.outW,
                    customHeight = video.outH,
                    bitrate = video.bitrate,
                )
            } else {
                DesktopVideoSelection(DesktopResolution.AUTO, densityOverride)
            }
    }
}
