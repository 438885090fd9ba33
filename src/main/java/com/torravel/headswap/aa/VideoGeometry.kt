package com.torravel.headswap.aa

/**
 * Геометрия AA-видеопотока. `margin` — поля AA-канвы `aaW`×`aaH`, которые обрезаются;
 * `out*` — размер выходного кадра. При `margin == 0` обрезки нет и транскод не нужен.
 *
 * Реализуется, в частности, [VideoMode].
 */
interface VideoGeometry {
    val label: String
    val aaResolution: String
    val aaW: Int
    val aaH: Int
    val bitrate: Int
    val density: Int
    /**
     * Margins are in canvas pixels; crop, spsCropable and mapTouch treat each as the total across
     * both sides of its axis.
     */
    val marginW: Int
    val marginH: Int
    val outW: Int
    val outH: Int

    /** Обрезка для показа: при полях снизу (margins-at-bottom) поля обрезаются только справа и
     * сверху, иначе — симметричный [crop]. */
    fun cropFor(marginsAtBottom: Boolean): VideoCrop {
        // Without margins the symmetric NONE crop is returned whatever the flag.
        if (marginsAtBottom && !crop.isNone) {
            // Each axis loses its whole margin from one side instead of half from each; marginH
            // 120 of aaH 720 starts the picture at 1/6.
            return VideoCrop(0f, marginH.toFloat() / aaH, 1f - marginW.toFloat() / aaW, 1f)
        }
        return crop
    }

    /** Нужен транскод: поля подрезаются. При полях 0 — не нужен. */
    val needsTranscode: Boolean get() = !crop.isNone

    /**
     * Поля можно подрезать правкой SPS, без транскода: выходной размер равен канве без полей,
     * а половина каждого поля чётна.
     */
    val spsCropable: Boolean get() = !crop.isNone &&
            outW == aaW - marginW && outH == aaH - marginH &&
            (marginW / 2) % 2 == 0 && (marginH / 2) % 2 == 0

    /** Режим проекции с учётом SPS-обрезки: режим с полями, которые нельзя подрезать через SPS,
     * без [transcode] заменяется на [VideoMode.R720]. */
    fun effective(transcode: Boolean): VideoGeometry =
        if (!transcode && needsTranscode && !spsCropable) VideoMode.R720 else this

    /** Выходное разрешение в виде w×h. */
    val outLabel: String get() = "$outW×$outH"

    /** Симметричная обрезка полей в долях канвы; без полей — [VideoCrop.NONE]. */
    val crop: VideoCrop get() =
        if (marginW == 0 && marginH == 0) VideoCrop.NONE
        else VideoCrop(marginW / 2f / aaW, marginH / 2f / aaH, 1f - marginW / 2f / aaW, 1f - marginH / 2f / aaH)

    /**
     * Перевод координат касания из выходного кадра `outW`×`outH` в рабочую область канвы
     * (канва без полей), с ограничением по её границам.
     */
    fun mapTouch(x: Int, y: Int): Pair<Int, Int> {
        // Without margins, coordinates pass through unscaled and unclamped.
        if (marginW == 0 && marginH == 0) return x to y
        val usefulW = aaW - marginW
        val usefulH = aaH - marginH
        // The Long product avoids Int overflow and the division truncates; x 800 with outW 1600
        // and usefulW 1920 gives 960.
        val mx = if (usefulW != outW) (x.toLong() * usefulW / outW).toInt() else x
        val my = if (usefulH != outH) (y.toLong() * usefulH / outH).toInt() else y
        // Clamped so touches on the edge or beyond stay inside the useful area.
        return mx.coerceIn(0, usefulW - 1) to my.coerceIn(0, usefulH - 1)
    }

    /** DPI для геометрии: [densityOverride], если он не 0, иначе [density] режима. */
    fun densityFor(densityOverride: Int): Int = if (densityOverride != 0) densityOverride else density

    /**
     * Собрать SD-опции для сессии в едином виде.
     *
     * @param fullAudio режим аудио.
     * @param densityOverride DPI; 0 → дефолт режима.
     * @param carMake марка авто или null.
     * @param marginsAtBottom поля снизу.
     */
    fun sdOptions(fullAudio: Boolean, densityOverride: Int = 0, carMake: String? = null,
                  marginsAtBottom: Boolean = false): AapSdOptions =
        AapSdOptions(
            resolution = aaResolution,
            density = densityFor(densityOverride),
            marginW = marginW,
            marginH = marginH,
            marginsAtBottom = marginsAtBottom,
            fullAudio = fullAudio,
            carMake = carMake,
        )

    fun describe(densityOverride: Int = 0): String
}
