/*
 * Relays AA media and navigation events to a CarlifeLink, deciding when each message may go out
 * and what to hold back. Media status and metadata update the playing flag, position and a
 * CarlifeMediaInfo, and sendInfo and sendProgress push these only while playing, ready() is true
 * and music is subscribed. Navigation status, turn and distance events start or end a route and
 * feed emitTurn, which chooses SHOW or UPDATE, drops repeats, throttles, and holds turns while
 * awaitSubscribe waits for a navigation subscription. onAttach, onCarlifeStart, onSubscribe and
 * onAaEnded reset or replay this shared state as the link and the session come and go.
 */
package com.torravel.headswap.aa

/**
 * All outside effects go through these callbacks: link() is fetched again for each send, ready()
 * gates every send, navHold(true) and navHold(false) bracket an active route, and musicState
 * mirrors each change of playing.
 */
class MetaRelay(
    private val log: (msg: String, keep: Boolean) -> Unit,
    private val clockMs: () -> Long,
    private val link: () -> CarlifeLink,
    private val ready: () -> Boolean,
    private val navHold: (held: Boolean) -> Unit,
    private val musicState: (playing: Boolean) -> Unit,
    private val navRearm: () -> Unit = {},
    private val emptyRoadText: () -> Boolean = { false }
) {
    var playing = false
        private set
    // False after any reset, which makes the next emitted turn an ACTION_SHOW; endRoute sends
    // ACTION_END only when this is true.
    private var shown = false
    private var turn: AaNavTurn? = null
    private var remain: AaNavDistance? = null
    // Largest remaining distance seen for the current maneuver; it is reset to 0 on a new maneuver
    // or a distance jump.
    private var total = 0
    var routeActive = false
        private set

    // Key of the last sent NaviTurnInfo; setting it to null guarantees the next turn is not
    // treated as a repeat.
    private var lastSent: String? = null
    // Null means the next progress value goes out regardless of the throttle.
    private var lastProgressMs: Int? = null
    // Position in PROGRESS_UNIT per second, so 42 s becomes 42000 with the default unit of 1000.
    private var posMs: Int? = null
    private var info: CarlifeMediaInfo? = null
    private var infoKey: String? = null
    // Set when metadata arrives while not playing; onMediaStatus replays the info once playback
    // starts.
    private var infoPending = false

    private var mediaSource = ""

    // Increases for each new track and feeds both songId and iconVersion.
    private var trackSeq = 0

    // Maneuver identity built from nextTurn, keyRoad and roundaboutExit, without distance or road
    // text.
    private var turnKey: String? = null

    // Makes the next emit bypass the 1 s throttle and go out as ACTION_SHOW.
    private var turnDirty = false

    private var lastTurnAt = NEVER
    private var lastShowAt = NEVER
    private var lastProgressAt = NEVER

    // Used by acceptNav to drop late navigation events for TAIL_MS after a route ends.
    private var routeEndedAt = NEVER
    // Once a non-legacy event arrives, legacy events are dropped until onAaEnded clears these
    // flags.
    private var legacySeen = false
    private var navNewSeen = false

    private var legacyIgnoredLogged = false

    private var heldTurns = 0

    // Set by awaitSubscribe; while not NEVER, emitTurn holds turns for up to SUB_WAIT_MS.
    private var awaitSubAt = NEVER

    var navSubscribed = false
        private set
    // Music starts subscribed and navigation does not, so media can be sent before any subscribe
    // message but turns cannot.
    var musicSubscribed = true
        private set

    // Resets subscriptions and send caches so the next turn and progress go out fresh; route and
    // track state are kept.
    fun onAttach() {
        navSubscribed = false
        musicSubscribed = true
        shown = false
        lastSent = null
        awaitSubAt = NEVER
        lastProgressMs = null
        lastProgressAt = NEVER
    }

    fun onCarlifeStart() {
        shown = false
        lastSent = null
        awaitSubAt = NEVER
        replayMusic("CarLife START")
        // With shown cleared, this forced emit goes out as ACTION_SHOW.
        if (routeActive) {
            navHold(true)
            emitTurn(force = true, why = "CarLife START")
        }
    }

    fun onSubscribe(moduleId: Int, on: Boolean) {
        when (moduleId) {
            SUB_NAVI -> {
                navSubscribed = on
                log("META подписка навигации: " + if (on) "START, шлю NAVI_NEXT_TURN_INFO" else "STOP", true)
                if (on && awaitSubAt != NEVER) {
                    log(
                        "META ГУ подписалась через ${clockMs() - awaitSubAt} мс после NAVI=1, " +
                                "придержано стрелок: $heldTurns", true
                    )
                    // Cleared before the resend below, so emitTurn does not hold that turn.
                    awaitSubAt = NEVER
                }
                // Resend as a fresh SHOW; rearm = false keeps navRearm from firing for it.
                if (on && routeActive && ready()) {
                    shown = false
                    lastSent = null
                    navHold(true)
                    emitTurn(force = true, why = "SUBSCRIBE_START", rearm = false)
                }
            }
            SUB_MUSIC -> {
                musicSubscribed = on
                log(
                    "META подписка музыки: " + if (on) "START" else "STOP, MEDIA_INFO не шлю",
                    true
                )
                if (on) replayMusic("SUBSCRIBE_START")
            }
            else -> log(
                "META подписка moduleID=" + moduleId + " " +
                        (if (on) "START" else "STOP") + ": не поддерживаю", false
            )
        }
    }

    fun onMediaStatus(s: AaMediaStatus, notifyPlayer: Boolean = true) {
        // Blank sources are ignored, so the previous source keeps prefixing songId.
        s.source?.takeIf { it.isNotBlank() }?.let { mediaSource = it }
        s.playbackSeconds?.let { posMs = it * PROGRESS_UNIT }
        s.state?.let { st ->
            val nowPlaying = s.playing
            // Playing changes only when the status carries a state.
            if (nowPlaying != playing) {
                playing = nowPlaying
                log("META музыка: " + AaMeta.stateName(st), true)
                if (notifyPlayer) musicState(playing)
                // replayMusic sends the info and a forced progress, so returning skips the
                // redundant throttled progress below.
                if (playing && infoPending) {
                    replayMusic("AA заиграл")
                    return
                }
            }
        }
        sendProgress(force = false)
    }

    fun onMediaMetadata(m: AaMediaMetadata) {
        // The art hash and size are part of the signature, so a new cover alone resends the info.
        val sig = listOf(
            m.song,
            m.artist,
            m.album,
            m.durationSeconds,
            m.art?.contentHashCode(),
            m.art?.size
        ).joinToString("|")
        if (sig == infoKey) return
        val prev = info
        val metaOnly =
            prev != null && prev.song == (m.song ?: "") &&
                    prev.artist == (m.artist ?: "") && prev.album == (m.album ?: "")
        // Same song, artist and album keep trackSeq, so the songId stays the same while cover or
        // duration change. With no source the id reads like "aa#3".
        if (!metaOnly) trackSeq++
        infoKey = sig
        // A missing duration becomes 0 and iconVersion follows trackSeq, so the icon version
        // changes only on a new track.
        info = CarlifeMediaInfo(
            songId = "${mediaSource.ifEmpty { "aa" }}#$trackSeq",
            song = m.song ?: "",
            artist = m.artist ?: "",
            album = m.album ?: "",
            coverJpg = m.art,
            durationSeconds = m.durationSeconds ?: 0,
            iconVersion = trackSeq.toString()
        )
        // A new track clears the progress cache so its first position is not throttled against the
        // old track.
        if (!metaOnly) lastProgressMs = null
        sendInfo(if (metaOnly) "обложка/поля трека обновились" else "новый трек")
    }

    // Clears the progress cache so the next progress send is not throttled.
    private fun replayMusic(why: String) {
        lastProgressMs = null
        lastProgressAt = NEVER
        if (info != null) sendInfo(why) else sendProgress(force = true)
    }

    private fun sendInfo(why: String) {
        val i = info ?: return
        // Once playing, infoPending clears even if ready() or the music subscription then blocks
        // the send; onCarlifeStart and music SUBSCRIBE_START replay it through replayMusic.
        if (!playing) {
            infoPending = true
            log("META MEDIA_INFO отложен ($why): AA не играет; $i", false)
            return
        }
        infoPending = false
        if (!ready() || !musicSubscribed) {
            log(
                "META MEDIA_INFO отложен ($why): " +
                        (if (!ready()) "CarLife не START" else "музыка не подписана") + "; $i",
                false
            )
            return
        }
        val ok = link().sendMediaInfo(i)
        if (ok) log("META -> MEDIA_INFO ($why): $i", true)
        // Progress is forced after the info whether or not the info send succeeded.
        sendProgress(force = true)
    }

    private fun sendProgress(force: Boolean) {
        val ms = posMs ?: return
        if (!playing || !ready() || !musicSubscribed || info == null) return
        val now = clockMs()
        val last = lastProgressMs
        // A backwards jump goes out at once, forward ticks are throttled.
        val fresh = force || last == null ||
                (ms != last && (ms <= last || now - lastProgressAt >= PROGRESS_MIN_MS))
        // With last 42000 and 600 ms elapsed, 43000 is skipped, 10000 goes out at once, and 42000
        // goes out only when forced.
        if (!fresh) return
        val ok = link().sendMediaProgress(ms)
        if (ok) {
            // Caches update only on success, so a failed send is retried on the next status.
            lastProgressMs = ms
            lastProgressAt = now
            log("META -> MEDIA_PROGRESS_BAR progressBar=$ms (${ms / PROGRESS_UNIT} с)", false)
        }
    }

    // Only STOP acts: it ends the route; START is just logged.
    fun onNavCluster(start: Boolean) {
        log("META навигация: instrument cluster " + (if (start) "START" else "STOP"), true)
        if (!start) endRoute("cluster STOP")
    }

    fun awaitSubscribe() {
        awaitSubAt = clockMs()
        heldTurns = 0
    }

    fun onNavStatus(status: Int) {
        // Active and rerouting mean a route is running; anything else ends it.
        when (status) {
            AaMeta.NAV_ACTIVE, AaMeta.NAV_REROUTING -> startRoute("status " + AaMeta.navStatusName(status))
            else -> if (routeActive) endRoute("status " + AaMeta.navStatusName(status)) else log(
                "META навигация: status " + AaMeta.navStatusName(status) + ", маршрута нет", false
            )
        }
    }

    // Returns whether the event should be processed and may start a route as a side effect; for
    // example, with the route ended at 100000 ms, an event at 103000 ms is inside TAIL_MS and is
    // dropped.
    private fun acceptNav(legacy: Boolean, what: String): Boolean {
        if (!legacy && !navNewSeen) {
            navNewSeen = true
            if (legacySeen) log(
                "META навигация: пришли новые 0x8006/0x8007, legacy 0x8004/0x8005 дальше игнорирую",
                true
            )
        }
        if (legacy) {
            if (navNewSeen) {
                if (!legacyIgnoredLogged) log(
                    "META навигация: legacy $what игнорирую, источник - 0x8006/0x8007", false
                )
                // Set after the first drop so the message is logged only once.
                legacyIgnoredLogged = true
                return false
            }
            legacySeen = true
        }
        if (!routeActive) {
            if (clockMs() - routeEndedAt < TAIL_MS) {
                log(
                    "META навигация: $what через ${clockMs() - routeEndedAt} мс после конца маршрута - хвост, игнор",
                    false
                )
                return false
            }
            startRoute("пришёл $what")
        }
        return true
    }

    fun onNavTurn(t: AaNavTurn) {
        if (!acceptNav(t.legacy, "манёвр")) return
        val key = "${t.nextTurn}|${t.keyRoad}|${t.roundaboutExit}"
        val newTurn = key != turnKey
        turn = t
        if (newTurn) {
            turnKey = key
            // The old distance is dropped, so emitTurn returns early until a distance for this
            // maneuver arrives.
            remain = null
            total = 0
            turnDirty = true
            log("META манёвр: $t", true)
        }
        emitTurn(force = newTurn, why = if (newTurn) "новый манёвр" else "манёвр повторён")
    }

    fun onNavDistance(d: AaNavDistance) {
        if (!acceptNav(d.legacy, "дистанция")) return
        remain?.let { prev ->
            if (d.meters - prev.meters >= NEW_TURN_JUMP_M) {
                total = 0
                turnDirty = true
                log(
                    "META манёвр: тот же ключ, дистанция ${prev.meters} -> ${d.meters} м - " +
                            "новый поворот", true
                )
            }
        }
        remain = d
        // 800 m then 500 m keeps total at 800, so the head unit can show progress through the
        // maneuver.
        if (total == 0 || d.meters > total) total = d.meters
        emitTurn(force = false, why = "дистанция")
    }

    // Idempotent; when not ready, navHold is left to onCarlifeStart or the navigation
    // subscription.
    private fun startRoute(why: String) {
        if (routeActive) return
        routeActive = true
        shown = false
        lastSent = null
        log("META маршрут начат ($why)", true)
        if (ready()) navHold(true)
    }

    private fun endRoute(why: String) {
        if (!routeActive) return
        routeActive = false
        routeEndedAt = clockMs()
        log("META маршрут закончен ($why)", true)
        // ACTION_END goes out only if a turn was shown and the link can take it.
        if (shown && ready() && navSubscribed) {
            val end = NaviTurnInfo(
                action = ACTION_END,
                nextTurn = AaMeta.T_DEST,
                roadName = AaMeta.END_ROAD,
                totalDistance = 0,
                remainDistance = 0,
                timeSeconds = 0
            )
            if (link().sendNaviTurn(end)) log("META -> NAVI_NEXT_TURN_INFO $end", true)
        }
        shown = false
        turnDirty = false
        turn = null
        turnKey = null
        remain = null
        total = 0
        lastSent = null
        // Turn state is always cleared and navHold released, even when no END was sent.
        navHold(false)
    }

    private fun emitTurn(force: Boolean, why: String, rearm: Boolean = true) {
        val t = turn ?: return
        val r = remain ?: return
        if (!ready() || !navSubscribed) return
        val now = clockMs()
        val sinceLastTurnMs = now - lastTurnAt
        // Unforced, clean updates within TURN_MIN_MS of the last sent turn are dropped.
        if (!force && !turnDirty && sinceLastTurnMs < TURN_MIN_MS) return
        val reshow = shown && sinceLastTurnMs >= NAVI_RESHOW_MS
        // Reshow uses the time since the last turn of any kind; wakeup uses the time since the
        // last SHOW, so while updates continue a SHOW still goes out every NAVI_SHOW_EVERY_MS.
        val wakeup = shown && now - lastShowAt >= NAVI_SHOW_EVERY_MS
        val road =
            if (t.road.isBlank() && emptyRoadText()) AaMeta.noRoadName(t.nextTurn) else t.road
        val info = NaviTurnInfo(
            action = if (!shown || reshow || turnDirty || wakeup) ACTION_SHOW else ACTION_UPDATE,
            nextTurn = t.nextTurn,
            roadName = road,
            totalDistance = maxOf(total, r.meters),
            remainDistance = r.meters,
            timeSeconds = r.timeSeconds ?: 0
        )
        val key =
            "${info.action}|${info.nextTurn}|${info.roadName}|${info.totalDistance}|${info.remainDistance}|${info.timeSeconds}"
        val same = key == lastSent
        // An identical message is resent only as a keepalive after NAVI_KEEPALIVE_MS since the
        // last turn.
        if (same && sinceLastTurnMs < NAVI_KEEPALIVE_MS) return
        var why = why
        var sub = awaitSubAt
        // After SUB_WAIT_MS without a subscription the wait is dropped and this turn goes out.
        if (sub != NEVER && now - sub >= SUB_WAIT_MS) {
            log(
                "META SUBSCRIBE_START от ГУ не пришёл за ${now - sub} мс, " +
                        "шлю без него (придержано $heldTurns)", true
            )
            awaitSubAt = NEVER
            sub = NEVER
        }
        // navRearm fires only when no wait is pending, on a SHOW that is the first or a reshow,
        // and only if rearm is allowed.
        if (sub == NEVER && info.action == ACTION_SHOW && rearm && (!shown || reshow)) navRearm()
        if (awaitSubAt != NEVER) {
            // Each held turn is counted, but only the first one is logged.
            if (heldTurns++ == 0) log("META стрелку придерживаю: жду SUBSCRIBE_START от ГУ ($why)", true)
            return
        }
        val ok = link().sendNaviTurn(info)
        // Shown state, timestamps and lastSent change only when the send succeeded.
        if (ok) {
            // Decides whether the log line is kept.
            val showsBox = !shown || turnDirty || reshow
            if (reshow) why = "$why, повторный показ после ${sinceLastTurnMs / 1000} с"
            else if (same) why = "$why, keepalive"
            else if (wakeup && !turnDirty) why = "$why, периодический SHOW"
            if (info.action == ACTION_SHOW) lastShowAt = now
            shown = true
            turnDirty = false
            lastTurnAt = now
            lastSent = key
            log("META -> NAVI_NEXT_TURN_INFO ($why) $info", showsBox)
        }
    }

    // Clears route, legacy and media state; trackSeq, mediaSource and the subscriptions survive.
    fun onAaEnded() {
        endRoute("AA-сессия закончилась")
        navNewSeen = false
        legacySeen = false
        legacyIgnoredLogged = false
        // Cleared after endRoute set it, so the tail filter does not carry into the next session.
        routeEndedAt = NEVER
        if (playing) {
            playing = false
            musicState(false)
        }
        posMs = null
        info = null
        infoKey = null
        infoPending = false
    }

    companion object {

        /**
         * Module IDs handled by onSubscribe; any other ID is only logged.
         */
        const val SUB_NAVI = 0
        const val SUB_MUSIC = 2

        const val NAVI_KEEPALIVE_MS = 5_000L

        const val NAVI_SHOW_EVERY_MS = 10_000L

        const val TURN_MIN_MS = 1_000L

        const val PROGRESS_MIN_MS = 1_000L

        /**
         * In meters: a rise in remaining distance of at least this much under the same maneuver
         * key counts as a new turn.
         */
        const val NEW_TURN_JUMP_M = 40

        const val NAVI_RESHOW_MS = 10_000L
        const val TAIL_MS = 5_000L

        const val SUB_WAIT_MS = 1_500L

        // Timestamp sentinel for "not happened yet"
        private const val NEVER = Long.MIN_VALUE / 4

        /**
         * Action codes placed in NaviTurnInfo.action.
         */
        const val ACTION_SHOW = 1
        const val ACTION_UPDATE = 2
        const val ACTION_END = 3

        /**
         * Mutable scale from seconds to progressBar units, used both to convert positions and in
         * the progress log.
         */
        @JvmStatic
        @Volatile
        var PROGRESS_UNIT = 1000
    }
}
