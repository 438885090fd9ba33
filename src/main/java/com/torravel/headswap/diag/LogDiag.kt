/*
 * Turns raw text logs into a flat map of named facts and per-marker hit records, then scores rules
 * loaded from JSON against those facts to produce ranked causes. parseRules builds Rules from
 * JSON: marker regexes, the rule list and the latest version string. facts runs every log through
 * one Digest, which walks lines in order, turns time-of-day stamps into absolute milliseconds with
 * a per-file Clock, and builds sessions, AA counters, episode counts and marker hits. diagnose
 * checks each rule's all/any/none conditions, adds boosts, hides rules already fixed in the
 * installed version or suppressed by another matching rule, and sorts by score. Digest state such
 * as the open session and AA carries across files, so the order of logs decides which session
 * later lines attach to.
 */
package com.torravel.headswap.diag

import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Диагностика лога Headswap. [LogDiag.parseRules] читает rules.json; [LogDiag.facts]
 * свёртывает сырой лог в плоский набор фактов; [LogDiag.diagnose] прогоняет по ним
 * правила.
 */
object LogDiag {

    /** Сколько причин показывать. */
    const val SHOW = 3
    /** Минимальный вес причины для показа. */
    const val MIN_SCORE = 30

    /**
     * Milliseconds per day, used both for the epoch-day conversion and for the midnight rollover.
     */
    private const val DAY = 86_400_000L

    /**
     * Only lines matching the whole pattern count as timed lines; group 5 is the body that all
     * later parsing sees.
     */
    private val TS_RE = Regex("^(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d{3}) (.*)$")
    /**
     * A yyyyMMdd-HHmmss stamp in the file name gives Clock an absolute date.
     */
    private val STAMP_RE = Regex("(\\d{4})(\\d\\d)(\\d\\d)-(\\d\\d)(\\d\\d)(\\d\\d)")
    /**
     * Group 1 is the duration in seconds and group 2 the reason; it is used with matchEntire, so
     * only trailing whitespace may follow the closing parenthesis.
     */
    private val RESUME_RE = Regex("^== РЕЗЮМЕ СЕССИИ \\((\\d+) с, причина: (.*)\\)\\s*$")
    /**
     * Only group 1, the running frame total, is read.
     */
    private val SENT_RE = Regex("^видео: отправлено кадров=(\\d+).*\\(\\+(\\d+) за (\\d+)с\\)")
    private val HU_INFO_RE = Regex("manufacturer=\"([^\"]*)\".*?model=\"([^\"]*)\"")
    /**
     * Only group 4, the video data count, is stored into Session.aaData.
     */
    private val AA_SUMMARY_RE = Regex("AA итог: кадров rx=(\\d+) tx=(\\d+); видео config=(\\d+) data=(\\d+)")
    // сообщение AA: направление, канал, номер канала, тип
    private val AA_MSG_RE = Regex("^AA (RX|TX) ([A-Z_]+)\\((\\d+)\\) ([A-Z_0-9]+)")
    /**
     * The first match anywhere in any line fixes channel for the whole Digest.
     */
    private val CHANNEL_RE = Regex("STATISTIC_INFO channel=(\\d+)")
    /**
     * Checked against timed bodies for the pause-then-error timing, while EIO_REASON_RE below is
     * applied to session reasons.
     */
    private val EIO_RE = Regex("EIO \\(I/O error\\)|ENODEV")
    private val PAUSE_RE = Regex("VIDEO_ENCODER_PAUSE")
    private val FRAMES_RE = Regex("кадров=(\\d+)")
    private val EIO_REASON_RE = Regex("EIO|ENODEV")
    /**
     * Major.minor with an optional patch; vtuple accepts it only at the start of the string.
     */
    private val VER_RE = Regex("(\\d+)\\.(\\d+)(?:\\.(\\d+))?")

    /**
     * Hit record for one marker: first and last matching line (trimmed, up to 200 chars), the
     * count of distinct hits, and the times of counted timed hits.
     */
    class Marker {
        var first: String? = null
        var last: String? = null
        // время последнего срабатывания: повтор в пределах 2 с не считается
        internal var lastT: Long? = null
        // Hits closer than 2 s to the previous hit extend the same run, because lastT moves on
        // every hit: hits at 0, 1.5 and 3.0 s give n = 1.
        var n = 0
        // Counted hits on untimed lines raise n but add nothing here, so ts.size can be below n.
        val ts = ArrayList<Long>()
    }

    // --- rules.json -------------------------------------------------------

    /**
     * Условие. fact — имя факта; op: < > <= >= == != (числа), <v >=v (версии),
     * == != для строк, ~ регэксп; value:null — «факта нет вовсе».
     */
    class Cond(val fact: String, val op: String, val value: Any?)

    /**
     * all must all hold, any needs at least one hit when it is not empty, none must all fail, and
     * each boost pair adds its points when its condition holds.
     */
    class Rule(
        val id: String, val title: String, val titleEn: String?, val category: String,
        val score: Int, val all: List<Cond>, val any: List<Cond>, val none: List<Cond>,
        val boost: List<Pair<Cond, Int>>, val evidence: List<String>,
        val what: String?, val whatEn: String?,
        val steps: List<RuleStep>, val advice: String, val adviceEn: String?,
        val ask: String?, val askEn: String?, val fixedIn: String?, val suppresses: List<String>,
    )

    class RuleStep(val text: String, val textEn: String?, val action: String?)

    /**
     * Marker names are the keys used by facts as "m.<name>" and by rule evidence lists.
     */
    class Rules(val latest: String, val markers: Map<String, Regex>, val rules: List<Rule>)

    class Step(val text: String, val action: String?)

    /**
     * Output of diagnose, with the language already chosen.
     */
    class Cause(
        val id: String, val title: String, val category: String, val score: Int,
        val advice: String, val ask: String?, val evidence: List<String>,
        val what: String? = null, val steps: List<Step> = emptyList(),
    ) {
        /**
         * Notes are dropped by top whatever their score.
         */
        val isNote: Boolean get() = category == "note"
    }

    class Env(val version: String?, val device: String? = null, val android: String? = null, val sdk: Int? = null)

    /**
     * A missing key and an explicit JSON null are both treated as absent.
     */
    private fun optStr(o: JSONObject, k: String): String? =
        if (o.has(k) && !o.isNull(k)) o.getString(k) else null
    private fun strs(a: JSONArray?): List<String> =
        if (a == null) emptyList() else List(a.length()) { a.getString(it) }
    private fun conds(a: JSONArray?): List<Cond> =
        if (a == null) emptyList() else List(a.length()) { cond(a.getJSONArray(it)) }
    /**
     * Each condition is a three-element array [fact, op, value]; JSON null becomes Kotlin null so
     * check can test that a fact is absent.
     */
    private fun cond(c: JSONArray): Cond {
        val v = c.get(2)
        return Cond(c.getString(0), c.getString(1), v.takeIf { !it.equals(JSONObject.NULL) })
    }

    /**
     * markers, rules and latest are required, and org.json throws if they are missing; list fields
     * default to empty; an invalid marker pattern throws here.
     */
    fun parseRules(json: String): Rules {
        val j = JSONObject(json)
        val mk = j.getJSONObject("markers")
        val markers = mk.keys().asSequence().associateWith { Regex(mk.getString(it)) }
        val ra = j.getJSONArray("rules")
        val rules = List(ra.length()) { i ->
            val o = ra.getJSONObject(i)
            Rule(
                id = o.getString("id"), title = o.getString("title"), titleEn = optStr(o, "title_en"),
                category = o.getString("category"), score = o.getInt("score"),
                all = conds(o.optJSONArray("all")), any = conds(o.optJSONArray("any")), none = conds(o.optJSONArray("none")),
                boost = o.optJSONArray("boost")?.let { b ->
                    List(b.length()) { k -> val p = b.getJSONArray(k); cond(p.getJSONArray(0)) to p.getInt(1) }
                } ?: emptyList(),
                evidence = strs(o.optJSONArray("evidence")),
                what = optStr(o, "what"), whatEn = optStr(o, "what_en"),
                steps = o.optJSONArray("steps")?.let { s ->
                    List(s.length()) { k -> s.getJSONObject(k).let { st ->
                        RuleStep(st.getString("text"), optStr(st, "text_en"), optStr(st, "action")) } }
                } ?: emptyList(),
                advice = o.getString("advice"), adviceEn = optStr(o, "advice_en"),
                ask = optStr(o, "ask"), askEn = optStr(o, "ask_en"),
                fixedIn = optStr(o, "fixed_in"), suppresses = strs(o.optJSONArray("suppresses")),
            )
        }
        return Rules(j.getString("latest"), markers, rules)
    }

    // --- извлечение фактов ------------------------------------------------

    fun facts(logs: List<Pair<String, String>>, env: Env, rules: Rules): Pair<Map<String, Any?>, Map<String, Marker>> {
        // A fresh Digest per call, so counts start at zero; logs are fed in list order.
        val d = Digest(rules.markers)
        for ((name, text) in logs) d.feed(name, text)
        val ss = d.sessions
        // Sessions with no frames line count as 0 in the max, the total and the two-frame count.
        val frames = ss.map { it.frames ?: 0 }
        // Per session, the highest data= among its AA summaries; sessions without one are skipped,
        // so aa_video_max is null when there are none.
        val aaVideo = ss.filter { it.aaData.isNotEmpty() }.map { it.aaData.max() }
        // Sessions whose reason mentions EIO or ENODEV; a null reason is treated as empty.
        val eio = ss.filter { EIO_REASON_RE.containsMatchIn(it.reason ?: "") }
        val f = LinkedHashMap<String, Any?>()
        f["lines"] = d.lines
        f["version"] = env.version
        f["device"] = env.device
        f["android"] = env.android
        f["sdk"] = env.sdk
        // Head-unit labels ordered by how often they were seen, most frequent first; an empty
        // string when none were seen.
        f["hu"] = d.hu.entries.sortedByDescending { it.value }.joinToString(" | ") { it.key }
        f["channel"] = d.channel ?: ""
        // Distinct requested resolutions, sorted, deduplicated and joined.
        f["requested"] = ss.mapNotNull { it.requested }.toSortedSet().joinToString(" | ")
        f["n_sessions"] = ss.size
        f["frames_max"] = frames.maxOrNull() ?: 0
        f["frames_total"] = frames.sum()
        f["two_frame_sessions"] = frames.count { it == 2 }
        f["aa_video_max"] = aaVideo.maxOrNull()
        f["eio_sessions"] = eio.size
        // Sessions with an unknown duration never count as short.
        f["eio_short"] = eio.count { (it.dur ?: Int.MAX_VALUE) <= 15 }
        f["no_gms"] = d.noGms
        f["pause_eio"] = d.pauseEio
        val abort = d.found["abort"]
        val iface = d.found["iface_down"]
        // обрывы, рядом с которыми (±3 с) пропал интерфейс
        val near = if (abort != null && iface != null) near(abort.ts, iface.ts, 3000L) else 0
        // Worked example: abort hits at 10 s and 60 s with an interface loss at 12 s give
        // abort_iface = 1 and abort_no_iface = 1.
        f["abort_iface"] = near
        f["abort_no_iface"] = (abort?.n ?: 0) - near
        // Every marker from the rules gets an m.<name> fact, 0 if never hit; episodes appear only
        // once seen.
        for ((k, v) in d.episodes) f["ep_$k"] = v
        for ((k, m) in d.found) f["m.$k"] = m.n
        return f to d.found
    }

    /**
     * Counts the elements of a that have at least one element of b within ms, inclusive.
     */
    private fun near(a: List<Long>, b: List<Long>, ms: Long): Int =
        a.count { x -> b.any { abs(x - it) <= ms } }

    /**
     * start is null for sessions opened by a resume or an orphan frames line with no visible
     * start.
     */
    private class Session(val start: Long?) {
        var dur: Int? = null
        var frames: Int? = null
        var reason: String? = null
        var requested: String? = null
        // data= из итогов AA, пришедшихся на эту сессию
        val aaData = ArrayList<Int>()
    }

    // итог AA пишется в сессию по времени начала этой AA
    private class AaSess(val start: Long) {
        /**
         * cfg counts VIDEO codec config messages in either direction and vdata counts received
         * VIDEO data; the noGms check is the only place they are read.
         */
        var cfg = 0
        var vdata = 0
        // последний MEDIA_START (кроме MEDIA_PLAYBACK)
        var lastMediaStart: Long? = null
    }

    // --- проход по логу ---------------------------------------------------

    private class Clock(name: String) {
        /**
         * Absolute ms from the file-name stamp, via LocalDate epoch days with no time zone; an
         * impossible date becomes null.
         */
        private val stamp: Long? = STAMP_RE.find(name.substringAfterLast('/'))?.let {
            val (y, mo, d, h, mi, s) = it.destructured
            runCatching { (LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).toEpochDay() * DAY
                + (h.toLong() * 3600 + mi.toLong() * 60 + s.toLong()) * 1000) }.getOrNull()
        }
        /**
         * Midnight of the stamp's day, or 0 without a stamp, so times are then offsets from an
         * arbitrary day zero.
         */
        private var base = stamp?.let { it - it % DAY } ?: 0L
        private var prev: Long? = null

        // в строках только время суток: откат больше чем на 6 ч (или раньше штампа
        // в имени файла) считается переходом через полночь
        fun at(h: Int, m: Int, s: Int, ms: Int): Long {
            // Example: with a stamp at 23:59:00, a first line at 00:00:05 is more than 60 s before
            // the stamp and moves to the next day; later, a line at 00:01 after one at 23:58 falls
            // back by over 6 h and also rolls over.
            var t = base + (h * 3600L + m * 60 + s) * 1000 + ms
            val p = prev
            when {
                p == null -> if (stamp != null && t < stamp - 60_000) { base += DAY; t += DAY }
                t < p - 6 * 3_600_000L -> { base += DAY; t += DAY }
            }
            prev = t
            return t
        }
    }

    /**
     * Only Number values compare numerically; numeric strings do not.
     */
    private fun num(x: Any?): Double? = (x as? Number)?.toDouble()

    private class Digest(val markers: Map<String, Regex>) {
        val found: Map<String, Marker> = markers.keys.associateWith { Marker() }
        val hu = LinkedHashMap<String, Int>()
        val sessions = ArrayList<Session>()
        // cur is the open session, which a resume closes; resumeTarget is the session that the
        // indented resume fields after it fill in.
        private var cur: Session? = null
        private var resumeTarget: Session? = null
        var channel: String? = null
        val episodes = HashMap<String, Int>()
        var lines = 0
        var noGms = 0
        private var lastAttach: Long? = null
        private var aa: AaSess? = null
        var pauseEio = 0
        // Set only when a file begins with the truncation line; it lets one frames line open a
        // session and is cleared by any start, resume or frames line.
        private var orphanOk = false

        fun ep(k: String) { episodes[k] = (episodes[k] ?: 0) + 1 }

        private fun newSession(start: Long?): Session =
            Session(start).also { m -> sessions.add(m) }

        // The latest session whose start is unknown or not after t, else the first one; null only
        // when there are no sessions.
        fun sessionFor(t: Long): Session? =
            sessions.lastOrNull { it.start == null || it.start <= t } ?: sessions.firstOrNull()

        fun feed(name: String, text: String) {
            // A new Clock per file, so day rollover does not carry across files, while cur, aa and
            // lastAttach do.
            val clock = Clock(name)
            // после резюме сессии идут её поля с отступом в два пробела
            var inResume = false
            orphanOk = false
            var lastPause: Long? = null
            text.lineSequence().forEachIndexed { i, raw ->
                // лог обрезан спереди: кадры без видимого старта сессии заводят новую
                if (i == 0 && raw.startsWith("[... начало обрезано")) { orphanOk = true; return@forEachIndexed }
                val m = TS_RE.matchEntire(raw)
                // t is null for lines without a time prefix; markers are still scanned on them.
                val t = m?.let { val (h, mi, s, ms) = it.destructured; clock.at(h.toInt(), mi.toInt(), s.toInt(), ms.toInt()) }
                scanMarkers(raw, t)
                if (channel == null) CHANNEL_RE.find(raw)?.let { channel = it.groupValues[1] }
                if (m != null && t != null) {
                    inResume = false
                    lines++
                    val body = m.groupValues[5]
                    if (PAUSE_RE.containsMatchIn(body)) lastPause = t
                    else {
                        val p = lastPause
                        if (p != null && EIO_RE.containsMatchIn(body)) {
                            // Example: a pause at 10:00:00.000 and an EIO at 10:00:04.500 give dt
                            // = 4.5, which counts; the first error after a pause clears it whether
                            // or not it counts.
                            val dt = (t - p) / 1000.0
                            if (dt in 3.0..10.0) pauseEio++
                            lastPause = null
                        }
                    }
                    // RAW lines are skipped, and an exception while parsing a line is treated as
                    // "not a resume".
                    if (!body.startsWith("RAW ")) inResume = runCatching { line(t, body) }.getOrDefault(false)
                } else if (inResume && raw.startsWith("  ") && !raw.startsWith("   ")) {
                    // Only exactly two-space indents are resume fields; deeper indents are
                    // ignored.
                    resumeField(raw)
                }
            }
        }

        private fun scanMarkers(raw: String, t: Long?) {
            for ((k, re) in markers) if (re.containsMatchIn(raw)) {
                val m = found.getValue(k)
                val lastT = m.lastT
                // A hit counts when either time is unknown or it is over 2 s from the previous
                // hit.
                if (t == null || lastT == null || abs(t - lastT) > 2000) {
                    m.n++; if (t != null) m.ts += t
                }
                // Updated even for repeats, so a steady stream stays one hit; an untimed hit
                // clears it, letting the next timed hit count.
                m.lastT = t
                val line = raw.trim().take(200)
                if (m.first == null) m.first = line
                m.last = line
            }
        }

        // Splits at the first colon; any key outside the three below is ignored.
        private fun resumeField(line: String) {
            val target = resumeTarget ?: return
            if (!line.contains(':')) return
            val key = line.trim().substringBefore(':').trim()
            val value = line.trim().substringAfter(':').trim()
            when (key) {
                "HU_INFO" -> HU_INFO_RE.find(value)?.let {
                    // When manufacturer and model are both empty, a fixed label is used so the
                    // head unit is still counted.
                    val k = "${it.groupValues[1]} ${it.groupValues[2]}".trim().ifEmpty { "пустой HU_INFO" }
                    hu[k] = (hu[k] ?: 0) + 1
                }
                "видео" -> FRAMES_RE.find(value)?.let { target.frames = it.groupValues[1].toInt() }
                "запрошенное разрешение" -> target.requested = value.substringBefore("; ответ:").trim()
            }
        }

        private fun aaLine(t: Long, body: String) {
            // && binds tighter than ||, so "AA TCP подключено" always opens a new AaSess, but "AA
            // сессия установлена" opens one only when none is open.
            if (body.startsWith("AA TCP подключено") || body.startsWith("AA сессия установлена") && aa == null) {
                aa = AaSess(t); return
            }
            if (body.startsWith("AA итог:")) {
                AA_SUMMARY_RE.find(body)?.let {
                    // The summary goes to the session that was active when this AA began, or to
                    // the current time if no AA is open.
                    sessionFor(aa?.start ?: t)?.aaData?.add(it.groupValues[4].toInt())
                }
                aa = null; return
            }
            if (body.startsWith("AA телефон закрыл соединение")) {
                ep("EOF")
                val a = aa
                // noGms counts a close with no ByeBye, with no video config or data in this AA,
                // and with a media start at most 5 s earlier; the AaSess stays open.
                if (!body.contains("ByeBye") && a != null && a.cfg == 0 && a.vdata == 0 &&
                    a.lastMediaStart?.let { t - it <= 5000 } == true) noGms++
                return
            }
            if (body.startsWith("AA завершаю: peer closed") && !body.contains("EOF"))
                { ep("peer closed"); return }
            val msg = AA_MSG_RE.find(body) ?: return
            // The channel number is parsed but not used.
            val (dir, ch, _, type) = msg.destructured
            val a = aa
            when {
                // Any NAVIGATION message is ignored before the other branches, whatever its type;
                // after that the first matching branch wins.
                ch == "NAVIGATION" -> return
                dir == "RX" && type == "MEDIA_START" && ch != "MEDIA_PLAYBACK" -> a?.lastMediaStart = t
                type == "MEDIA_CODEC_CONFIG" && ch == "VIDEO" -> a?.let { it.cfg++ }
                type == "MEDIA_DATA" && ch == "VIDEO" && dir == "RX" -> a?.let { it.vdata++ }
                type == "BYEBYE_REQUEST" -> ep("BYEBYE_REQUEST")
            }
        }

        /** true — строка была резюме сессии, за ней идут её поля. */
        private fun line(t: Long, body: String): Boolean {
            if (body.startsWith("AA ")) { aaLine(t, body); return false }
            if (body.startsWith("== ")) {
                RESUME_RE.matchEntire(body)?.let {
                    // A resume with no open session creates one with an unknown start.
                    val m = cur ?: newSession(null)
                    m.dur = it.groupValues[1].toInt()
                    m.reason = it.groupValues[2]
                    resumeTarget = m
                    // After this, a frames line opens a session only when orphanOk is set;
                    // otherwise it is dropped.
                    cur = null
                    orphanOk = false
                    return true
                }
                if (body.startsWith("== USB_ACCESSORY_ATTACHED")) lastAttach = t
                else if (body.startsWith("== ГУ ПРОСИТ РАЗРЕШЕНИЕ:")) cur?.requested = body.substringAfter(':').trim()
                return false
            }
            if (body == "сессия: старт") {
                orphanOk = false
                // A session still open at the next start and never given a resume gets a
                // placeholder reason.
                if (cur?.reason == null) cur?.reason = "без резюме"
                // старт в пределах 10 с после подключения аксессуара отсчитывается от подключения
                val a = lastAttach
                // Example: attach at 12:00:00 and start at 12:00:07 make the session start at
                // 12:00:00; a start at 12:00:15, or one before the attach, keeps its own time.
                newSession(if (a != null && t - a in 0..10_000) a else t).also { cur = it }
                return false
            }
            SENT_RE.find(body)?.let {
                val m = cur ?: if (orphanOk) newSession(null).also { cur = it } else null
                orphanOk = false
                m?.frames = it.groupValues[1].toInt()
                return false
            }
            if (body.startsWith("ERROR ")) {
                val code = body.substring(6)
                // ENODEV is checked first, then EIO, then EPIPE, so each line adds at most one
                // episode.
                listOf("ENODEV", "EIO", "EPIPE").firstOrNull { code.contains(it) }?.let { ep(it) }
                return false
            }
            if (body.startsWith("USB_ACCESSORY_DETACHED")) { ep("USB_ACCESSORY_DETACHED"); return false }
            return false
        }
    }

    // --- правила ----------------------------------------------------------

    fun vtuple(v: String?): List<Int>? {
        // Always three ints, with a missing patch as 0: "1.2" gives [1, 2, 0], while "v1.2" gives
        // null because the match does not begin at index 0.
        val m = VER_RE.find(v ?: return null) ?: return null
        if (m.range.first != 0) return null
        return m.groupValues.drop(1).map { it.toIntOrNull() ?: 0 }
    }

    private fun cmpVer(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until 3) if (a[i] != b[i]) return a[i].compareTo(b[i])
        return 0
    }

    /**
     * Version ops need both sides to parse; "~" needs a fact that is present, not empty and not 0,
     * and matches its string form; the other ops fall through to the steps below.
     */
    fun check(c: Cond, f: Map<String, Any?>): Boolean {
        var have = f[c.fact]
        val v = c.value
        when (c.op) {
            "<v", ">=v" -> {
                val a = vtuple(have as? String) ?: return false
                val b = vtuple(v as String) ?: return false
                val r = cmpVer(a, b)
                return if (c.op == "<v") r < 0 else r >= 0
            }
            "~" -> return have != null && have != "" && have != 0 &&
                Regex(v as String).containsMatchIn(have.toString())
        }
        // For an absent fact, "== null" is true and "!= null" false, while "== 5" is false and "!=
        // 5" true.
        if (have == null && (c.op == "==" || c.op == "!=")) return (c.op == "!=") != (v == null)
        // For ordered ops an absent fact counts as 0, so "< 1" holds when the fact is missing.
        if (have == null) have = 0
        val a = num(have)
        val b = num(v)
        // Both sides are compared as Double, so an Int 2 equals a JSON 2.0.
        if (a != null && b != null) return when (c.op) {
            "<" -> a < b
            ">" -> a > b
            "<=" -> a <= b
            ">=" -> a >= b
            "==" -> a == b
            "!=" -> a != b
            else -> throw IllegalArgumentException("неизвестный оператор ${c.op}")
        }
        // Non-numbers fall back to plain equality; ordered ops on them are false.
        return when (c.op) {
            "==" -> have == v
            "!=" -> have != v
            else -> false
        }
    }

    fun diagnose(f: Map<String, Any?>, found: Map<String, Marker>, rules: Rules, en: Boolean = false): List<Cause> {
        val out = ArrayList<Pair<Cause, List<String>>>()
        // When the installed version does not parse, fixed_in never hides a rule.
        val ver = vtuple(f["version"] as? String)
        for (r in rules.rules) {
            if (!r.all.all { check(it, f) }) continue
            if (r.any.isNotEmpty() && !r.any.any { check(it, f) }) continue
            if (r.none.any { check(it, f) }) continue
            var score = r.score
            for ((c, b) in r.boost) if (check(c, f)) score += b
            var advice = (if (en) r.adviceEn else null) ?: r.advice
            var steps = r.steps.map { Step((if (en) it.textEn else null) ?: it.text, it.action) }
            val fixedIn = r.fixedIn
            if (fixedIn != null) {
                // в установленной версии уже исправлено — причину не показываем
                val fx = vtuple(fixedIn)
                // Example: fixed_in 2.3 with 2.3.1 installed hides the rule; with 2.2.9 it is
                // shown with an update step put first.
                if (ver != null && fx != null && cmpVer(ver, fx) >= 0) continue
                // A rule with no steps gets its advice as the only step before the update step is
                // added.
                if (steps.isEmpty()) steps = listOf(Step(advice, null))
                val upd = if (en) "Update Headswap to $fixedIn or newer" else "Обновите Headswap до $fixedIn или новее"
                steps = listOf(Step(upd, "update")) + steps
                advice = (if (en) "Update Headswap to $fixedIn or newer (latest ${rules.latest}): this is fixed there. "
                    else "Обновите Headswap до $fixedIn или новее (последняя ${rules.latest}): там это исправлено. ") + advice
            }
            // Evidence is the first matching line of each hit marker, with the hit count added
            // when it is above 1; markers never hit are skipped.
            val evidence = r.evidence.mapNotNull { k ->
                found[k]?.takeIf { it.n > 0 }?.let { m -> m.first + (if (m.n > 1) "  (×${m.n})" else "") }
            }
            out += Cause(
                r.id, (if (en) r.titleEn else null) ?: r.title, r.category, minOf(score, 100), advice,
                (if (en) r.askEn else null) ?: r.ask, evidence, (if (en) r.whatEn else null) ?: r.what, steps,
            ) to r.suppresses
        }
        // Any matching rule can suppress others, even one that is itself suppressed, so the result
        // does not depend on rule order; rules hidden by fixed_in suppress nothing.
        val suppressed = out.flatMap { it.second }.toSet()
        // The sort is stable, so equal scores keep their order from the rules file.
        return out.map { it.first }.filter { it.id !in suppressed }.sortedByDescending { it.score }
    }

    class Result(val facts: Map<String, Any?>, val causes: List<Cause>)

    /**
     * Builds the facts and diagnoses them in one call, returning both.
     */
    fun run(logs: List<Pair<String, String>>, env: Env, rules: Rules, en: Boolean = false): Result {
        val (f, found) = facts(logs, env, rules)
        return Result(f, diagnose(f, found, rules, en))
    }

    /**
     * Keeps up to SHOW non-note causes scoring at least MIN_SCORE, taken from the already sorted
     * list.
     */
    fun top(causes: List<Cause>): List<Cause> = causes.filter { !it.isNote && it.score >= MIN_SCORE }.take(SHOW)
}
