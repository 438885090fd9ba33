package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB

class AaBridgeCore(
    @Volatile private var link: CarlifeLink,
    private val log: (String, Boolean) -> Unit,
    private val clockMs: () -> Long,
) : AaVideoSink, TranscodeOutput, RefPictureSink, AaAudioSink, AaMicSink, AaMetaSink {

    // Последнее состояние телефонии (null - ещё не приходило).
    @Volatile
    private var telephonyCall: PhoneCall? = null

    private var aaVideoSeen = false
    private var aaConfig: ByteArray? = null

    @Volatile private var carlifeStarted = false
    private var transcoder: VideoTranscoder? = null

    private var refDecoder: RefPictureDecoder? = null

    // Пока spliceHold и есть ожидающий своп, кадры AA копятся в spliceHeld.
    private var splicer: IdrSplicer? = null
    /**
     * Zero means no swap is pending. onFrame holds frames only while this is non-zero and
     * spliceHold is set.
     */
    @Volatile private var splicePendingSeq = 0L
    private var spliceHold = false
    private val spliceHeld = ArrayList<ByteArray>()

    @Volatile private var huDesayG6S = false
    @Volatile private var huHonda20772104 = false

    @Synchronized
    override fun onCodecConfig(annexB: ByteArray) {
        // With the desktop surface enabled, AA config is ignored entirely: it is not stored, not
        // forwarded, and aaVideoSeen is not set.
        if (desktopSurfaceEnabled) return
        aaVideoSeen = true
        aaConfig = AnnexB.normalize(annexB)
        log("BRIDGE AA CODEC_CONFIG ${annexB.size} Б nal=${AnnexB.nalTypes(aaConfig!!)}", true)
        logSps("AA", aaConfig!!)
        // The transcoder gets config only after CarLife START, while the splicer and reference
        // decoder always get it. All three receive the normalized copy; the log reports the raw
        // size.
        if (carlifeStarted) transcoder?.feedConfig(aaConfig!!)
        splicer?.onConfig(aaConfig!!)
        refDecoder?.feedConfig(aaConfig!!)
    }

    @Synchronized
    override fun onFrame(annexB: ByteArray, ptsUs: Long) {
        if (desktopSurfaceEnabled) return
        aaVideoSeen = true

        // Counters grow before the hold check, so held frames are counted too.
        AaState.frames.incrementAndGet()
        AaState.bytes += annexB.size

        // A held frame is buffered and not passed to aaFrame here.
        if (splicePendingSeq != 0L && spliceHold) { spliceHeld.add(annexB); return }

        aaFrame(annexB, ptsUs)
    }

    private var naviSent = false        // мы включили NAVI=1
    private var naviEndPending = false  // маршрут закончен, но NAVI=1 держит TTS
    private var routeNaviHeld = false   // NAVI=1 нужен маршруту
    private var voice = false           // идёт голосовая сессия
    private var navVr = false
    private val ttsStopTimer = AudioTimer()
    private val navStopTimer = AudioTimer()
    private val mediaReleaseTimer = AudioTimer()
    private val voiceExitTimer = AudioTimer()
    private var ttsNaviHeld = false
    // Каналы CarLife, на которые отправлен INIT.
    private val audioInited = HashMap<Int, Boolean>()
    private var mediaPaused = false
    private var mediaGateDrops = 0L

    private val hondaBtMusic: Boolean
        get() = huHonda20772104 && !audioViaUsb

    private var resumeOnHuMusic = false

    private fun muteMedia(call: PhoneCall, why: String) {
        huPausedAa = true
        callPausedAa = true
        resumeOnHuMusic = false
        val dropped = link.dropQueuedMedia()
        log("BRIDGE звонок ${call.name} ($why): MEDIA на паузу, хвост музыки AA не пересылаю, из очереди USB выброшено MEDIA_DATA: $dropped (h425)", true)
        requestMediaPause("звонок на телефоне")
    }

    /**
     * Состояние звонка из телефонии: 1 - RINGING, 2 - ACTIVE, иначе IDLE.
     */
    fun onPhoneCallState(state: Int) {
        synchronized(this) {
            // Any value other than 1 or 2, including 0 and negatives, maps to IDLE.
            val call = when (state) {
                1 -> PhoneCall.RINGING
                2 -> PhoneCall.ACTIVE
                else -> PhoneCall.IDLE
            }
            val prev = telephonyCall
            telephonyCall = call
            // The new state is stored before this check and before every early return, so repeated
            // reports do nothing. A call ignored for lack of huReportsCalls or START is still
            // recorded.
            if (prev === call) return

            if (call != PhoneCall.IDLE) {
                if (!huReportsCalls) {
                    log("BRIDGE звонок ${call.name} (телефония): ГУ не VW CNS2 Delphi/CNS3 20082122, MEDIA не трогаю", true)
                    return
                }
                if (!carlifeStarted) {
                    log("BRIDGE звонок ${call.name} (телефония): CarLife ещё не START, гасить нечего", true)
                    return
                }
                if (huPausedAa) {
                    log("BRIDGE звонок ${call.name} (телефония): MEDIA уже на паузе", true)
                    return
                }
                muteMedia(call, "телефония")
                return
            }

            // IDLE: снимаем только паузу, вызванную звонком.
            if (callPausedAa) {
                if (meta.playing) releaseHuPause("звонок закончен, плеер AA играет")
                else log("BRIDGE звонок закончен: плеер AA стоит, MEDIA держу на паузе до play", true)
                return
            }

            // The first IDLE report after startup (prev == null) is not logged.
            if (prev != null) log("BRIDGE звонок закончен (телефония): пауза MEDIA была не от звонка, не трогаю", false)
        }
    }

    private var callPausedAa = false              // текущая пауза MEDIA вызвана звонком
    private var huPausedAa = false                // ГУ на своём источнике, AA на паузе
    private var pendingMediaPause = false

    // Пропускать ли данные MEDIA на ГУ; отброшенные считаются и логируются выборочно.
    private fun admitMedia(): Boolean {
        if (huPausedAa && !callPausedAa) releaseDesktopPauseIfPlaying()
        // The order of checks matters: voice wins, then the head-unit pause. mediaBlocked matters
        // only while MEDIA (3) has no INIT.
        val why = when {
            voice -> "идёт голосовая сессия"
            huPausedAa -> "ГУ на своём источнике, AA на паузе (хвост буфера)"
            audioInited[3] != true && mediaBlocked() -> "TTS занят, MEDIA ждёт INIT"
            else -> null
        }
        if (why != null) {
            val drops = mediaGateDrops + 1L
            mediaGateDrops = drops
            // Logs drop #1, #500, #1000 and so on. The counter is reset only in resetAudio, not
            // when data passes.
            if (drops == 1L || drops % 500L == 0L) log("BRIDGE AA audio MEDIA данные отброшены: $why (#$drops)", false)
            return false
        }
        // Fresh MEDIA data cancels a deferred pause.
        if (pendingMediaPause) {
            pendingMediaPause = false
            log("BRIDGE отложенная пауза MEDIA отменена: данные снова идут", true)
        }
        return true
    }

    private fun musicStatus(status: Int) {
        link.sendModuleStatus(3, status)
    }

    // Стартовая пачка сообщений сбрасывает MODULE_STATUS - повторяем MUSIC/NAVI.
    @Synchronized
    fun onModuleListSent() {
        if (audioInited[3] == true) {
            musicStatus(1)
            log("BRIDGE CarLife MODULE_STATUS MUSIC=1 повторно: стартовая пачка его обнулила", true)
        }
        if (naviSent) {
            link.sendModuleStatus(2, 1)
            log("BRIDGE CarLife MODULE_STATUS NAVI=1 повторно: стартовая пачка его обнулила", true)
        }
    }

    private fun musicByState(playing: Boolean) {
        if (playing) {
            synchronized(this) {
                if (assistantHold.playerStarted()) {
                    assistantHoldTimer.cancel()
                    log("BRIDGE плеер AA заиграл, пока голос держал паузу («включи музыку» или play): паузу отпускаю", true)
                }
            }
        }
        if (playing) {
            releaseHuPause("AA заиграл")
        } else {
            val now = clockMs()
            // Остановка сразу после нашей паузы или ввода пользователя внешней не считается.
            lastExternalStopMs = if (now - lastPauseKeyMs <= 3000L || now - lastUserInputMs <= 3000L)
                -2305843009213693952L else now
            log("BRIDGE AA плеер остановился: наш KEYCODE 127 ${ago(lastPauseKeyMs)}, ввод пользователя ${ago(lastUserInputMs)}, BT HFP ${ago(lastHfpConnectMs)}", true)
            muteMediaOnCall("плеер AA остановился")
        }
        // MUSIC status is sent only when audio is not over USB. The pause handling above has
        // already run before the Honda return.
        if (!audioViaUsb && carlifeStarted) {
            if (hondaBtMusic) {
                log("BRIDGE Honda 20772104: MODULE_STATUS MUSIC не шлю, звук по BT - ГУ держит свой BT-источник", false)
                return
            }
            val status = if (playing) 1 else 0
            if (link.sendModuleStatus(3, status)) {
                log("BRIDGE CarLife MODULE_STATUS MUSIC=$status (плеер AA, звук не по USB)", true)
            }
        }
    }

    private fun routeNavi(on: Boolean) {
        // routeNaviHeld is forced false here, so a route never holds NAVI on this head unit.
        if (huDesayG6S) {
            // Desay G6S: MODULE_STATUS NAVI=1 глушит радио - не шлём.
            routeNaviHeld = false
            if (on) log("BRIDGE маршрут: MODULE_STATUS NAVI=1 не шлю (Desay G6S: глушит радио)", false)
            return
        }
        routeNaviHeld = on
        if (on) naviEndPending = false
        // naviSent is set only if the send succeeded, so a failed NAVI=1 is retried on the next
        // route start.
        if (on && !naviSent) {
            if (link.sendModuleStatus(2, 1)) {
                naviSent = true
                naviRaised()
                log("BRIDGE CarLife MODULE_STATUS NAVI=1 (маршрут)", true)
            }
        } else if (!on && naviSent) {
            // While TTS holds NAVI, route end is only marked; releaseTtsNavi sends NAVI=0 later.
            if (ttsNaviHeld) {
                naviEndPending = true
                log("BRIDGE маршрут закончен, NAVI=1 держит TTS", false)
            } else {
                naviSent = false
                link.sendModuleStatus(2, 0)
                log("BRIDGE CarLife MODULE_STATUS NAVI=0 (маршрут закончен)", true)
            }
        }
    }

    private fun stopAudio(ch: Int) {
        // For TTS, the timer and pending data are cleared even if the channel was never
        // initialized.
        if (ch == 4) {
            ttsStopTimer.cancel()
            dropTtsPending()
        }
        val was = audioInited[ch] == true
        // MEDIA на паузе тоже нужно остановить, хотя INIT уже снят.
        if (was || (ch == 3 && mediaPaused)) {
            audioInited[ch] = false
            if (ch == 3) {
                mediaPaused = false
                if (was) musicStatus(0)
            }
            link.sendAudio(ch, CarlifeAudio.stopType(ch), ByteArray(0))
            log("BRIDGE CarLife ${chName(ch)} STOP (0x%08x)".format(CarlifeAudio.stopType(ch)), true)
        }
        if (ch == 4) releaseTtsNavi()
    }

    private fun releaseTtsNavi() {
        ttsNaviHeld = false
        // NAVI=0 goes out only if the route ended during TTS and no new route has taken NAVI
        // since.
        if (naviEndPending && naviSent && !routeNaviHeld) {
            naviEndPending = false
            naviSent = false
            link.sendModuleStatus(2, 0)
            log("BRIDGE CarLife MODULE_STATUS NAVI=0 (TTS закончился, маршрута нет)", true)
        }
    }

    /**
     * Local state only: no STOP or MODULE_STATUS is sent, and voice, routeNaviHeld and call-pause
     * flags are kept.
     */
    private fun resetAudio() {
        audioInited.clear()
        ttsStopTimer.cancel()
        navStopTimer.cancel()
        navVr = false
        dropTtsPending()
        mediaReleaseTimer.cancel()
        naviSent = false
        naviEndPending = false
        ttsNaviHeld = false
        mediaPaused = false
        mediaGuard = false
        pendingMediaPause = false
        mediaGateDrops = 0L
    }

    private fun stopAllAudio(why: String) {
        ttsStopTimer.cancel(); closeNavVr(why, true)
        mediaReleaseTimer.cancel()
        voiceExitTimer.cancel()
        voice = false
        mediaGuard = false
        pendingMediaPause = false
        if (audioInited.values.any { it } || mediaPaused) log("BRIDGE останавливаю звук CarLife: $why", true)
        // MEDIA stops before TTS. A route still holding NAVI keeps NAVI=1 even after all audio
        // stops.
        stopAudio(3)
        stopAudio(4)
        ttsNaviHeld = false
        if (naviSent && !routeNaviHeld) { naviSent = false; link.sendModuleStatus(2, 0); log("BRIDGE CarLife MODULE_STATUS NAVI=0", true) }
    }

    @Synchronized
    override fun onMediaStatus(s: AaMediaStatus) {
        meta.onMediaStatus(s)
    }

    @Synchronized
    override fun onMediaMetadata(m: AaMediaMetadata) {
        meta.onMediaMetadata(m)
    }

    @Synchronized
    fun onDesktopMediaStatus(s: AaMediaStatus) {
        meta.onMediaStatus(s, false)
    }

    @Synchronized
    override fun onNavCluster(start: Boolean) {
        meta.onNavCluster(start)
    }

    @Synchronized
    override fun onNavStatus(status: Int) {
        meta.onNavStatus(status)
    }

    @Synchronized
    override fun onNavTurn(t: AaNavTurn) {
        meta.onNavTurn(t)
    }

    @Synchronized
    override fun onNavDistance(d: AaNavDistance) {
        meta.onNavDistance(d)
    }

    private val meta = MetaRelay(log)
    private val assistantHold = AssistantMusicHold()
    private val assistantHoldTimer = AudioTimer()
    @Volatile private var lastUserInputMs = 0L
    private var lastHfpConnectMs = 0L
    private var lastPauseKeyMs = 0L
    private var lastExternalStopMs = 0L

    private var mediaGuard = false

    @Volatile private var desktopSurfaceEnabled = false
}
