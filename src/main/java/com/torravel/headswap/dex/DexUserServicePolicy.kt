/*
 * Holds fixed geometry and flag values for the desktop virtual display, plus checks that the
 * display Android reports matches what was requested. validateGeometry() first checks its own
 * expected values, then the reported id, sizes, density and flags, and throws on the first
 * mismatch.
 */
package com.torravel.headswap.dex

import com.torravel.headswap.aa.DesktopGeometryPolicy

object DexUserServicePolicy {
    const val WIDTH = 1600
    const val HEIGHT = 900
    const val DENSITY = 160

    const val VIRTUAL_DISPLAY_FLAGS = 132419

    const val DISPLAY_TRUSTED = 128
    const val DISPLAY_ALLOWS_CONTENT_MODE_SWITCH = 32768

    fun requireDimensions(width: Int, height: Int) =
        DesktopGeometryPolicy.requireNativeDimensions(width, height)

    fun requireDensity(density: Int) = DesktopGeometryPolicy.requireDensity(density)

    fun validateGeometry(
        id: Int,
        logicalW: Int,
        logicalH: Int,
        physicalW: Int,
        physicalH: Int,
        density: Int,
        flags: Int,
        expectedDensity: Int = DENSITY,
        desktopMode: Int = DesktopModePolicy.SAMSUNG_DEX,
        expectedWidth: Int = WIDTH,
        expectedHeight: Int = HEIGHT
    ) {
        // Bad expected values fail here, before any reported value is looked at.
        DesktopModePolicy.requireMode(desktopMode)
        requireDensity(expectedDensity)
        requireDimensions(expectedWidth, expectedHeight)
        // The id must be positive, and both the logical and physical sizes must equal the expected
        // size, so any scaling fails. For example, physical 1920×1080 against an expected 1600×900
        // throws IllegalStateException.
        check(id > 0 && logicalW == expectedWidth && logicalH == expectedHeight && physicalW == expectedWidth &&
            physicalH == expectedHeight && density == expectedDensity) {
            "Android не предоставил отдельный экран ${expectedWidth}×${expectedHeight}/$expectedDensity без масштабирования"
        }
        // The trusted bit is needed in every desktop mode.
        check((flags and DISPLAY_TRUSTED) != 0) {
            "Android не предоставил доверенный виртуальный экран"
        }
        // The content-mode-switch flag is required only when desktopMode is SAMSUNG_DEX.
        check(desktopMode != DesktopModePolicy.SAMSUNG_DEX || (flags and DISPLAY_ALLOWS_CONTENT_MODE_SWITCH) != 0) {
            "One UI не разрешил системный оконный режим для виртуального экрана"
        }
    }
}
