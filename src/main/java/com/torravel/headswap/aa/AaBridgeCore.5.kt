package com.torravel.headswap.aa

import java.util.Arrays

class AaBridgeCore(
    @Volatile private var videoMode: VideoGeometry,
    @Volatile private var railHiddenProvider: () -> Boolean? = { null },
    @Volatile private var touchDecimationProvider: () -> TouchDecimation = { TouchDecimation.OFF },
    private val log: (String, Boolean) -> Unit,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val touchPacer: TouchBurstPacer,
    private val touchDecimator: TouchDecimator,
    private val volumeSwipe: VolumeSwipe,
    private val railSwipe: RailSwipe,
    private val meta: MetaRelay,
    private val mic: AaMicRouter,
) : AaVideoSink, AaAudioSink, AaMetaSink, AaMicSink, TranscodeOutput, RefPictureSink {

    enum class Source { PLACEHOLDER, AA }
    private var active = Source.PLACEHOLDER

    private var aaVideoSeen = false
    @Volatile private var btAudio = false
    private var callPausedAa = false
    @Volatile var carVwId = false
    @Volatile private var carlifeStarted = false
    @Volatile private var desktopInputEnabled = false
    private var exitPending = false
    @Volatile private var featureConfigSeen = false
    private var gotIdr = false
    @Volatile private var huBonAuto20362105 = false
    @Volatile private var huDesayG6S = false
    @Volatile private var huHonda = false
    @Volatile private var huHonda20772104 = false
    @Volatile private var huHonda20772122 = false
    @Volatile private var huHondaVezel = false
    @Volatile private var huHyundaiCn7 = false
    @Volatile private var huIdleVideoHeartbeat = false
    @Volatile private var huKia20032131 = false
    @Volatile private var huMazda20622111 = false
    @Volatile private var huMobisNx4c = false
    @Volatile private var huPioneerRm56 = false
    @Volatile private var huSemidriveX9 = false
    @Volatile private var huToyotaDesay = false
    @Volatile private var huVw20082120 = false
    @Volatile private var huVw20082138 = false
    @Volatile private var huVwBt1420 = false
    @Volatile private var huVwCns2Delphi = false
    @Volatile private var huVwCns3_20082122 = false
    private var naviSent = false
    private var naviShownSinceRaise = false
    @Volatile private var peer: AaPeer? = null
    @Volatile private var telephonyCall: PhoneCall? = null
    @Volatile private var touchPacerLogged = false
    @Volatile private var transcodeEnabled = false
    private var vwIdChannel: String? = null
    private var vwIdName: String? = null
    @Volatile private var link: CarlifeLink = NoLink
    @Volatile private var usbAudioEnabled = false
    private var naviRaisedAt = 0L
    @Volatile private var touchDecimationLogged = 0
    private val touchLock = Any()
    private val fingers = ArrayList<Finger>()

    fun onHuFeatureConfig(audioTransmissionMode: Int?) {
        featureConfigSeen = true
        if (audioTransmissionMode == 1) {
            btAudio = true
            log(
                "BRIDGE !!!!!! ГУ: AUDIO_TRANSMISSION_MODE=1 (звук по Bluetooth). Звук по USB НЕ шлю, AA-звук остаётся на телефоне (синки MEDIA/SPEECH не объявляю)", true)
        } else {
            log(
                "BRIDGE AUDIO_TRANSMISSION_MODE=${
                    audioTransmissionMode ?: "нет в списке"
                }: звук по USB ${if (usbAudioEnabled) "включён" else "выключен в UI"}", true)
        }
    }

    fun onHuInfo(manufacturer: String?, model: String?, product: String? = null, board: String? = null) {
        if (board == "CCNC" || model == "CCNC") enableMobisNx4c()
        if (manufacturer == "Desay SV Automotive" && model == "G6S") huDesayG6S = true
        vwIdName = manufacturer
        if (manufacturer == "VW BT 1420") huVwBt1420 = true
        updateVwId()
        if (product == "wp_cn7cpe_cn") {
            huHyundaiCn7 = true
            // Forcing is one-way here, and the log line prints only the first time.
            if (!transcodeEnabled) {
                transcodeEnabled = true
                log("BRIDGE ГУ Hyundai CN7: passthrough отключаю, перекодирование принудительно", true)
            }
        }
        if (manufacturer == "Pioneer" && model == "RM56E8B") {
            // Checked before setting the flag so the limit line is logged once.
            if (!huPioneerRm56) {
                log("BRIDGE ГУ Pioneer RM56E8B: потолок 800 кбит/с, fps ≤ 10", true)
            }
            huPioneerRm56 = true
            if (!transcodeEnabled) {
                transcodeEnabled = true
                log("BRIDGE ГУ Pioneer RM56E8B: passthrough отключаю, перекодирование принудительно", true)
            }
        }
    }

    private fun enableMobisNx4c() {
        // The guard makes repeated calls no-ops. This runs both from board/model info and from a
        // statistic channel.
        if (!huMobisNx4c) {
            huMobisNx4c = true
            log("MOBIS CCNC: режим Baidu включён", true)
            if (!transcodeEnabled) {
                transcodeEnabled = true
                log("BRIDGE ГУ Mobis CCNC: passthrough отключаю, перекодирование принудительно", true)
            }
        }
    }

    // VW ID: по пресету либо по паре канал/производитель (кроме VW BT 1420); в лог только при включении.
    private fun updateVwId() {
        val was = huVw20082138
        val vwIdName = this.vwIdName
        val vwIdChannel = this.vwIdChannel
        // Recomputed on every call, so the flag can also drop back to false if the channel or name
        // changes. The carVwId preset overrides the pair. Both onHuInfo and onHuStatistic call
        // this because either can arrive first.
        huVw20082138 = carVwId || (vwIdName != null && vwIdChannel != null
                && vwIdName != "VW BT 1420"
                && (vwIdChannel == "20082138" || vwIdChannel == VW_ID_IDR_LIMIT_HUS[vwIdName]))
        // Logs only on the false-to-true transition, so repeated statistics do not spam the log.
        if (huVw20082138 && !was) {
            val source = if (carVwId) "пресет VW ID. UNYX" else "$vwIdChannel, $vwIdName"
            log("BRIDGE ГУ VW ID ($source): потолок битрейта по размеру IDR", true)
        }
    }

    fun onHuStatistic(channel: String?) {
        if (channel == "20022188") enableMobisNx4c()
        if (channel == "20622116") huDesayG6S = true
        if (channel == "20832125") huHondaVezel = true
        if (channel in TOYOTA_DESAY_CHANNELS) huToyotaDesay = true
        if (channel == "20772104") huHonda20772104 = true
        if (channel == "20032131" && !huKia20032131) {
            huKia20032131 = true
            log("BRIDGE ГУ Kia 20032131: LAUNCH_MODE_PHONE (кнопка трубки на руле) -> AA KEYCODE_CALL", true)
        }
        if (channel == "20622111" && !huMazda20622111) {
            huMazda20622111 = true
            log("BRIDGE ГУ Mazda 20622111: VIDEO_DATA режу на куски ≤ 15000 Б, потолок 1500 кбит/с", true)
        }
        if (channel == "21580005" && !huSemidriveX9) {
            huSemidriveX9 = true
            log("BRIDGE ГУ SEMIDRIVE X9 21580005: MEDIA_INFO повторяю через 0,7 с (обложка на приборке)", true)
        }
        if (channel == "20772122" && !huHonda20772122) {
            huHonda20772122 = true
            log("BRIDGE ГУ Honda 20772122: потолок битрейта 6000 кбит/с, срез по IDR > 450 КБ (h1235)", true)
        }
        if (channel == "20362105" && !huBonAuto20362105) {
            huBonAuto20362105 = true
            log("BRIDGE ГУ Bon-Auto 20362105: потолок битрейта 1000 кбит/с (h1111)", true)
        }
        when (channel) {
            "20082114",
            "20082120",
            "20082122",
            "20082134",
            "21290002" -> huVw20082120 = true
        }
        // A subset of the channels above that also gets the idle video heartbeat.
        if (channel == "20082114" || channel == "21290002") huIdleVideoHeartbeat = true
        if (channel == "20082122" && !huVwCns3_20082122) {
            huVwCns3_20082122 = true
            log(
                "BRIDGE ГУ VW CNS3 20082122: звонок по флажку сообщаю ГУ (MODULE_STATUS PHONE + TELE_STATE), MEDIA на паузу",
                true,
            )
        }
        if (channel == "20082114" && !huVwCns2Delphi) {
            huVwCns2Delphi = true
            log(
                "BRIDGE ГУ VW CNS2 Delphi 20082114: ответ ассистента в канал VR, антидребезг кнопки голоса",
                true,
            )
        }
        if (isHondaChannel(channel) && !huHonda) {
            huHonda = true
            log(
                "BRIDGE ГУ Honda (channel $channel): roadName под приборку, стрелки после SUBSCRIBE_START, перевзвод NAVI 0->1",
                true,
            )
        }
        // Overwritten by every statistic, including null, before the VW ID flag is recomputed.
        vwIdChannel = channel
        updateVwId()
    }

    private fun naviRaised() {
        naviRaisedAt = clockMs()
        naviShownSinceRaise = false
        // The flag-gated meta relay waits for a fresh subscribe after each raise.
        if (huHonda) meta.awaitSubscribe()
    }

    // Honda: перевзвод NAVI 0->1 перед SHOW; первый SHOW в течение 5 с после взвода не перевзводит.
    @Synchronized
    private fun rearmNavi() {
        if (!huHonda || huDesayG6S) return
        // Only the first SHOW within 5 s of a raise is skipped. The raise already happened, and
        // naviShownSinceRaise makes every later SHOW rearm. Example: raised at 1000 ms, SHOW at
        // 3000 ms is skipped, and the next SHOW at 3500 ms rearms.
        if (naviSent && !naviShownSinceRaise && clockMs() - naviRaisedAt < 5_000) {
            naviShownSinceRaise = true
            return
        }
        // The drop to 0 is sent only if 1 was sent before, so the very first arm goes straight to
        // 1.
        if (naviSent) link.sendModuleStatus(2, 0)
        // naviSent and the raise time are updated only when sending 1 succeeds.
        if (link.sendModuleStatus(2, 1)) {
            naviSent = true
            naviRaised()
            log("BRIDGE CarLife MODULE_STATUS NAVI 0->1 (Honda: перевзвод приборки перед SHOW)", true)
        }
    }

    fun onCarlifeClosed(from: CarlifeLink? = null) {
        // The mic router is told only when the current session was actually closed, not a stale
        // one.
        if (closeCarlife(from)) {
            mic.onCarlifeLost()
        }
    }

    // Закрытие устаревшего линка игнорируется; возвращает true, если закрыта текущая сессия.
    @Synchronized
    private fun closeCarlife(from: CarlifeLink?): Boolean {
        // Identity comparison with the current link. A late close from a replaced link must not
        // tear down the session that replaced it.
        if (from != null && from !== link) {
            log("BRIDGE закрытие старой CarLife-сессии, текущая уже другая: игнор", false)
            return false
        }
        carlifeStarted = false
        exitPending = false
        gotIdr = false
        telephonyCall = null
        callPausedAa = false
        spliceCancel("CarLife закрыт")
        resetAudio()
        stopTranscoderAsync()
        active = Source.PLACEHOLDER
        // After this point, module and touch sends go to NoLink until a new link is set.
        link = NoLink
        if (desktopInputEnabled) {
            touchDecimator.reset()
            touchPacer.reset()
            volumeSwipe.reset()
            railSwipe.reset()
        }
        synchronized(touchLock) {
            // CANCEL has to go out before the list is cleared, while touchLock is held. Otherwise
            // the peer keeps fingers that are down with no way to lift them.
            if (desktopInputEnabled && fingers.isNotEmpty()) peer?.let { sendFingers(it, 3, 0, "CANCEL") }
            fingers.clear()
        }
        log("BRIDGE CarLife закрыт (AA ${if (aaVideoSeen) "жива" else "без видео"}, держим)", true)
        return true
    }

    fun onCarlifeTouch(action: Int, x: Int, y: Int, px: Int = 0, py: Int = 0) {
        if (desktopInputEnabled) {
            val videoMode = this.videoMode
            // Volume and rail swipes get the event first. A true result means the gesture was
            // consumed and skips decimation.
            if (volumeSwipe.onTouch(
                    action, x, y, px, py, videoMode.outW, videoMode.outH, volumeSwipeEnabled,
                )
            ) {
                return
            }
            val railHidden = railHiddenProvider()
            // A null from the provider means the rail state is unknown. It is passed as a separate
            // flag, not as "not hidden".
            if (railSwipe.onTouch(action, x, y, px, py, videoMode.outW, videoMode.outH, railHidden != null, railHidden == true)) {
                return
            }
        }
        // CANCEL сбрасывает прореживание и пачки и уходит сразу.
        if (desktopInputEnabled && (action and 0xff) == 3) {
            // Both are reset before dispatch so no buffered MOVE is replayed after the cancel.
            touchDecimator.reset()
            touchPacer.reset()
            dispatchTouch(action, x, y, px, py)
            return
        }
        val every = touchDecimationProvider().every
        // The initial value 0 makes the first event log the setting. After that it logs only when
        // the setting changes.
        if (every != touchDecimationLogged) {
            touchDecimationLogged = every
            log(
                "BRIDGE тач: прореживание MOVE ${if (every > 1) "×$every" else "выкл"} (настройка)",
                true,
            )
        }
        touchDecimator.onTouch(action, x, y, px, py, every)
    }

    private fun routeTouch(action: Int, x: Int, y: Int, px: Int, py: Int) {
        if (huVwCns2Delphi) {
            touchPacer.onTouch(action, x, y, px, py)
            // Logged once, when the pacer detects its first burst.
            if (touchPacer.bursts == 1 && !touchPacerLogged) {
                touchPacerLogged = true
                log(
                    "BRIDGE тач: ГУ шлёт MOVE пачками, раздаю равномерно между пачками (h425)",
                    true,
                )
            }
        } else {
            dispatchTouch(action, x, y, px, py)
        }
    }

    private var spsCropSrc: ByteArray? = null
    private var spsCropDst: ByteArray? = null

    // Подменяет SPS в кадре на обрезанный; результат кэшируется по исходному SPS.
    private fun spsCrop(au: ByteArray): ByteArray {
        // Without a crop, the frame is returned as is, with no copy.
        if (videoMode.crop.isNone()) return au
        return SpsCrop.mapSps(au) { sps ->
            if (!Arrays.equals(sps, spsCropSrc)) {
                // The source is stored even if cropping returns null, so the same failing SPS is
                // not retried.
                spsCropSrc = sps
                spsCropDst = cropSps(sps, "")
            }
            // If cropping yields nothing, the original SPS is kept.
            spsCropDst ?: sps
        }
    }
}
