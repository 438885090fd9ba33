package com.torravel.headswap.aa

/** The encoder's input Surface with the desktop geometry it is to be filled at. */
class DesktopSurfaceSource(
    mode: VideoGeometry,
    override val density: Int,
    input: SurfaceVideoInput,
) : SurfaceVideoInput {
    override val surface = input.surface
    override val width = mode.outW
    override val height = mode.outH
}
