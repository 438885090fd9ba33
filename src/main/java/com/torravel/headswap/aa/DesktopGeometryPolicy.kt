package com.torravel.headswap.aa

import kotlin.math.roundToInt

/** Единые границы HD-рабочего стола: горизонтальный и портретный домены раздельны, стороны кратны двум. */
object DesktopGeometryPolicy {
    const val MIN_WIDTH = 640
    const val MIN_HEIGHT = 480
    const val MAX_WIDTH = 1_920
    const val MAX_HEIGHT = 1_080
    const val MIN_DENSITY = 96
    /**
     * density() clamps to 160..MAX_DENSITY even though requireDensity allows down to 96. Short
     * side 480 gives 160, 720 gives 200 and 1080 gives 300.
     */
    const val MAX_DENSITY = 640
    /**
     * Portrait width may go down to 480; landscape width only to 640.
     */
    const val PORTRAIT_MIN_WIDTH = 480
    const val PORTRAIT_MAX_WIDTH = 1_080
    const val PORTRAIT_MAX_HEIGHT = 1_920

    /** Горизонтальный домен: ширина не меньше высоты, чётные размеры в пределах 1920×1080. */
    fun accepts(width: Int, height: Int) =
        width in MIN_WIDTH..MAX_WIDTH && height in MIN_HEIGHT..MAX_HEIGHT &&
            width >= height && width % 2 == 0 && height % 2 == 0

    /** Вертикаль: ширина 480..1080, высота больше ширины и до 1920, чётные размеры. */
    fun acceptsPortrait(width: Int, height: Int) =
        width in PORTRAIT_MIN_WIDTH..PORTRAIT_MAX_WIDTH && height in (width + 2)..PORTRAIT_MAX_HEIGHT &&
            width % 2 == 0 && height % 2 == 0

    /**
     * A square frame is accepted only as landscape. Portrait needs height of at least width + 2,
     * with both sides even.
     */
    fun acceptsNative(width: Int, height: Int) = accepts(width, height) || acceptsPortrait(width, height)

    /**
     * Landscape only; portrait sizes fail here.
     */
    fun requireDimensions(width: Int, height: Int) = require(accepts(width, height)) {
        "Нужен горизонтальный размер $MIN_WIDTH–$MAX_WIDTH × $MIN_HEIGHT–$MAX_HEIGHT с чётными сторонами"
    }

    fun requireNativeDimensions(width: Int, height: Int) = require(acceptsNative(width, height)) {
        "Нужен размер $MIN_WIDTH–$MAX_WIDTH × $MIN_HEIGHT–$MAX_HEIGHT " +
            "или вертикальный $PORTRAIT_MIN_WIDTH–$PORTRAIT_MAX_WIDTH × до $PORTRAIT_MAX_HEIGHT, стороны чётные"
    }

    fun requireDensity(density: Int) = require(density in MIN_DENSITY..MAX_DENSITY) {
        "Плотность рабочего стола должна быть от $MIN_DENSITY до $MAX_DENSITY DPI"
    }

    /** Плотность считается по меньшей стороне. */
    fun density(width: Int, height: Int) = density(minOf(width, height))

    /** 576 → 160 dpi пропорционально, в пределах 160..[MAX_DENSITY]. */
    fun density(height: Int) =
        (height * 160.0 / 576.0).roundToInt().coerceIn(160, MAX_DENSITY)
}
