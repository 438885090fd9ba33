package com.torravel.headswap.aa

/** Мост AA -> CarLife: звук, голосовые сессии и подсказки навигации. */
class AaBridgeCore(
    private val log: (String, Boolean) -> Unit,
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {

    @Volatile private var link: CarlifeLink = object : CarlifeLink {
        override fun isConnected() = false
    }

    // --- состояние жизни сессии ---
    @Volatile private var huVwCns2Delphi = false
    private var huPausedAa = false

    // ---- прочие флаги сессии ----
    private var mediaPaused = false       // MEDIA поставлена на паузу нами
    private var mediaGuard = false        // MEDIA заблокирована на 300 мс после TTS STOP
    private var pendingMediaPause = false // пауза MEDIA отложена до снятия блокировки
    private var ttsPackets = 0            // пакеты голосового ответа VR в текущей сессии
    private var navVrPackets = 0          // пакеты подсказки навигации в VR
    private var audioDropped = 0L
    private var audioBytes = 0L
    @Volatile private var carlifeStarted = false
    private var voice = false             // голосовая сессия AA (status=1) открыта
    private var vrReply = false           // ответ на голос открыт (VR, 16к/1кан/16бит)
    private var navVr = false             // подсказка навигации открыта в VR
    private var desktopVoiceOn = false
    @Volatile private var voiceChunkProvider: () -> VoiceChunk = { VoiceChunk(null) }
    private var voiceChunkLogged = 0      // последний залогированный размер пакета
    @Volatile private var ttsPrerollProvider: () -> TtsPreroll = { TtsPreroll(null) }
    // CarLife-канал -> отправлен ли на нём INIT
    private val audioInited = HashMap<Int, Boolean>()

    private val ttsStopTimer = AudioTimer()

    private val navStopTimer = AudioTimer()

    private val ttsInitTimer = AudioTimer()

    private val ttsPending = ArrayList<ByteArray>() // накопленные PCM-пакеты TTS до выдачи
    private var ttsPendingChan = 0
    private var ttsPendingStop = false // AA-STOP пришёл, пока копили TTS

    private val mediaReleaseTimer = AudioTimer()

    private val voiceExitTimer = AudioTimer()

    @Synchronized
    override fun onAudioStop(chan: Int) {
        val cl = carlifeChannel(chan) ?: return
        log("BRIDGE AA audio STOP ch$chan", true)
        // This check comes before the vrReply and navVr branches, so a STOP on ch4 that arrives
        // while TTS is being buffered is always deferred.
        if (cl == 4 && ttsInitTimer.pending) {
            // TTS ещё копится — STOP выполним после выдачи накопленной речи
            ttsPendingStop = true
            log("BRIDGE TTS STOP после выдачи накопленной речи (${ttsPending.sumOf { it.size }} Б)", true)
            return
        }
        if (vrReply && cl == 4) {
            // конец ответа в голосовой сессии
            vrReply = false
            // An empty body on the VR channel is the STOP.
            link.sendAudio(5, 0x50004, ByteArray(0))
            log(String.format("BRIDGE CarLife VR STOP (0x%08x)", 0x50004), true)
            vrModuleOff("последний VR STOP после голосовой сессии")
            return
        }
        if (navVr && cl == 4) {
            // STOP подсказки откладываем: данные могут продолжиться
            if (!navStopTimer.pending) {
                log("BRIDGE h1318: подсказка VR STOP отложен на 1500 мс", true)
                // Only the first STOP starts the timer; later STOPs while it is pending do not
                // extend it. New hint data cancels it.
                navStopTimer.start(1500) { navStopNow() }
            }
            return
        }
        if (cl == 3) {
            // AA MEDIA STOP — пауза MEDIA (возможно отложенная)
            requestMediaPause("AA STOP ch$chan")
        } else if (audioInited[cl] == true && !ttsStopTimer.pending) {
            // STOP на канале, открытом INIT, — откладываем на 1500 мс
            log("BRIDGE CarLife TTS STOP отложен на 1500 мс", true)
            // A repeated STOP while the timer is pending does not restart it. A channel that never
            // got INIT ignores STOP.
            ttsStopTimer.start(1500) { ttsStopNow() }
        }
    }

    /** Речь AA в голосовой сессии — в CarLife VR (ch5): INIT на первом пакете, затем данные чанками. */
    private fun sendVrReply(chan: Int, pcm: ByteArray) {
        if (!vrReply) {
            // TTS on ch4 is stopped before the VR INIT so both are never open at once.
            if (audioInited[4] == true) stopAudio(4)
            if (!link.sendAudio(5, 0x50002, CarlifeAudio.initBody(16000, 1, 16))) {
                audioDropped++; return
            }
            vrReply = true; ttsPackets = 0
            log(String.format("BRIDGE CarLife VR INIT 16000Гц 1к 16бит (0x%08x): речь AA ch$chan " +
                    "в голосовой сессии", 0x50002), true)
        }
        val max = voiceChunkMax()
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            // A packet that fits in one chunk is sent without copying. Otherwise it is split; with
            // max 1024, a 2500 B packet goes out as 1024, 1024 and 452.
            val chunk = if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n)
            if (link.sendAudio(5, 0x50003, chunk)) audioBytes += n else audioDropped++
            off += n
        }
        AaState.audioBytes = audioBytes
        ttsPackets++
        if (ttsPackets <= 3) log("BRIDGE VR пакет #$ttsPackets: " + pcm.size + " Б", false)
    }

    /** Подсказка навигации — в CarLife VR (ch5). INIT только при открытии подсказки,
     *  дальше лишь дописываем данные; отложенный STOP отменяется новыми данными. */
    private fun sendNavViaVr(chan: Int, pcm: ByteArray) {
        // If a deferred STOP was pending, navVr is still true, so the hint continues without a
        // second INIT.
        if (navStopTimer.cancel()) {
            log("BRIDGE h1318: подсказка VR STOP отменён: данные ch$chan до истечения 1500 мс, INIT не повторяю", true)
        }
        if (!navVr) {
            if (audioInited[4] == true) {
                stopAudio(4)
            }
            if (!link.sendAudio(5, 0x50002, CarlifeAudio.initBody(16000, 1, 16))) { audioDropped++; return }
            navVr = true; navVrPackets = 0
            log("BRIDGE h1318: подсказка ch$chan -> CarLife VR INIT 16000Гц 1к 16бит", true)
            // тишина перед подсказкой (по умолчанию 400 мс)
            val preGoogle = ttsPrerollProvider().ms ?: 400
            if (preGoogle > 0) {
                sendTtsPreroll(preGoogle, 5, 0x50003,
                        "h1318: подсказка VR")
            }
        }
        val max = voiceChunkMax()
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            val chunk = if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n)
            if (link.sendAudio(5, 0x50003, chunk)) audioBytes += n else audioDropped++
            off += n
        }
        AaState.audioBytes = audioBytes
        navVrPackets++
        if (navVrPackets <= 3) {
            val (peak, rms) = CarlifeAudio.pcm16Stats(pcm)
            log("BRIDGE h1318: подсказка VR пакет #$navVrPackets: ${pcm.size} Б, peak=$peak rms=%.1f".format(rms) +
                    (if (peak == 0) " (ВСЕ НУЛИ)" else ""), false)
        }
    }

    /** Отложенный STOP подсказки: прошло 1500 мс без новых данных. */
    private fun navStopNow() = closeNavVr(null, true)

    /** Закрывает подсказку в VR; при moduleOff ещё и VR=0 и сброс INIT MEDIA. */
    private fun closeNavVr(why: String?, moduleOff: Boolean) {
        navStopTimer.cancel()
        if (navVr) {
            navVr = false
            link.sendAudio(5, 0x50004, ByteArray(0)) // STOP на канале VR — завершаем подсказку
            log("BRIDGE h1318: подсказка VR STOP" +
                    (if (why != null) " ($why)" else ""), true)
            // VR=0 is withheld while a voice session or the desktop voice panel is open. With
            // moduleOff=false, as on voice session start, it is never sent.
            if (moduleOff && (desktopVoiceOn || voice)) {
                log("BRIDGE h1318: VR=0 после подсказки не шлю: " +
                        (if (voice) "голосовая сессия AA" else "панель Алисы открыта"), true)
            } else if (moduleOff && link.sendModuleStatus(4, 0)) {
                log("BRIDGE h1318: CarLife MODULE_STATUS VR=0 (после подсказки)", true)
            }
            // Clearing the MEDIA INIT flag makes the next media data send INIT again.
            if (moduleOff && audioInited[3] == true) {
                audioInited.put(3, false)
                log("BRIDGE h1318: после подсказки MEDIA поднимется через INIT на первых данных", true)
            }
        }
    }

    /** VR=0 (модуль голоса CarLife) — только на Delphi и только если ни одна VR-сессия не открыта. */
    private fun vrModuleOff(why: String) {
        // VR=0 goes out only when none of the three VR states is open.
        if (huVwCns2Delphi && !voice && !vrReply && !navVr && link.sendModuleStatus(4, 0)) {
            log("BRIDGE CarLife MODULE_STATUS VR=0 ($why)", true)
        }
    }

    /** status=1 — старт голосовой сессии, 2 — выход (отложен на 500 мс, новый старт его отменяет). */
    override fun onVoiceSession(status: Int) {
        synchronized(this) {
            when (status) {
            1 -> {
                // True when an exit was pending. voice is then still true, so only the
                // cancellation is logged.
                val blade = voiceExitTimer.cancel()
                if (!voice) {
                    voice = true
                    log("BRIDGE голосовая сессия: старт, MEDIA на паузу, данные MEDIA не пересылаю", true)
                    requestMediaPause("голосовая сессия")
                    closeNavVr("старт голосовой сессии", false)
                } else if (blade) {
                    log("BRIDGE голосовая сессия: выход отменён (снова status=1)", true)
                }
            }
            2 -> {
                // A repeated status=2 does not restart the 500 ms exit, and it is ignored when no
                // session is open.
                if (voice && !voiceExitTimer.pending) {
                    voiceExitTimer.start(500) {
                        voice = false
                        log("BRIDGE голосовая сессия: выход, MEDIA поднимется через " +
                                "INIT на первых данных", true)
                        vrModuleOff("выход из голосовой сессии")
                    }
            }}
            else -> log("BRIDGE голосовая сессия: status=$status не знаю, игнор", false)
        }}
    }

    /** MEDIA нельзя паузить, пока открыт TTS (ch4) или держится mediaGuard. */
    private fun mediaBlocked(): Boolean {
        // Blocked while ch4 has an INIT or during the 300 ms after TTS STOP.
        return audioInited[4] == true || mediaGuard
    }

    /** Пауза MEDIA; если MEDIA заблокирована — откладывается до TTS_STOP+300 мс. */
    private fun requestMediaPause(why: String) {
        // MEDIA is not running, so any deferred pause is dropped too.
        if (audioInited[3] != true) { pendingMediaPause = false; return } // медиа и так не идёт
        if (mediaBlocked()) {
            pendingMediaPause = true
            log("BRIDGE MEDIA пауза отложена ($why): TTS занят, применю после TTS_STOP+300 мс", true)
            return
        }
        pendingMediaPause = false
        pauseMedia(why)
    }

    private fun pauseMedia(why: String) {
        // Cleared first, so later pause requests return early and the next media data starts with
        // INIT.
        audioInited.put(3, false)
        mediaPaused = true
        link.sendAudio(3, 0x30003, ByteArray(0)) // PAUSE на канале медиа
        log(String.format("BRIDGE CarLife MEDIA PAUSE (0x%08x), $why", 0x30003), true)
        musicStatus(0)
    }

    /** Размер пакета голоса из настройки либо null; на Delphi без настройки — 1024. */
    private fun voiceChunkOverride(): Int? {
        val v = voiceChunkProvider().bytes
        // An explicit setting always wins. Without one, Delphi gets 1024; otherwise callers fall
        // back to 10240 for speech or 4096 for pre-roll.
        return v ?: if (huVwCns2Delphi) 1024 else null
    }

    private fun voiceChunkMax(): Int {
        val max = voiceChunkOverride() ?: VOICE_CHUNK_MAX
        // Logs only when the size changes, not on every packet.
        if (max != voiceChunkLogged) {
            voiceChunkLogged = max
            log("BRIDGE голос: пакеты по $max Б (" +
                    (if (voiceChunkProvider().bytes != null) "настройка" else "авто ГУ") + ")", true)
        }
        return max
    }

    /** Тишина длительностью ms сразу после INIT. */
    private fun sendTtsPreroll(ms: Int, ch: Int = 4, type: Int = 0x40003, who: String = "TTS") {
        // Each millisecond of 16 kHz mono 16-bit audio is 32 bytes, so 400 ms gives 12800 B. The
        // `and 1.inv()` clears the low bit so the buffer holds whole samples.
        val pcm = ByteArray(ms * 32000 / 1000 and 1.inv()) // 16 кГц, 1 канал, 16 бит; чётное число байт
        val max = voiceChunkOverride() ?: 4096
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            if (!link.sendAudio(ch, type, pcm.copyOfRange(off, off + n))) {
                // Reports how much silence was sent before the queue refused. For example, off =
                // 8192 gives 256 ms. The rest of the pre-roll is dropped, not retried.
                log("BRIDGE $who пре-ролл: очередь полна, отправлено ${off * 1000 / 32000} из $ms мс", true); return
            }
            off += n
        }
        log("BRIDGE $who пре-ролл $ms мс тишины (${pcm.size} Б) после INIT", true)
    }

    /** Выдаёт накопленную речь TTS и, если за это время пришёл STOP, выполняет его. */
    private fun flushTtsPending() {
        // The buffer and the stop flag are taken and reset before replay, so the loop works on its
        // own copy.
        val buffered = ttsPending.toList()
        ttsPending.clear()
        val stop = ttsPendingStop
        ttsPendingStop = false
        log("BRIDGE TTS: выдаю накопленную речь ${buffered.sumOf { it.size }} Б (" +
                "${buffered.size} пакетов)", true)
        buffered.forEach { onAudioData(ttsPendingChan, it, 0L) }
        // The deferred STOP runs only after every buffered packet has been replayed, which keeps
        // the AA order.
        if (stop) onAudioStop(ttsPendingChan)
    }

    /** Сбрасывает накопленную речь TTS без выдачи. */
    private fun dropTtsPending() {
        ttsInitTimer.cancel()
        ttsPending.clear()
        ttsPendingStop = false
    }

    /** STOP TTS; MEDIA блокируется ещё на 300 мс, затем выполняется отложенная пауза. */
    private fun ttsStopNow() {
        stopAudio(4)
        // The guard is set before the timer, so pause requests during those 300 ms are deferred.
        mediaGuard = true
        mediaReleaseTimer.start(300L) { // TTS_STOP + 300 мс
            mediaGuard = false
            // The deferred pause applies only if MEDIA is still inited when the guard lifts.
            if (pendingMediaPause) { pendingMediaPause = false
                if (audioInited[3] == true) pauseMedia("отложенная пауза после TTS") }
        }
    }

    /** Мьют медиа во время звонка (только Delphi, сессия CarLife запущена, AA не на паузе). */
    @Synchronized
    private fun muteMediaOnCall(why: String) {
        if (!huVwCns2Delphi || huPausedAa || !carlifeStarted) return
        val call = currentCall()
        // No call means nothing to mute.
        if (call == PhoneCall.IDLE) return   // звонка нет — мьютить нечего
        muteMedia(call, why)
    }

    companion object {
        private const val VOICE_CHUNK_MAX = 10_240
    }
}
