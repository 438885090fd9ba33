/*
 * Fixed 1600x900 desktop geometry with equal out and aa sizes, no margins, density 160 and the
 * default desktop bitrate.
 */
package com.torravel.headswap.aa

object DesktopVideoGeometry : VideoGeometry {
    const val WIDTH = 1600
    const val HEIGHT = 900

    override val outW: Int = WIDTH
    override val outH: Int = HEIGHT
    override val aaW: Int = WIDTH
    override val aaH: Int = HEIGHT
    override val aaResolution: String = "1600x900"
    override val marginW: Int = 0
    override val marginH: Int = 0
    override val density: Int = 160
    override val bitrate: Int = DesktopVideoQuality.DEFAULT_BITRATE_BPS
    override val label: String = "DeX 1600x900"

    /**
     * The dpi shown comes from densityFor(densityOverride), not from the fixed density field.
     */
    override fun describe(densityOverride: Int): String =
        "DeX: Surface ${WIDTH}x$HEIGHT -> CarLife ${WIDTH}x$HEIGHT, dpi ${densityFor(densityOverride)}, без кропа и масштаба"

    /**
     * True only for this object or a NativeDesktopGeometry whose accepted out size equals its aa
     * size, with zero margins and no crop.
     */
    fun matchesNative(mode: VideoGeometry): Boolean =
        (mode === this || mode is NativeDesktopGeometry) &&
            DesktopGeometryPolicy.acceptsNative(mode.outW, mode.outH) &&
            mode.aaW == mode.outW && mode.aaH == mode.outH &&
            mode.marginW == 0 && mode.marginH == 0 && mode.crop.isNone
}
