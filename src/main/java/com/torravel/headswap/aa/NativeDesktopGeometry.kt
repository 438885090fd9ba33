package com.torravel.headswap.aa

/** Нативный режим рабочего стола: без кропа и масштаба. */
data class NativeDesktopGeometry(
    override val outW: Int,
    override val outH: Int,
    override val bitrate: Int = 6_000_000
) : VideoGeometry {
    init {
        DesktopGeometryPolicy.requireNativeDimensions(outW, outH)
        // The bitrate is in bits per second. The default 6,000,000 lies inside the allowed range
        // of 1 to 8,000,000.
        require(bitrate in 1..8_000_000) { "Некорректный битрейт рабочего стола $bitrate" }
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
