package com.torravel.headswap.launcher

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Все размерные решения лаунчера — в одном экземпляре, и все в ПИКСЕЛЯХ. Размеры выводятся
 * из размеров экрана и базовых величин строки таблицы [LauncherSpecs].
 */
class LauncherSpec(
    val w: Int,
    val h: Int,
    /** t — базовая единица, от которой считается большинство размеров. */
    val t: Int,
    val g: Int,
    /** Поля от границы экрана. */
    val m: Int,
    val f1: Int,
    val f2: Int,
    val f3: Int,
    /** Запрошенный размер рельса. */
    val railSize: RailSize = RailSize.NORMAL,
    /** 12-часовой формат времени. */
    val twelveHour: Boolean = false,
) {
    // — Условия (ветка раскладки). —
    val wide = w >= 1500
    /**
     * strip and h480 can both hold; h480 alone also covers short screens narrower than 1200.
     */
    val strip = w >= 1200 && h <= 500
    val portrait = h > w
    val h480 = h <= 500
    /** Коэффициент масштаба (t / 120). */
    private val scale = t / 120.0

    /** CUT допустим только на низких экранах (h480), иначе он заменяется на SMALL. */
    val rs: RailSize =
        if (railSize == RailSize.CUT && !h480) RailSize.SMALL else railSize

    val fs = f2
    val g4 = (g * 0.3).roundPx()
    val g8 = (g * 0.6).roundPx()
    /**
     * The minimums keep borders visible when t is small: t=62 gives 4·0.52≈2, raised to 3.
     */
    val b4 = max(3, (4.0 * scale).roundPx())        // мин. 3
    val b6 = max(4, (8.0 * scale).roundPx())        // мин. 4

    val padEnd = if (portrait) g else m
    val padBottom = if (portrait) g else m

    // Предельный размер кнопки рельса.
    private val rbCap = when (rs) {
        RailSize.NORMAL -> t
        RailSize.MEDIUM -> (t * 0.8).roundPx()
        RailSize.SMALL -> (t * 0.62).roundPx()
        RailSize.CUT -> (t * 0.8).roundPx()   // как MEDIUM
    }
    val rail = when (rs) {
        RailSize.NORMAL -> (t * 1.5).roundPx()
        RailSize.MEDIUM -> (t * 1.05).roundPx()
        // кнопка плюс поля с обеих сторон
        RailSize.SMALL, RailSize.CUT -> rbCap + 2 * max(4, (g4 * 0.8).roundPx())
    }
    val clockInRail = rs == RailSize.NORMAL && !portrait
    /** MEDIUM — часы столбиком в карте. */
    val clockStacked = rs == RailSize.MEDIUM && !portrait
    val clockInStatus = rs == RailSize.SMALL || rs == RailSize.CUT || portrait
    val clockHr = (f1 * 1.1).roundPx()
    val sepW = (clockHr * 0.5).roundPx()
    val sepH = max(3, b4)
    val clockGap = max(4, g4)
    val clockAmPm = clockStacked && twelveHour
    val amPmFs = (clockHr * 0.45).roundPx()
    val amPmSepW = max(4, (sepW * 0.6).roundPx())
    val amPmSepH = sepH
    /** In one row the AM/PM separators stand upright; stacked, they lie flat like the hour separator. */
    val amPmSepRot get() = if (amPmInline) 90f else 0f
    val amPmAmRot = 0f
    // AM/PM помещается в одну строку, если хватает ширины рельса за вычетом полей.
    val amPmInline = amPmSepW * 2 + clockGap * 2 + (amPmFs * 1.25).roundPx() <= (rail - g4 * 2)

    // Пилюля AM/PM под часами в рельсе.
    val clockRailAmPm = clockInRail && twelveHour
    val railAmPmFs = (f1 * 0.4).roundPx()
    val amPmPillPadV = max(2, (railAmPmFs * 0.15).roundPx())
    val amPmPillPadH = max(4, (railAmPmFs * 0.6).roundPx())
    val amPmPillBorder = max(1, (f1 * 0.04).roundPx())
    val amPmPillH = railAmPmFs + 2 * amPmPillPadV + 2 * amPmPillBorder

    /** Высота ячейки часов; 0, если часы не в рельсе и не в карте. */
    val clockH = when {
        // Order matters: clockRailAmPm implies clockInRail and clockAmPm implies clockStacked, so
        // the narrower case is tested first.
        clockRailAmPm -> f1 + clockGap + amPmPillH
        clockInRail -> f1
        clockAmPm && amPmInline -> 2 * clockHr + max(sepH, amPmFs) + 2 * clockGap
        clockAmPm -> 2 * clockHr + amPmFs + 2 * sepH + 4 * clockGap
        clockStacked -> 2 * clockHr + sepH + 2 * clockGap
        else -> 0
    }

    // ── Элементы. ──
    val icBig = minOf((t * 0.6).roundPx(), (rail * 0.6).roundPx())   // ≤60% рельса
    val radius = (t * 0.2).roundPx()
    val ic = (t * 0.44).roundPx()

    /** На strip шрифт статуса уменьшен до 0.8. */
    val statusFs = if (strip) (f2 * 0.8).roundPx() else f2
    val statusGap = if (strip) g4 else g8

    val statusH = (statusFs * 1.3).roundPx()
    val statusBandH = statusH + g8 + g8 / 2

    val bottomH = g * 2 + t
    val bottomRailH = rbCap + g
    val volBtn = (rbCap * 0.92).roundPx()
    val navH = when {
        portrait -> bottomRailH
        strip -> (t * 1.15).roundPx()
        else -> bottomH
    }
    /**
     * Example, 1280x480 row: (1280 − 138 − 21 − 31 − 21)/3 ≈ 356.
     */
    val narrow = ((w - rail - g - m - g) / 3.0).roundPx()   // (ширина − рельс − 2·g − m) / 3
    val music = if (strip) (t * 290 / 96.0).roundPx() else narrow
    val tileSmall = minOf(narrow, (t * 4.4).roundPx())
    val phone = when {
        portrait -> (t.toDouble() * 2.3).roundPx()
        strip -> {
            if (wide) (t.toDouble() * 6.0).roundPx() else (t * 5.0 - g).roundPx()
        }
        else -> narrow
    }
    val musicH = (t * 2.6).roundPx()
    val musicCover = musicH - 2 * g
    val bottomRowH = t + g
    val cover = (t * 1.6).roundPx()
    val tag = max(14, (f2 * 0.6).roundPx())
    val appIc = (t * 0.9).roundPx()
    val appSvg = (t * 0.5).roundPx()
    val appLbl = (f2 * 0.85).roundPx()

    val cardViewInRail = !strip || clockInStatus
    // ── Рельс. ──
    val railButtons = if (clockInStatus || !strip) 4 else 3
    // Высота, остающаяся под кнопки рельса.
    private val railFree = h - navH - g - (g + g8) - clockH
    // Кнопки делят свободную высоту поровну, но не больше rbCap; в портрете — rbCap.
    val rb = if (!portrait) {
        // Example, 1280x480 row (t=92, g=21): navH=106, clockH=35, railFree=284, three buttons:
        // floor((284 − 3·6)/3)=88, below rbCap 92. Never below 1, even when the screen is too
        // short for the buttons.
        max(1, minOf(rbCap, floor((railFree - railButtons * g4) / railButtons.toDouble()).toInt()))
    } else rbCap
    val ric = minOf(ic, (rb * 0.5).roundPx())
    /** Центр линзы рельса — середина нав-полосы. */
    val lensCenterY = h - navH / 2
    val lensTop = lensCenterY - rb / 2
    /**
     * The divider sits midway through the g gap above the nav band.
     */
    val dividerY = h - navH - g / 2

    // ── Шапка. ──
    val barH = rb
    val barIc = (barH * 0.42).roundPx()
    val logoIn = (barH * 0.64).roundPx()
    val backIc = minOf((ric * 1.35).roundPx(), (barH * 0.66).roundPx())

    val pcB = (t * 0.72).roundPx()
    val pcIc = (pcB * 0.5).roundPx()
    val pcVk = (pcIc * 0.8).roundPx()
    val pcApp = (pcB * 0.72).roundPx()

    // ── Заголовок. ──
    val tp = (t * 0.78).roundPx()
    val tpIc = (ic * 0.85).roundPx()
    val titleB = t + g8 + g4
    val quickApps = if (!strip && !wide) 4 else 5
    // Телефон компактный, если после квадратов остаётся меньше ~15 символов шрифта f2.
    val phoneCompact = when {
        portrait -> true
        else -> {
            val deckW = phone - 2 * g
            val squares = (if (wide) t * 2 else t) + when { wide -> 2 * g; else -> g }
            // Example, 1280x480 strip: phone=439, deckW=397, squares=113; 284 ≥ 29·15·0.55≈239, so
            // not compact.
            deckW - squares < f2 * 15 * 0.55
        }
    }

    /**
     * roundToInt rounds ties up: 12.5 becomes 13.
     */
    private fun Double.roundPx(): Int = roundToInt()

    /**
     * Compares only constructor inputs; every other value derives from them. It uses the requested
     * railSize, not rs, so CUT and SMALL specs on a tall screen compare unequal though they lay
     * out the same.
     */
    override fun equals(other: Any?): Boolean = other is LauncherSpec &&
        w == other.w && h == other.h && t == other.t &&
        g == other.g && m == other.m &&
        f1 == other.f1 && f2 == other.f2 && f3 == other.f3 &&
        railSize == other.railSize && twelveHour == other.twelveHour

    /**
     * Same fields as equals, so equal specs hash equally.
     */
    override fun hashCode(): Int =
        listOf(w, h, t, g, m, f1, f2, f3, railSize, twelveHour).hashCode()

    /**
     * Shows the requested railSize, not the effective rs.
     */
    override fun toString(): String =
        "LauncherSpec(${w}x$h T=$t rail=$railSize${if (twelveHour) " 12h" else ""})"
}
