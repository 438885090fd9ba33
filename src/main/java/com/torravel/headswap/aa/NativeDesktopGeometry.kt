package com.torravel.headswap.aa

/** Нативный режим рабочего стола: без кропа и масштаба. */
data class NativeDesktopGeometry(
    override val outW: Int,
    override val outH: Int,
    override val bitrate: Int = DesktopVideoQuality.DEFAULT_BITRATE_BPS
) : VideoGeometry {
    init {
        DesktopGeometryPolicy.requireNativeDimensions(outW, outH)
        // The bitrate is in bits per second. The default lies inside the allowed range.
        require(bitrate in 1..DesktopVideoQuality.BITRATE_CEILING_BPS) { "Некорректный битрейт рабочего стола $bitrate" }
    }

    /**
     * With no crop or scaling, the output size is passed through and both margins are zero.
     */
    override val aaW = outW
    override val aaH = outH
    override val marginH = 0
    override val marginW = 0
    override val aaResolution = "${outW}x$outH"
    override val density = DesktopGeometryPolicy.density(outW, outH)
    override val label = "Desktop ${outW}x$outH"

    override fun describe(densityOverride: Int): String =
        "Desktop: Surface ${outW}x$outH -> CarLife ${outW}x$outH, " +
            "dpi ${densityFor(densityOverride)}, без кропа и масштаба"
}
