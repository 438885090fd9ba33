/*
 * Decodes Android Auto protobuf payloads from channel 10 (navigation) and channel 9 (media) into
 * AaNavTurn, AaNavDistance, AaMediaStatus and AaMediaMetadata, and forwards them to an AaMetaSink.
 * dispatch picks a parser by channel and then by message type. Each parser gets a field list from
 * PbReader.parse, walks into nested messages through sub, and reads values with first-match
 * helpers. Turn results carry a T_* arrow code, which glyph and noRoadName turn into an angle and
 * a fallback label. The object holds no mutable state, so calls can arrive in any order.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.PbField
import com.torravel.headswap.PbReader

/**
 * Разбор сообщений Android Auto поверх PbReader: канал 10 — навигация,
 * канал 9 — медиа (статус воспроизведения и метаданные).
 */
object AaMeta {

    const val END_ROAD = "目的地"

    /**
     * Type codes within channel 9. The same numbers appear again as NAV_* for channel 10, so a
     * type only has meaning together with its channel, which is why dispatch switches on the
     * channel first.
     */
    const val MEDIA_STATUS = 32769
    const val MEDIA_INPUT = 32770
    const val MEDIA_METADATA = 32771

    const val NAV_START = 32769
    const val NAV_STOP = 32770
    const val NAV_STATUS = 32771
    const val NAV_TURN = 32772
    const val NAV_DISTANCE = 32773
    const val NAV_STATE = 32774
    const val NAV_POSITION = 32775

    /**
     * Values of field 1 of NavigationStatus as returned by parseNavStatus; navStatusName gives
     * their labels.
     */
    const val NAV_UNAVAILABLE = 0
    const val NAV_ACTIVE = 1
    const val NAV_INACTIVE = 2
    const val NAV_REROUTING = 3

    /**
     * stateName matches the literals 1..3 rather than these names, so changing a value here does
     * not change its label.
     */
    const val STATE_STOPPED = 1
    const val STATE_PLAYING = 2
    const val STATE_PAUSED = 3

    /**
     * Arrow codes produced by turnFromManeuver and turnFromLegacy and consumed by glyph and
     * noRoadName.
     */
    const val T_FRONT = 1
    const val T_RIGHT_FRONT = 2
    const val T_RIGHT = 3
    const val T_RIGHT_BACK = 4
    const val T_BACK = 5
    const val T_LEFT_BACK = 6
    const val T_LEFT = 7
    const val T_LEFT_FRONT = 8
    const val T_RING = 9
    const val T_RING_OUT = 10
    const val T_LEFT_SIDE = 11
    const val T_RIGHT_SIDE = 12
    const val T_LEFT_SIDE_MAIN = 13
    const val T_BRANCH_LEFT_STRAIGHT = 14
    const val T_RIGHT_SIDE_MAIN = 15
    const val T_BRANCH_RIGHT_STRAIGHT = 16
    const val T_BRANCH_CENTER = 17
    const val T_LEFT_SIDE_IC = 18
    const val T_RIGHT_SIDE_IC = 19
    const val T_BRANCH_LEFT = 20
    const val T_BRANCH_RIGHT = 21
    const val T_START = 23
    const val T_DEST = 24
    const val T_IN_FERRY = 29

    /**
     * The position in this array equals the Maneuver.type number. For example, index 7 is
     * "TURN_NORMAL_LEFT" and index 39 is "DESTINATION". Inserting or reordering entries shifts
     * every later label out of step with turnFromManeuver.
     */
    private val MANEUVER_NAMES = arrayOf(
        "UNKNOWN", "DEPART", "NAME_CHANGE", "KEEP_LEFT", "KEEP_RIGHT",
        "TURN_SLIGHT_LEFT", "TURN_SLIGHT_RIGHT", "TURN_NORMAL_LEFT",
        "TURN_NORMAL_RIGHT", "TURN_SHARP_LEFT", "TURN_SHARP_RIGHT",
        "U_TURN_LEFT", "U_TURN_RIGHT", "ON_RAMP_SLIGHT_LEFT",
        "ON_RAMP_SLIGHT_RIGHT", "ON_RAMP_NORMAL_LEFT",
        "ON_RAMP_NORMAL_RIGHT", "ON_RAMP_SHARP_LEFT", "ON_RAMP_SHARP_RIGHT",
        "ON_RAMP_U_TURN_LEFT", "ON_RAMP_U_TURN_RIGHT",
        "OFF_RAMP_SLIGHT_LEFT", "OFF_RAMP_SLIGHT_RIGHT",
        "OFF_RAMP_NORMAL_LEFT", "OFF_RAMP_NORMAL_RIGHT", "FORK_LEFT",
        "FORK_RIGHT", "MERGE_LEFT", "MERGE_RIGHT", "MERGE_SIDE_UNSPECIFIED",
        "ROUNDABOUT_ENTER", "ROUNDABOUT_EXIT",
        "ROUNDABOUT_ENTER_AND_EXIT_CW",
        "ROUNDABOUT_ENTER_AND_EXIT_CW_WITH_ANGLE",
        "ROUNDABOUT_ENTER_AND_EXIT_CCW",
        "ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE", "STRAIGHT",
        "FERRY_BOAT", "FERRY_TRAIN", "DESTINATION", "DESTINATION_STRAIGHT",
        "DESTINATION_LEFT", "DESTINATION_RIGHT",
    )

    /**
     * Types outside 0..42, including negative ones, produce "?" plus the number instead of
     * throwing, e.g. 50 -> "?50".
     */
    fun maneuverName(t: Int): String = MANEUVER_NAMES.getOrElse(t) { "?$t" }

    fun navStatusName(s: Int): String = when (s) {
        NAV_UNAVAILABLE -> "UNAVAILABLE"
        NAV_ACTIVE -> "ACTIVE"
        NAV_INACTIVE -> "INACTIVE"
        NAV_REROUTING -> "REROUTING"
        else -> "?$s"
    }

    /**
     * null means the status message had no state field.
     */
    fun stateName(s: Int?): String = when (s) {
        1 -> "STOPPED"
        2 -> "PLAYING"
        3 -> "PAUSED"
        null -> "-"
        else -> "?$s"
    }

    /** Краткое описание бинарного поля для лога: размер и тип по сигнатуре. */
    fun blobInfo(b: ByteArray?): String {
        if (b == null) return "нет"
        // A PNG is recognised by its leading 0x89 'P' 'N' bytes and a JPEG by FF D8. The size
        // guards keep the index reads in bounds, so an empty array passes both checks and reaches
        // the "пусто" branch.
        val s = when {
            b.size >= 4 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() &&
                b[2] == 'N'.code.toByte() -> "PNG"
            b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "JPEG"
            b.isEmpty() -> "пусто"
            else -> "bin"
        }
        // Example: a 1200-byte JPEG yields "<1200 Б JPEG>".
        return "<${b.size} Б $s>"
    }

    /**
     * @param sink  callback-получатель; null — сообщение не разбирается
     * @return короткое сообщение для строки лога, либо null — канал или
     *   тип сообщения не обрабатываются этим модулем, либо sink не задан.
     */
    fun dispatch(chan: Int, type: Int, payload: ByteArray,
                 sink: AaMetaSink?): String? {
        // With no sink nothing is parsed, and the caller gets null exactly as for an unhandled
        // channel or type.
        if (sink == null) return null
        // Any Throwable, whether from parsing or from a sink callback, becomes a log string here,
        // so a malformed payload never escapes dispatch.
        try {
            when (chan) {
                AapMessages.CH_NAVIGATION -> when (type) {
                    // The newer messages (STATE, POSITION) and the legacy ones (TURN, DISTANCE)
                    // feed the same onNavTurn and onNavDistance callbacks. The result objects from
                    // the legacy parsers carry a legacy flag that tells them apart.
                    NAV_STATE -> {
                        val t = parseNavState(payload)
                        if (t != null) {
                            sink.onNavTurn(t)
                            return "state $t"
                        }
                        return "NavigationState без шагов"
                    }
                    NAV_POSITION -> {
                        val d = parseNavPosition(payload)
                        if (d != null) {
                            sink.onNavDistance(d)
                            return "position $d"
                        }
                        return "NavigationCurrentPosition без step_distance"
                    }
                    NAV_STATUS -> {
                        val s = parseNavStatus(payload)
                        if (s != null) {
                            sink.onNavStatus(s)
                            return "status=${navStatusName(s)}"
                        }
                        return "NavigationStatus не разобран"
                    }
                    // START and STOP ignore the payload and only toggle the cluster flag.
                    NAV_START -> {
                        sink.onNavCluster(true)
                        return "cluster START"
                    }
                    NAV_STOP -> {
                        sink.onNavCluster(false)
                        return "cluster STOP"
                    }
                    NAV_TURN -> {
                        val t = parseLegacyTurn(payload)
                        if (t != null) {
                            sink.onNavTurn(t)
                            return "legacy $t"
                        }
                        return "NextTurnEvent не разобран"
                    }
                    NAV_DISTANCE -> {
                        val d = parseLegacyDistance(payload)
                        if (d != null) {
                            sink.onNavDistance(d)
                            return "legacy $d"
                        }
                        return "NextTurnDistanceEvent не разобран"
                    }
                    else -> return null
                }
                AapMessages.CH_MEDIA_PLAYBACK -> when (type) {
                    MEDIA_STATUS -> {
                        val s = parseMediaStatus(payload)
                        if (s != null) {
                            sink.onMediaStatus(s)
                            return "$s"
                        }
                        return "MediaPlaybackStatus не разобран"
                    }
                    MEDIA_METADATA -> {
                        val m = parseMediaMetadata(payload)
                        if (m != null) {
                            sink.onMediaMetadata(m)
                            return "$m"
                        }
                        return "MediaPlaybackMetadata не разобран"
                    }
                    else -> return null
                }
                else -> return null
            }
        } catch (e: Throwable) {
            return "сбой разбора: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /**
     * The step comes from top-level field 1 and the maneuver from step field 1. The parser returns
     * null only when the payload does not parse or the step is missing; every other absent field
     * falls back to a default.
     */
    fun parseNavState(p: ByteArray): AaNavTurn? {
        val top = fields(p) ?: return null
        val step = sub(top, 1) ?: return null
        val m = sub(step, 1)
        // A missing maneuver and a maneuver without a type both give 0, which maps to T_FRONT and
        // "UNKNOWN".
        val mt = m?.let { int(it, 1) ?: 0 } ?: 0
        // This reads field 1 of step field 2. A blank string counts as absent.
        val cur = sub(step, 2)?.let { str(it, 1) }?.takeIf { it.isNotBlank() }
        // The road shown prefers cur and falls back to field 1 of step field 4. Example: cur ""
        // and field 4 "Main St" gives road "Main St" and currentRoad "". If both are blank the
        // road is "".
        val nxt = cur
            ?: sub(step, 4)?.let { str(it, 1) }?.takeIf { it.isNotBlank() }
            ?: ""
        return AaNavTurn(
            turnFromManeuver(mt), nxt, maneuverName(mt),
            m?.let { int(it, 2) }, null, keyRoad = cur ?: ""
        )
    }

    /**
     * Requires the full path top.1 -> step.1 -> distance.1. If any link is missing the result is
     * null, and dispatch then logs the "без step_distance" line.
     */
    fun parseNavPosition(p: ByteArray): AaNavDistance? {
        val top = fields(p) ?: return null
        val step = sub(top, 1) ?: return null
        val dist = sub(step, 1) ?: return null
        val stepMeters = int(dist, 1) ?: return null
        // Takes the first varint (wire type 0) occurrence of step field 2, skipping any
        // length-delimited field with the same number. The value is narrowed to Int.
        val stepSeconds = PbReader.all(step, 2).firstOrNull { it.wire == 0 }?.num?.toInt()
        // The destination distance is read from top.2.1.1 and the current road from top.3.1; both
        // are optional and stay null if absent.
        val destinationMeters = sub(top, 2)?.let { sub(it, 1) }?.let { int(it, 1) }
        val currentRoad = sub(top, 3)?.let { str(it, 1) }
        return AaNavDistance(stepMeters, stepSeconds, destinationMeters, currentRoad)
    }

    /**
     * Returns null when the payload does not parse or lacks field 1.
     */
    fun parseNavStatus(p: ByteArray): Int? = fields(p)?.let { int(it, 1) }

    /**
     * Legacy layout: field 1 is the road, 2 the side, 3 the event, 4 an image blob and 5 an int. A
     * missing event becomes 0, which gives T_FRONT and an "UNKNOWN/…" label such as "UNKNOWN/-".
     * The trailing true marks the result as legacy.
     */
    fun parseLegacyTurn(p: ByteArray): AaNavTurn? {
        val f = fields(p) ?: return null
        val et = int(f, 3) ?: 0
        val side = int(f, 2)
        val road = str(f, 1) ?: ""
        return AaNavTurn(
            turnFromLegacy(et, side), road,
            "${legacyName(et)}/${sideName(side)}",
            int(f, 5), blob(f, 4), true
        )
    }

    /**
     * The distance in field 1 is required. The `?: return null` inside the argument list exits the
     * whole function rather than passing null to the constructor.
     */
    fun parseLegacyDistance(p: ByteArray): AaNavDistance? {
        val f = fields(p) ?: return null
        return AaNavDistance(
            int(f, 1) ?: return null, int(f, 2),
            legacy = true
        )
    }

    /**
     * Fields 4 to 6 go through bool, so any nonzero varint is true, 0 is false and a missing field
     * is null.
     */
    fun parseMediaStatus(p: ByteArray): AaMediaStatus? {
        val f = fields(p) ?: return null
        return AaMediaStatus(
            int(f, 1), str(f, 2), int(f, 3), bool(f, 4),
            bool(f, 5), bool(f, 6)
        )
    }

    /**
     * Field 4 is kept as raw bytes; blobInfo can describe it for the log.
     */
    fun parseMediaMetadata(p: ByteArray): AaMediaMetadata? {
        val f = fields(p) ?: return null
        return AaMediaMetadata(
            str(f, 1), str(f, 2), str(f, 3), blob(f, 4), str(f, 5),
            int(f, 6), int(f, 7)
        )
    }

    /**
     * A null result from PbReader.parse makes every caller return null.
     */
    private fun fields(p: ByteArray) = PbReader.parse(p)
    private fun int(f: List<PbField>, n: Int) = PbReader.int(f, n)
    private fun bool(f: List<PbField>, n: Int): Boolean? =
        int(f, n)?.let { it != 0 }

    private fun str(f: List<PbField>, n: Int) = PbReader.str(f, n)

    /** Первое length-delimited поле с номером [n]. */
    private fun blob(f: List<PbField>, n: Int): ByteArray? =
        f.firstOrNull { it.number == n && it.wire == 2 }?.data

    /**
     * Parses the bytes of field n as a nested message. The result is null if the field is absent
     * or its bytes fail to parse.
     */
    private fun sub(f: List<PbField>, n: Int) = blob(f, n)?.let { fields(it) }

    /** Проекция Maneuver.type из NavigationState в код стрелки T_*. */
    fun turnFromManeuver(type: Int): Int = when (type) {
        // Cases follow the MANEUVER_NAMES indices. For example, 7 TURN_NORMAL_LEFT gives T_LEFT
        // and on-ramps 13 to 18 give the interchange codes. Type 0 and any unlisted type give
        // T_FRONT.
        1 -> T_START
        2, 29, 36 -> T_FRONT
        3 -> T_BRANCH_LEFT_STRAIGHT
        4 -> T_BRANCH_RIGHT_STRAIGHT
        7 -> T_LEFT
        5 -> T_LEFT_FRONT
        8 -> T_RIGHT
        6 -> T_RIGHT_FRONT
        10 -> T_RIGHT_BACK
        9 -> T_LEFT_BACK
        // Covers both the plain U-turns (11, 12) and the on-ramp U-turns (19, 20).
        11, 12, 19, 20 -> T_BACK
        13, 15, 17 -> T_LEFT_SIDE_IC
        14, 16, 18 -> T_RIGHT_SIDE_IC
        21, 23 -> T_LEFT_SIDE
        22, 24 -> T_RIGHT_SIDE
        25 -> T_BRANCH_LEFT
        26 -> T_BRANCH_RIGHT
        27 -> T_LEFT_SIDE_MAIN
        28 -> T_RIGHT_SIDE_MAIN
        // Every enter and enter-and-exit roundabout type shares T_RING; only the plain exit, 31,
        // gets T_RING_OUT.
        30, 32, 33, 34, 35 -> T_RING
        31 -> T_RING_OUT
        37, 38 -> T_IN_FERRY
        39, 40, 41, 42 -> T_DEST
        else -> T_FRONT
    }

    /** Устаревший NextTurnEvent.Event и сторона (1 — левая, 2 — правая)
     *  -> код стрелки T_*. */
    fun turnFromLegacy(event: Int, side: Int?): Int {
        // Side 1 selects a, side 2 selects b, and anything else, including 3 and null, selects c.
        // Examples: event 4 with side 2 gives T_RIGHT; event 4 with null gives T_FRONT; event 9
        // with side 3 gives T_BRANCH_CENTER.
        val l = side == 1
        val r = side == 2
        fun s(a: Int, b: Int, c: Int = T_FRONT) =
            if (l) a else if (r) b else c
        return when (event) {
            3 -> s(T_LEFT_FRONT, T_RIGHT_FRONT)
            4 -> s(T_LEFT, T_RIGHT)
            5 -> s(T_LEFT_BACK, T_RIGHT_BACK)
            6 -> T_BACK
            7 -> s(T_LEFT_SIDE_IC, T_RIGHT_SIDE_IC)
            8 -> s(T_LEFT_SIDE, T_RIGHT_SIDE)
            9 -> s(T_BRANCH_LEFT, T_BRANCH_RIGHT,
                T_BRANCH_CENTER)
            10 -> s(T_LEFT_SIDE_MAIN, T_RIGHT_SIDE_MAIN)
            11, 13 -> T_RING
            12 -> T_RING_OUT
            14 -> T_FRONT
            16, 17 -> T_IN_FERRY
            19 -> T_DEST
            1 -> T_START
            else -> T_FRONT
        }
    }

    enum class GlyphKind { ARROW, U_TURN, RING, RING_OUT, DEST, START }

    /**
     * angle is in degrees: 0 is straight ahead, positive values point right and negative values
     * point left, as glyph assigns them.
     */
    class Glyph(val kind: GlyphKind, val angle: Int)

    /** Вид и угол поворота стрелки для кода T_*. */
    fun glyph(nextTurn: Int): Glyph = when (nextTurn) {
        /**
         * Every kind carries an angle, not only ARROW. The U-turn uses -180 and both ring kinds
         * use 45.
         */
        T_FRONT -> Glyph(GlyphKind.ARROW, 0)
        T_RIGHT_FRONT -> Glyph(GlyphKind.ARROW, 45)
        T_RIGHT -> Glyph(GlyphKind.ARROW, 90)
        T_RIGHT_BACK -> Glyph(GlyphKind.ARROW, 135)
        T_BACK -> Glyph(GlyphKind.U_TURN, -180)
        T_LEFT_BACK -> Glyph(GlyphKind.ARROW, -135)
        T_LEFT -> Glyph(GlyphKind.ARROW, -90)
        T_LEFT_FRONT -> Glyph(GlyphKind.ARROW, -45)
        T_RING -> Glyph(GlyphKind.RING, 45)
        T_RING_OUT -> Glyph(GlyphKind.RING_OUT, 45)
        T_DEST -> Glyph(GlyphKind.DEST, 0)
        T_START -> Glyph(GlyphKind.START, 0)
        /**
         * Interchange and branch codes tilt by ±40 degrees, while side and main-road codes tilt by
         * ±25.
         */
        T_LEFT_SIDE_IC, T_BRANCH_LEFT -> Glyph(GlyphKind.ARROW, -40)
        T_RIGHT_SIDE_IC, T_BRANCH_RIGHT -> Glyph(GlyphKind.ARROW, 40)
        T_LEFT_SIDE, T_LEFT_SIDE_MAIN -> Glyph(GlyphKind.ARROW, -25)
        T_RIGHT_SIDE, T_RIGHT_SIDE_MAIN -> Glyph(GlyphKind.ARROW, 25)
        T_BRANCH_LEFT_STRAIGHT -> Glyph(GlyphKind.ARROW, -25)
        T_BRANCH_RIGHT_STRAIGHT -> Glyph(GlyphKind.ARROW, 25)
        T_BRANCH_CENTER -> Glyph(GlyphKind.ARROW, 0)
        else -> Glyph(GlyphKind.ARROW, 0)
    }

    /**
     * Used only to build the label in parseLegacyTurn. Events 15 and 18 have no name here and
     * print as "?15" and "?18".
     */
    private fun legacyName(e: Int) = when (e) {
        0 -> "UNKNOWN"; 1 -> "DEPART"; 2 -> "NAME_CHANGE"
        3 -> "SLIGHT_TURN"; 4 -> "TURN"; 5 -> "SHARP_TURN"; 6 -> "U_TURN"
        7 -> "ON_RAMP"; 8 -> "OFF_RAMP"; 9 -> "FORK"; 10 -> "MERGE"
        11 -> "ROUNDABOUT_ENTER"; 12 -> "ROUNDABOUT_EXIT"
        13 -> "ROUNDABOUT_ENTER_AND_EXIT"; 14 -> "STRAIGHT"
        16 -> "FERRY_BOAT"; 17 -> "FERRY_TRAIN"; 19 -> "DESTINATION"
        else -> "?$e"
    }

    /**
     * Side 3 has a name here, but turnFromLegacy treats it the same as having no side.
     */
    private fun sideName(s: Int?) = when (s) {
        1 -> "LEFT"; 2 -> "RIGHT"; 3 -> "UNSPECIFIED"; null -> "-"
        else -> "?$s"
    }

    /** Подпись вместо названия дороги, когда его нет. */
    fun noRoadName(nextTurn: Int): String = when (nextTurn) {
        // Codes are grouped by direction: every left-leaning branch or side code gives "Левее".
        // T_IN_FERRY and unknown codes fall through to "Вперёд", the same label as T_START.
        T_FRONT, T_BRANCH_CENTER -> "Прямо"
        T_RIGHT, T_RIGHT_FRONT,
        T_RIGHT_BACK -> "Направо"
        T_LEFT, T_LEFT_FRONT,
        T_LEFT_BACK -> "Налево"
        T_BACK -> "Разворот"
        T_START -> "Вперёд"
        T_DEST -> "Финиш"
        T_RING, T_RING_OUT -> "Круг"
        T_LEFT_SIDE, T_LEFT_SIDE_IC,
        T_LEFT_SIDE_MAIN, T_BRANCH_LEFT,
        T_BRANCH_LEFT_STRAIGHT -> "Левее"
        T_RIGHT_SIDE, T_RIGHT_SIDE_IC,
        T_RIGHT_SIDE_MAIN, T_BRANCH_RIGHT,
        T_BRANCH_RIGHT_STRAIGHT -> "Правее"
        else -> "Вперёд"
    }
}
