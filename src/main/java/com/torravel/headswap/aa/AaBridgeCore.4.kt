package com.torravel.headswap.aa

class AaBridgeCore(
    private val cfg: BridgeConfig,
    private val log: (String, Boolean) -> Unit,
    private val sendToHu: (MessageType, CarlifeTouchProto.TouchEvent) -> Unit,
    paths: BridgePaths,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {


    @Volatile private var link: CarlifeLink = NoLink

    @Volatile private var desktopSurfaceEnabled: Boolean = false

    @Volatile private var desktopMedia: DesktopMedia? = null

    @Volatile private var peer: AaPeer? = null

    private val meta: MetaRelay

    private var outputEnabled = false

    private var lastKeyframeRequest: Long = 0L
    private var keyframeRequests: Int = 0

    private var exitPending: Boolean = false
    
    @Volatile private var carlifeStarted = false
    private var carlifePaused = false
    @Volatile private var lastUserInputMs: Long = 0L

    private var resumeOnHuMusic = false

    private var huPausedAa = false

    private var lastHuResumeMs: Long = 0L

    // -2305843009213693952L marks "no timestamp"
    private var lastExternalStopMs: Long = -2305843009213693952L

    private var lastPauseKeyMs: Long = 0L

    private var lastDesktopPlayCheckMs: Long = 0L

    @Volatile private var huHonda20772104: Boolean = false

    @Volatile private var huToyotaDesay: Boolean = false

    @Volatile private var huDesayG6S: Boolean = false

    @Volatile private var huHondaVezel: Boolean = false

    @Volatile private var huHyundaiCn7: Boolean = false

    
    private var cn7CallActive: Boolean = false
    // -2305843009213693952L marks "no call has ended"
    private var cn7CallEndMs: Long = -2305843009213693952L
    private var cn7HoldLogged: Boolean = false

    
    private var callPausedAa: Boolean = false

    
    private var lastHfpConnectMs: Long = 0L

    
    @Synchronized
    fun onCarlifeMusicControl(status: Int?): Boolean {
        if (hondaBtMusic) {
            log("BRIDGE Honda 20772104: MODULE_CONTROL MUSIC=$status, звук по BT - AA не трогаю, CarLife-музыки нет", true)
            return false
        }
        val src = desktopMedia
        if (src != null) return onDesktopMusicControl(src, status)
        if (status == 0 && carlifeStarted) {
            val p = peer
            if (meta.playing && !huPausedAa && p != null) {
                log("BRIDGE ГУ ушло на свой источник (MUSIC=0${if (carlifePaused) " после PAUSE" else ""}): AA KEYCODE 127, MEDIA на паузу", true)
                // resumeOnHuMusic records that we caused the pause, so a later MUSIC=1 may send
                // play.
                resumeOnHuMusic = true
                sendPauseKey(p)
            } else if (!huPausedAa) {
                log("BRIDGE ГУ ушло на свой источник (MUSIC=0), AA не играет: хвост MEDIA не пересылаю до play", true)
                // Nothing was playing, so MUSIC=1 must not start playback.
                resumeOnHuMusic = false
            }
            huPausedAa = true
            requestMediaPause("ГУ MODULE_CONTROL MUSIC=0")
            return false
        }
        if (status == 1 && (huDesayG6S || huHondaVezel || huToyotaDesay)) {
            val now = clockMs()
            val p = peer
            if (huPausedAa && resumeOnHuMusic && p != null) {
                huPausedAa = false
                callPausedAa = false
                resumeOnHuMusic = false
                lastHuResumeMs = now
                // Marking this as user input keeps releaseHuPause from re-pausing the resumed
                // playback as autoplay.
                lastUserInputMs = now
                log("BRIDGE ГУ вернулось на CarLife-музыку (MUSIC=1) после нашей паузы: AA KEYCODE 126", true)
                p.sendKey(126)
                return true
            }
            // Repeated MUSIC=1 within 3000 ms of a resume is reported as handled without acting
            // again.
            if (now - lastHuResumeMs < 3000L) return true
        }

        
        if (status == 1 && huHonda20772104) {
            val now = clockMs()
            val p = peer
            // Honda resumes only after an external stop within the last 3000 ms, and not within
            // 5000 ms of a previous resume. Example: stop at t=10000, MUSIC=1 at t=11500 gives
            // 1500 < 3000, so play is sent.
            val recentAaExternalStop = !meta.playing &&
                p != null &&
                now - lastExternalStopMs < 3000L &&
                now - lastHuResumeMs >= 5000L
            if (recentAaExternalStop) {
                log("BRIDGE Honda 20772104: ГУ просит музыку (MUSIC=1) через ${now - lastExternalStopMs} мс после паузы AA извне: AA KEYCODE 126", true)
                // Clearing the stop time means one external stop can trigger at most one resume.
                lastExternalStopMs = -2305843009213693952L
                huPausedAa = false
                callPausedAa = false
                resumeOnHuMusic = false
                lastHuResumeMs = now
                p.sendKey(126)
                return true
            }
            if (now - lastHuResumeMs < 3000L) return true
        }

        return musicActive
    }

    
    private fun onDesktopMusicControl(src: DesktopMedia, status: Int?): Boolean {
        val now = clockMs()
        if (status == 0 && carlifeStarted) {
            if (!huPausedAa) {
                if (src.isPlaying()) {
                    log("BRIDGE ГУ ушло на свой источник (MUSIC=0): плеер телефона на паузу", true)
                    resumeOnHuMusic = true
                    lastPauseKeyMs = now
                    src.pause()
                } else {
                    log("BRIDGE ГУ ушло на свой источник (MUSIC=0), плеер телефона не играет: хвост MEDIA не пересылаю до play", true)
                    resumeOnHuMusic = false
                }
            }
            huPausedAa = true
            requestMediaPause("ГУ MODULE_CONTROL MUSIC=0")
            return false
        }
        // MUSIC=1 after our pause also ends any CN7 call hold.
        if (status == 1 && huPausedAa) {
            huPausedAa = false
            callPausedAa = false
            if (cn7CallEndMs != -2305843009213693952L) log("BRIDGE CN7: ГУ вернула MUSIC=1 через ${clockMs() - cn7CallEndMs} мс после звонка", true)
            cn7CallActive = false
            cn7CallEndMs = -2305843009213693952L
            if (resumeOnHuMusic && (huDesayG6S || huHondaVezel || huToyotaDesay)) {
                resumeOnHuMusic = false
                lastHuResumeMs = now
                // Same as the AA path: counts as user input so releaseHuPause does not treat the
                // resume as autoplay.
                lastUserInputMs = now 
                log("BRIDGE ГУ вернулось на CarLife-музыку (MUSIC=1) после нашей паузы: play плееру телефона", true)
                src.resume()
                return true
            }
            resumeOnHuMusic = false
            log("BRIDGE ГУ вернулось на CarLife-музыку (MUSIC=1): MEDIA снова пересылаю", true)
            return musicActive
        }
        if (status == 1 && now - lastHuResumeMs < 3000L) return true
        return musicActive
    }

    
    private fun releaseDesktopPauseIfPlaying() {
        val src = desktopMedia ?: return
        val now = clockMs()
        // Skipped for 2000 ms after our own pause, and isPlaying is polled at most once per 1000
        // ms.
        if (now - lastPauseKeyMs < 2000L) return
        if (now - lastDesktopPlayCheckMs < 1000L) return
        lastDesktopPlayCheckMs = now
        // During a CN7 call hold, only MUSIC=1 from the head unit lifts the pause.
        if (!src.isPlaying() || cn7CallHold(now)) return

        huPausedAa = false
        callPausedAa = false
        resumeOnHuMusic = false
        log("BRIDGE плеер телефона снова играет после MUSIC=0: MEDIA снова пересылаю", true)
    }

    
    private fun cn7CallHold(now: Long): Boolean {
        if (!huHyundaiCn7) return false
        // && binds tighter than ||, so the hold lasts while a call is active or for 5000 ms after
        // it ended.
        val hold = cn7CallActive || cn7CallEndMs != -2305843009213693952L && now - cn7CallEndMs < 5000L
        if (hold && !cn7HoldLogged) {
            cn7HoldLogged = true
            log("BRIDGE CN7: плеер играет, но звонок ${if (cn7CallActive) "идёт" else "закончен ${ago(cn7CallEndMs)}"}: жду MUSIC=1 от ГУ, MEDIA INIT не шлю", true)
        }
        // Once the 5000 ms window lapses, the end time goes back to the sentinel, so the timeout
        // is logged once and the hold ends for good.
        if (!hold && cn7CallEndMs != -2305843009213693952L) {
            log("BRIDGE CN7: MUSIC=1 от ГУ за 5000 мс после звонка не пришёл, MEDIA пересылаю сам", true)
            cn7CallEndMs = -2305843009213693952L
        }
        return hold
    }

    
    @Synchronized
    fun onHuBtHfpIndication(state: Int?) {
        if (!huHyundaiCn7) return
        // Only 4 ends a call, and only if one is active; 1..3 start one; other values are ignored.
        if (state == 4) {
            if (cn7CallActive) {
                cn7CallActive = false
                cn7CallEndMs = clockMs()
                cn7HoldLogged = false
                log("BRIDGE CN7: HFP звонок закончен, 5000 мс жду MUSIC=1 от ГУ", true)
            }
        } else if (state in 1..3) {
            if (!cn7CallActive) {
                cn7CallActive = true
                cn7CallEndMs = -2305843009213693952L
                cn7HoldLogged = false
                log("BRIDGE CN7: HFP звонок (f1=$state), MEDIA после него только по MUSIC=1 от ГУ", true)
            }
        }
    }

    
    private fun sendPauseKey(p: AaPeer) {
        // The timestamp lets releaseHuPause and releaseDesktopPauseIfPlaying recognise our own
        // recent pause.
        lastPauseKeyMs = clockMs()
        p.sendKey(127)
    }

    
    @Synchronized
    fun onHuBtHfpConnection(state: Int?) {
        if (state == 2) {
            lastHfpConnectMs = clockMs()
            log("BRIDGE ГУ: BT HFP подключён (автоплей AA в ближайшие 20000 мс не снимет паузу)", true)
        } else {
            log("BRIDGE ГУ: BT HFP состояние=$state", true)
        }
    }

    
    private fun releaseHuPause(reason: String) {
        if (!huPausedAa) return
        val now = clockMs()
        val p = peer
        // Within 20000 ms of an HFP connect, with no user input for over 3000 ms, a play counts as
        // autoplay and is paused again. Example: HFP at t=0, input at t=2000, play at t=8000 gives
        // 6000 > 3000, so pause again.
        if (p != null && now - lastHfpConnectMs < 20000L && now - lastUserInputMs > 3000L) {
            // Avoids sending pause keys more often than once per 1000 ms.
            if (now - lastPauseKeyMs < 1000L) return
            log("BRIDGE $reason через ${now - lastHfpConnectMs} мс после BT HFP без ввода пользователя: автоплей, снова KEYCODE 127", true)
            sendPauseKey(p)
            return
        }
        huPausedAa = false
        callPausedAa = false
        resumeOnHuMusic = false
        log("BRIDGE $reason: MEDIA снова пересылаю", true)
    }

    
    private fun ago(t: Long): String = if (t == -2305843009213693952L) "не было" else "${clockMs() - t} мс назад"

    
    @Synchronized
    fun onCarlifeSubscribe(moduleIds: List<Int>, on: Boolean) = moduleIds.forEach { meta.onSubscribe(it, on) }

    
    @Volatile private var huTheme: Int = 0

    
    fun onCarlifeTheme(mode: Int?) {
        if (mode == null) {
            log("BRIDGE CHANGE_MD_THEME без themeModes, тему не меняю", true)
            return
        }
        val old = huTheme
        huTheme = mode
        // Only mode 1 maps to night; every other mode is day.
        val night = mode == 1
        log("BRIDGE тема ГУ $old -> $mode (${themeName(mode)}): AA night=$night" +
            if (peer == null) ", AA не подключён, отдам при подключении" else "", true)
        peer?.sendNightMode(night)
    }

    
    @Synchronized
    fun onCarlifePause() {
        carlifePaused = true
        if (desktopSurfaceEnabled) {
            outputEnabled = false
        }

        // exitPending is set by onAaNativeFocusRequest; the next PAUSE completes the exit by
        // handing AA native focus.
        if (exitPending) {
            exitPending = false
            log("BRIDGE ГУ вышел из CarLife (PAUSE) после «Выйти»: AA VideoFocus NATIVE", true)
            peer?.sendVideoFocusNative()
        }
    }

    
    @Synchronized
    override fun onAaNativeFocusRequest() {
        val l = link
        // Exit is ignored with no link or before CarLife START, so exitPending stays false.
        if (l == NoLink || !carlifeStarted) {
            log("BRIDGE AA: «Выйти» (VIDEO_FOCUS NATIVE) проигнорирован: CarLife ${if (l == NoLink) "не подключён" else "ещё не START"}", true)
            return
        }
        log("BRIDGE AA: «Выйти» (VIDEO_FOCUS NATIVE) -> CarLife GO_TO_DESKTOP", true)
        exitPending = true
        l.goToDesktop()
        lastKeyframeRequest = clockMs(); keyframeRequests++
        peer?.requestKeyFrame()
    }

}
