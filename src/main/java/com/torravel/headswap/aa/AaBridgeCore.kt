/*
 * Bridges an AA phone session to a head-unit link (CarlifeLink). AA video, audio, mic and media or
 * navigation metadata arrive through the sink interfaces, while touches, hard keys and keyframe
 * requests go back to the AaPeer. Video reaches the link in one of three forms: a placeholder
 * text, AA H.264 passed through (optionally with a cropped SPS and own IDRs built from a reference
 * decoder), or the output of a transcoder or desktop surface encoder. Most state is guarded by
 * this object's monitor, finger tracking uses touchLock, and timer callbacks take the monitor too.
 * A session runs onCarlifeAttached, then onCarlifeStart and periodic tick calls, and ends with
 * onCarlifeClosed or onAaEnded.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB
import com.torravel.headswap.Ch
import com.torravel.headswap.Msg
import java.util.Arrays
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The log lambda takes a message and a flag that this code sets to true for state changes and to
 * false for per-frame or sampled messages. Both clocks default to System.nanoTime, so they are
 * monotonic. A null micSchedule or audioSchedule makes the bridge create its own daemon
 * single-thread scheduler on first use. The three status texts are shown as placeholders. link
 * starts as NoLink, meaning no session is attached.
 */
class AaBridgeCore(
    private val log: (String, Boolean) -> Unit,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    /**
     * Monotonic microseconds, independent of clockMs. Values from the two clocks must never be
     * compared or subtracted from each other.
     */
    private val clockUs: () -> Long = { System.nanoTime() / 1_000 },
    micSchedule: ((Long, Runnable) -> MicTimerHandle)? = null,
    audioSchedule: ((Long, Runnable) -> MicTimerHandle)? = null,
    private val connectingText: String = TEXT_CONNECTING,
    private val waitingText: String = TEXT_WAIT_FRAME,
    private val disconnectedText: String = TEXT_AA_LOST,
    val startServerText: String = TEXT_START_SERVER,
    link: CarlifeLink = NoLink,
    videoMode: VideoGeometry = VideoMode.DEFAULT,
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {

    /**
     * Which source currently feeds the CarLife video.
     */
    enum class Source { PLACEHOLDER, AA }

    /**
     * Volatile because it is read from threads other than the one that assigns it. NoLink stands
     * in for null; checks compare by identity against it.
     */
    @Volatile private var link: CarlifeLink = link
    // Becomes AA when the link accepts the first IDR, whether from passthrough or from the
    // encoder. It goes back to PLACEHOLDER on close or when AA ends. While it is PLACEHOLDER,
    // showStatus pushes text and the first frame goes out through sendVideoTakeover instead of
    // sendVideo.
    private var active: Source = Source.PLACEHOLDER
    // Last text handed to the link, so that showStatus can skip repeats. onCarlifeAttached clears
    // it, so a newly attached link receives the first status.
    private var placeholderText: String? = null
    // Time of the last requestKeyFrame. tickLocked, onNeedAaKeyFrame and the delayed one-shot
    // request all stamp and read it, so the KEYFRAME_RETRY_MS spacing holds across all of them.
    private var lastKeyframeRequest = NEVER
    // Time the last IDR reached the link from any path (passthrough, encoder or own IDR).
    // spliceDue waits spliceMs after it before another own IDR may be built.
    private var lastIdrSentMs = NEVER

    // Volatile because touch mapping and the swipe checks read it outside the monitor.
    // configureDesktopVideo replaces it.
    @Volatile var videoMode: VideoGeometry = videoMode
    // Gates onEncoderFrame. It opens when the transcoder feeds its first AA IDR, or when the
    // desktop surface reports ready and the head unit is not paused. It closes on restart, on stop
    // and, on the desktop surface path, on PAUSE.
    private var outputEnabled = false

    // Callbacks queued by stopDesktopSurface. finishDesktopSurfaceStop drains them once and sets
    // desktopSurfaceStopComplete, after which each new call runs its callback at once on a fresh
    // thread.
    private val desktopSurfaceStopCallbacks = ArrayList<() -> Unit>()
    private var desktopSurfaceStopComplete = false
    // Encoders whose surface was taken away, keyed by generation. An entry is stopped only after
    // its generation also appears in closedSurfaceProducers. While any entry remains, the stop
    // cannot complete and startDesktopSurfaceEncoder's worker refuses to build a new encoder.
    private val retiredSurfaceEncoders = LinkedHashMap<Long, RetiredSurfaceEncoder>()
    // Generations whose producer has confirmed closing, either through
    // desktopSurfaceProducerClosed or through a normal return of onSurfaceClosing.
    private val closedSurfaceProducers = HashSet<Long>()

    @Volatile private var disposed = false

    // Counts AA frames discarded through drop(). dropLogged counts the same events separately, to
    // throttle the log.
    var dropped = 0L
        private set
    private var dropLogged = 0L
    var idrSent = 0L
        private set
    // How many AA P-frames spliceReplaceNow may withhold before an own IDR. At 0 it goes straight
    // to the replace-or-pass step. Example: with 2, the first two eligible frames are collected
    // and the third can become spliceReplaced.
    internal var spliceDrop = 0
    private val idrThrottle = IdrThrottle(stableMs = 50_000, maxIdrMbps = 2L)
    private val hondaIdrGuard = IdrSizeGuard(limit = HONDA_20772122_IDR_HARD_LIMIT)
    private val spliceStats = SpliceStats()

    @Volatile private var usbAudioEnabled = false

    // Time of the last NAVI=1. sendTts delays TTS INIT until TTS_INIT_AFTER_NAVI_MS after it, and
    // rearmNavi treats the first SHOW within NAVI_REARM_FRESH_MS as already covered.
    private var naviRaisedAt = NEVER

    private var lastLaunchPhoneMs = NEVER

    private var huGear = -1

    // Each provider is read on every use, so a changed setting applies to the next packet. A null
    // hz, bytes or ms in the returned value falls back to the default this class picks for the
    // head unit.
    @Volatile var musicRateProvider: () -> MusicRate = { MusicRate.DEFAULT }

    // mediaRateLogged, mediaChunkLogged and voiceChunkLogged keep the last value logged, so a line
    // appears only when the effective value changes.
    private var mediaRateLogged = 0

    @Volatile var mediaChunkProvider: () -> MediaChunk = { MediaChunk.DEFAULT }

    private var mediaChunkLogged = 0

    @Volatile var voiceChunkProvider: () -> VoiceChunk = { VoiceChunk.DEFAULT }

    private var voiceChunkLogged = 0

    @Volatile var ttsPrerollProvider: () -> TtsPreroll = { TtsPreroll.DEFAULT }

    @Volatile var navChannelProvider: () -> NavChannel = { NavChannel.DEFAULT }

    // Maps a link channel to whether INIT was sent and not yet undone by STOP or PAUSE; a missing
    // key reads as false. resetAudio clears it without telling the link.
    private val audioInited = HashMap<Int, Boolean>()
    // Last data time per link channel. The first put returns null, which triggers the first-data
    // log line. Nothing in this class clears it, so that line appears once per channel for the
    // bridge's life.
    private val audioLogged = HashMap<Int, Long>()

    private val equalizer = Equalizer()
    // Last equalizer settings applied. They are compared by equals, so the equalizer is updated
    // only when the settings change.
    private var eqLogged: EqSettings? = null
    var eqProvider: () -> EqSettings = { EqLive.settings }

    /**
     * Lazy so the timer thread is started only when audio first schedules something. With
     * PUBLICATION the initializer may run on racing threads, but only one stored executor is ever
     * returned.
     */
    private val audioTimerLazy: Lazy<ScheduledExecutorService> =
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            // Daemon thread, so a pending timer does not keep the process alive.
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "aa-audio-timer").apply { isDaemon = true }
            }
        }
    /**
     * cancel(false) only stops a task that has not started yet. A callback that is already running
     * finishes normally. After shutdown the handle cancels nothing.
     */
    private val audioSched: (Long, Runnable) -> MicTimerHandle = audioSchedule ?: { delay, task ->
        try {
            // Reading the lazy value here means the first scheduled task starts the thread.
            val f = audioTimerLazy.value.schedule(task, delay, TimeUnit.MILLISECONDS)
            MicTimerHandle { f.cancel(false) }
        } catch (e: RejectedExecutionException) {
            // A rejected task never runs. The returned handle does nothing, so a caller that later
            // cancels it sees no error.
            MicTimerHandle { }
        }
    }

    /**
     * Timer callbacks run under this bridge's lock, like the entry points that start the timers.
     */
    private val audioTimerSched: (Long, Runnable) -> MicTimerHandle = { delay, task ->
        audioSched(delay, Runnable { synchronized(this) { task.run() } })
    }

    // These timers share audioTimerSched, so their callbacks run on the timer thread under this
    // object's monitor. ttsInitTimer is built with initAndroidTts as its action, and sendTts
    // starts it with only a delay.
    private val ttsStopTimer = AudioTimer(audioTimerSched)
    private val navStopTimer = AudioTimer(audioTimerSched)
    private val ttsInitTimer = AudioTimer(audioTimerSched) { initAndroidTts() }

    // Speech packets buffered while TTS INIT waits after a fresh NAVI=1. They are replayed through
    // onAudioData with ttsPendingChan. ttsPendingStop records a STOP that arrived in the meantime,
    // so that it runs after the replay.
    private val ttsPending = ArrayList<ByteArray>()
    private var ttsPendingChan = 0
    private var ttsPendingStop = false

    // Spreads batched MOVE events evenly. routeTouch uses it only when huVwCns2Delphi is set, and
    // its output goes to dispatchTouch.
    private val touchPacer = TouchBurstPacer(clockMs, audioSched) { action, x, y, px, py -> dispatchTouch(action, x, y, px, py) }
    @Volatile var touchDecimationProvider: () -> TouchDecimation = { TouchDecimation.DEFAULT }
    // First stage after the swipe checks. It thins MOVE events to every Nth one, with N from
    // touchDecimationProvider, and hands the rest to routeTouch.
    private val touchDecimator = TouchDecimator { action, x, y, px, py -> routeTouch(action, x, y, px, py) }
    @Volatile var volumeSwipeProvider: () -> Boolean = { false }
    // The first callback runs when the two-finger edge gesture is recognised. It clears both touch
    // stages and sends CANCEL (action 3) to AA, so the gesture does not also act as a touch. The
    // second callback applies the volume delta to desktopMedia when one is set, and only logs
    // otherwise.
    private val volumeSwipe = VolumeSwipe(
        {
            log("BRIDGE тач: два пальца у правого края - жест громкости, касание отменяю", true)
            touchDecimator.reset()
            touchPacer.reset()
            dispatchTouch(3, 0, 0, 0, 0)
        },
        { delta ->
            val media = desktopMedia
            if (media == null) {
                log("BRIDGE громкость ${if (delta > 0) "+" else ""}$delta: плеера рабочего стола нет", true)
            } else {
                log("BRIDGE громкость ${if (delta > 0) "+" else ""}$delta -> ${media.adjustVolume(delta)}", true)
            }
        },
    )
    /**
     * null means the rail state is unknown, which keeps the rail gesture off.
     */
    @Volatile var railHiddenProvider: () -> Boolean? = { null }
    @Volatile var railToggle: (Boolean) -> Unit = { }
    // Same cancel-then-act pattern as volumeSwipe. The action callback passes the requested hidden
    // state to railToggle.
    private val railSwipe = RailSwipe(
        {
            log("BRIDGE тач: свайп рейки, касание отменяю", true)
            touchDecimator.reset()
            touchPacer.reset()
            dispatchTouch(3, 0, 0, 0, 0)
        },
        { hide ->
            log("BRIDGE рейка лаунчера: " + if (hide) "скрываю" else "показываю", true)
            railToggle(hide)
        },
    )
    // Volatile because onCarlifeTouch runs without the monitor. It holds the last decimation
    // factor logged.
    @Volatile private var touchDecimationLogged = 0
    @Volatile var dupDownFilterProvider: () -> DupDownFilter = { DupDownFilter.DEFAULT }

    // Releases mediaGuard MEDIA_AFTER_TTS_MS after a TTS STOP and applies a pause that was
    // deferred meanwhile.
    private val mediaReleaseTimer = AudioTimer(audioTimerSched)

    // Delays leaving the voice session by VOICE_EXIT_DELAY_MS. A new status=1 cancels it.
    private val voiceExitTimer = AudioTimer(audioTimerSched)

    // lastHuResumeMs is when a MUSIC=1 last led to a play key or player resume; for
    // HU_RESUME_ANSWER_MS after it, music control keeps answering true. lastUserInputMs is stamped
    // by touches, hard keys and those resumes. It tells user actions apart from automatic playback
    // and stops.
    private var lastHuResumeMs = NEVER
    @Volatile private var lastUserInputMs = -USER_INPUT_WINDOW_MS

    // Debounces the voice key on huVwCns2Delphi by VOICE_KEY_DEBOUNCE_MS.
    @Volatile private var lastVoiceKeyMs = NEVER

    // Call state from HFP indications, used only when huHyundaiCn7 is set. While a call runs, or
    // for CN7_CALL_HOLD_MS after it ends, cn7CallHold keeps a playing desktop player from lifting
    // the media pause.
    private var cn7CallActive = false
    private var cn7HoldLogged = false
    private var cn7CallEndMs = NEVER

    // These timestamps stay at NEVER until their event. An HFP connect opens the autoplay window.
    // lastPauseKeyMs marks our own pause key. lastDesktopPlayCheckMs rate-limits polling of the
    // desktop player. lastExternalStopMs marks an AA stop that came neither from us nor from the
    // user.
    private var lastHfpConnectMs = NEVER
    private var lastPauseKeyMs = NEVER
    private var lastDesktopPlayCheckMs = NEVER
    private var lastExternalStopMs = NEVER

    /**
     * The lambdas read the fields on every call, so the relay follows later link swaps and flag
     * changes (this.link: in initializers a bare link is the constructor parameter).
     */
    private val meta = MetaRelay(
        log,
        clockMs,
        { this.link },
        { carlifeStarted && this.link !== NoLink },
        { routeNavi(it) },
        { musicByState(it) },
        { rearmNavi() },
        { huHonda },
    )
    // Read by the mic router and by currentCall each time they are needed, so setting changes
    // apply at once.
    @Volatile var micModeProvider: () -> MicMode = { MicMode.AUTO }
    @Volatile var phoneCallProvider: () -> PhoneCall = { PhoneCall.IDLE }
    // Started on the first mic timer, like the audio timer, on a daemon thread.
    private val micTimerLazy: Lazy<ScheduledExecutorService> =
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "aa-mic-timer").apply { isDaemon = true }
            }
        }
    // The router receives the mic mode, whether a link session is running, a way to ask the link
    // for head-unit recording, the phone mic, and a sink that sends PCM with its timestamp to the
    // current peer. The lambdas read fields at call time, so they follow changes of peer, link and
    // phoneMic.
    private val mic = AaMicRouter(
        log,
        { micModeProvider() },
        { carlifeStarted && this.link !== NoLink },
        { on -> this.link.requestMicRecord(on) },
        { phoneMic },
        { pcm, tsUs -> peer?.sendMicPcm(pcm, tsUs) },
        micSchedule ?: { delay, task ->
            val f = micTimerLazy.value.schedule(task, delay, TimeUnit.MILLISECONDS)
            MicTimerHandle { f.cancel(false) }
        },
        clockMs,
        clockUs,
    )
    // Tracks a pause of BT music made for the assistant. assistantHoldTimer rechecks resumeInMs
    // until the play key is due.
    private val assistantHold = AssistantMusicHold()
    private val assistantHoldTimer = AudioTimer(audioTimerSched) { onAssistantHoldTimer() }
    // The default reads audioViaUsb at call time, so it follows setUsbAudioEnabled and the head
    // unit's feature config.
    @Volatile var audioViaHuProvider: () -> Boolean = { audioViaUsb }

    // Kept separate from the monitor because dispatchTouch runs without the monitor and the peer
    // setter also needs it. It guards fingers, touchDown, lastDownMs and dupDowns.
    private val touchLock = Any()
    private var lastDownMs = NEVER
    // Holds at most two fingers, because POINTER_DOWN adds a second one only while fewer than two
    // are tracked.
    private val fingers = ArrayList<Finger>()
    private var touchDown = false
    private var dupDowns = 0

    /**
     * NEVER means the one-shot keyframe request after the first IDR is not armed.
     */
    private var spsCropKickAt = NEVER
    // Time of the session's first IDR. An own IDR sent later (spliceLastSentAt greater than it)
    // makes the one-shot keyframe request unnecessary. spsCropKickDeferred allows a single
    // SPLICE_KICK_GRACE_MS postponement.
    private var spsCropKickBase = 0L
    private var spsCropKickDeferred = false
    // spsCrop caches the last source SPS and its cropped result, so the rewrite runs only when AA
    // changes its SPS.
    private var spsCropSrc: ByteArray? = null
    private var spsCropDst: ByteArray? = null
    private var stubCropSrc: ByteArray? = null
    private var stubCropDst: ByteArray? = null

    // spliceNotBefore, spliceBackoffUntil and spliceSendBackoffUntil are times before which
    // spliceDue refuses. They are set after failed or blocked attempts, after repeated missing
    // pictures, and after the link refuses an own IDR.
    private var spliceNotBefore = NEVER
    // spliceHeld collects AA frames that arrive while a held splice is pending. spliceDropped
    // collects frames withheld just before the own IDR. Both are passed on in order when the
    // splice ends or is cancelled.
    private val spliceHeld = ArrayList<ByteArray>()
    private val spliceDropped = ArrayList<ByteArray>()
    // Models the head unit's playback queue from the send times reported by LatencyStats.sent.
    // LatencyStats logs its delay.
    private val guModel = GuQueueModel()
    private val latStats = LatencyStats()
    private var spliceLastSentAt = NEVER
    private var spliceBackoffUntil = NEVER
    private var spliceSendBackoffUntil = NEVER

    // The splicer is created on the first tracked frame and reset when AA ends. If spliceExecutor
    // is set, it runs the IDR build; otherwise the build runs on the tick thread. spliceSlicePool
    // is created on the first build when none was supplied.
    private var splicer: IdrSplicer? = null
    var spliceExecutor: Executor? = null
    var spliceSlicePool: ExecutorService? = null
    // True while a build runs outside the monitor. spliceRun will not start a second build, and
    // spliceTick's missing-picture timeout skips the pending splice meanwhile.
    private var spliceBuilding = false
    private var spliceHold = false
    // spliceMisses counts pending splices in a row whose picture never came. At SPLICE_MAX_MISSES
    // a SPLICE_BACKOFF_MS pause starts and the count restarts. spliceSendFails lengthens the send
    // backoff and resets on a successful send.
    private var spliceMisses = 0
    private var spliceBackoffs = 0
    private var spliceSendFails = 0
    // A non-null reason turns splicing off. spliceDue, spliceWorks and spliceCheckStall all check
    // it, and nothing in this class sets it back to null.
    private var spliceDisabled: String? = null
    private var spliceBlockLogged: String? = null
    private var spliceDroppedAt = 0L
    private var splicePendingAt = 0L
    private var spliceReplaced: ByteArray? = null
    // spliceLastSeq is the splicer's sequence after the latest frame. splicePendingSeq is 0 when
    // no own IDR is pending; otherwise it is the sequence whose decoded picture the IDR will be
    // built from. spliceMs is the minimum gap between IDRs, and 0 turns splicing off.
    @Volatile private var spliceLastSeq = 0L
    @Volatile var spliceMs = 0L
    @Volatile private var splicePendingSeq = 0L

    // Counters behind the periodic stats line. The lastStats fields hold the values at the
    // previous line, so each report shows deltas.
    private var aaFrames = 0L
    private var mediaGateDrops = 0L
    private var aaVideoSeen = false
    private var lastAaFrameAt = 0L
    private var lastStatsAt = 0L
    private var lastStatsAaFrames = 0L
    private var lastStatsSent = 0L
    var audioBytes = 0L
        private set
    var audioDropped = 0L
        private set
    private var encDropped = 0L
    private var lastStatsIdrRequests = 0L
    private var navVrPackets = 0
    private var ttsPackets = 0

    // aaConfig holds AA's normalized SPS/PPS from CODEC_CONFIG and is glued in front of IDRs that
    // lack them. encCsd plays the same role for encoder output.
    private var aaConfig: ByteArray? = null
    private var encCsd: ByteArray? = null
    private var builder: IdrBuilder? = null
    // gotIdr means the passthrough or decoder side has an unbroken reference chain that starts at
    // an IDR; a refused frame or a restart clears it. outGotIdr means the same for encoder output.
    private var gotIdr = false
    private var outGotIdr = false
    var sent = 0L
        private set
    var keyframeRequests = 0
        private set
    private var overflowIdrRequests = 0L
    private var waitSince = 0L
    // Limits the delayed second keyframe request to one per START.
    private var sessionKickDone = false

    // Holds either the AA decoder-encoder or the desktop surface encoder. When it is non-null,
    // video goes through it instead of passthrough.
    private var transcoder: VideoTranscoder? = null
    // Turning this on also switches splicing off through spliceOn. Several head-unit detections
    // force it on.
    @Volatile var transcodeEnabled = false
    @Volatile var videoLimitedRange = false
    private var resampler: MusicResampler? = null

    /** Setting a new peer drops tracked fingers and pushes the current night mode to it. */
    @Volatile var peer: AaPeer? = null
        set(v) {
            synchronized(touchLock) {
                field = v
                fingers.clear()
            }
            // Night mode goes out after the lock is released; THEME_DARK is sent as true.
            v?.sendNightMode(huTheme == THEME_DARK)
        }
    @Volatile private var phoneAssistant: (() -> Unit)? = null
    @Volatile var phoneMic: PhoneMic? = null
    @Volatile private var telephonyCall: PhoneCall? = null

    // Head-unit flags set from onHuInfo and onHuStatistic. This class only ever sets them to true,
    // except huVw20082138, which updateVwId recomputes. They are volatile because properties such
    // as huReportsCalls read them without the monitor.
    @Volatile var huHonda = false
        private set
    @Volatile var huHonda20772104 = false
        private set
    @Volatile var huHondaVezel = false
        private set
    @Volatile var huHonda20772122 = false
    @Volatile var huVw20082120 = false
        private set
    @Volatile var huVw20082138 = false
        private set
    @Volatile var huVwBt1420 = false
    @Volatile var huVwCns2Delphi = false
    @Volatile var huVwCns3_20082122 = false
    @Volatile var huKia20032131 = false
        private set
    @Volatile var huHyundaiCn7 = false
        private set
    @Volatile var huToyotaDesay = false
        private set
    @Volatile var huBonAuto20362105 = false
        private set
    @Volatile var huMobisNx4c = false
        private set
    @Volatile var huDesayG6S = false
        private set
    @Volatile var huMazda20622111 = false
        private set
    @Volatile var huSemidriveX9 = false
        private set
    @Volatile var huPioneerRm56 = false
        private set
    @Volatile var huIdleVideoHeartbeat = false
    @Volatile var carVwId = false
    private var vwIdChannel: String? = null
    private var vwIdName: String? = null

    // Set when the head unit reports transmission mode 1. From then on audioViaUsb is false, since
    // nothing in this class clears it.
    @Volatile private var btAudio = false

    // Passed to the geometry's densityFor when the surface encoder starts. configureDesktopVideo
    // sets it.
    @Volatile var densityOverride = 0
    @Volatile var desktopInputEnabled = false
    @Volatile var desktopMedia: DesktopMedia? = null
    @Volatile var mapHomeKey = false
    @Volatile var huTheme = 0
        private set
    @Volatile var crvDesktopPacing = false
    @Volatile var desktopSurfaceEnabled = false
        private set
    @Volatile var desktopVideoError: String? = null
        private set
    // desktopSurfaceGeneration is 0 when no surface is current. desktopSurfaceSequence only grows,
    // so each surface gets a fresh generation starting at 1 and callbacks from an old one can be
    // recognised.
    private var desktopSurfaceExecutor: ExecutorService? = null
    private var desktopSurfaceListener: DesktopSurfaceListener? = null
    // Covers the gap while the worker builds the encoder. It blocks a second creation and holds
    // off the stop's completion.
    private var desktopSurfaceCreating = false
    // Encoder frames are dropped until the encoder's SPS has been checked against the output size.
    // desktopSurfaceFirstFrame makes onFirstFrame fire once per generation.
    private var desktopSurfaceCsdVerified = false
    private var desktopSurfaceFirstFrame = false
    private var desktopSurfaceReady = false
    private var desktopSurfaceStopped = false
    private var desktopSurfaceGeneration = 0L
    private var desktopSurfaceSequence = 0L
    /** The launcher's assistant panel is open on the desktop (DesktopKeys.voiceStatus). */
    @Volatile var desktopVoiceOn = false

    // huPausedAa means AA media is held back because the head unit left for its own source or a
    // call muted it. callPausedAa marks the call case, so that only the end of the call lifts it.
    // resumeOnHuMusic means the bridge paused a playing player and may resume it on MUSIC=1.
    private var huPausedAa = false
    private var callPausedAa = false
    private var mediaPaused = false
    // mediaGuard blocks a MEDIA pause right after TTS stops. pendingMediaPause is a pause
    // requested while it was blocked.
    private var mediaGuard = false
    private var pendingMediaPause = false
    private var resumeOnHuMusic = false
    // voice marks an AA voice session. vrReply means its speech is open on the VR channel. navVr
    // means a navigation prompt is open on VR. exitPending means an exit to the desktop is waiting
    // for the head unit's PAUSE.
    private var voice = false
    private var vrReply = false
    private var navVr = false
    private var exitPending = false
    // routeNaviHeld means a route wants NAVI=1. ttsNaviHeld means a TTS prompt started while NAVI
    // was up. naviEndPending means the route ended during TTS, so NAVI=0 waits for TTS to stop.
    private var routeNaviHeld = false
    private var ttsNaviHeld = false
    private var naviEndPending = false
    @Volatile private var carlifeStarted = false
    private var carlifePaused = false
    @Volatile var marginsAtBottom = false
    // naviSent means NAVI=1 is up on the link. naviShownSinceRaise lets the first SHOW after a
    // fresh raise skip the rearm.
    private var naviSent = false
    private var naviShownSinceRaise = false

    @Volatile var expectFeatureConfig = false
    @Volatile var featureConfigSeen = false
    @Volatile private var touchPacerLogged = false

    // Decodes AA frames into the reference pictures the splicer builds from. It is created on the
    // first tracked frame and stopped and reset when AA ends.
    private var refDecoder: RefPictureDecoder? = null
    /**
     * A factory that returns null marks the reference decoder as unavailable for this bridge.
     */
    @Volatile var refDecoderFactory: ((RefPictureSink) -> RefPictureDecoder?)? = null
    private var refDecoderFailed = false

    // refPic and refPicSeq are written by the decoder callback outside the monitor. refOutSeq is
    // the decoder's latest output sequence and measures its lag. refLagOutSeq and refLagSince
    // track how long that output has not moved.
    @Volatile private var refPic: IdrSplice.Picture? = null
    @Volatile private var refPicSeq = 0L
    @Volatile private var refOutSeq = 0L
    private var refLagOutSeq = 0L
    private var refLagSince = NEVER

    /**
     * Gap between the last two AA frames; Long.MAX_VALUE for the first one.
     */
    private var aaFrameGapMs = 0L

    // Can be repeated with the same listener. It also turns on desktop input and transcoding. If
    // START has already come, the surface encoder starts now; otherwise onCarlifeStart starts it.
    // It throws after a stop until rearmDesktopSurfaceAfterStop succeeds, and while an AA
    // transcoder is running.
    @Synchronized
    fun enableDesktopSurface(listener: DesktopSurfaceListener) {
        check(!desktopSurfaceStopped) { "Desktop surface source was already stopped" }
        val desktopSurfaceListener = this.desktopSurfaceListener
        check(desktopSurfaceListener == null || desktopSurfaceListener === listener) {
            "Desktop surface source is already registered"
        }
        check(transcoder == null || desktopSurfaceEnabled) { "Compressed source encoder is already active" }
        this.desktopSurfaceListener = listener
        desktopSurfaceEnabled = true
        desktopInputEnabled = true
        transcodeEnabled = true
        if (carlifeStarted) {
            startTranscoder()
        }
    }

    /** Marks the surface of [generation] as producing frames; false if it is stale or the source is not running. */
    @Synchronized
    fun desktopSurfaceReady(generation: Long): Boolean {
        if (desktopSurfaceEnabled && !desktopSurfaceStopped && generation == desktopSurfaceGeneration &&
            generation != 0L && transcoder != null && carlifeStarted && desktopVideoError == null
        ) {
            // Output opens unless the head unit is paused. outGotIdr is cleared and a sync frame
            // requested, so the first forwarded encoder frame is a keyframe.
            desktopSurfaceReady = true
            aaVideoSeen = true
            gotIdr = true
            outputEnabled = !carlifePaused
            outGotIdr = false
            waitSince = 0L
            transcoder?.requestSyncFrame()
            return true
        }
        return false
    }

    // Only the current, non-zero generation can stop the desktop video, so a failure from an older
    // surface is ignored. stopDesktopVideo keeps only the first error message.
    @Synchronized
    fun desktopSurfaceFailed(generation: Long, message: String) {
        if (generation != 0L && generation == desktopSurfaceGeneration && !desktopSurfaceStopped) {
            stopDesktopVideo(message)
        }
    }

    // Every call before completion queues its callback, but only the first one stops the
    // transcoder and schedules completion. Once complete, callbacks run on a new thread, so they
    // never run under this monitor.
    @Synchronized
    fun stopDesktopSurface(onDone: () -> Unit) {
        if (desktopSurfaceStopComplete) {
            Thread({ onDone() }, "dex-surface-stopped").start()
            return
        }
        desktopSurfaceStopCallbacks.add(onDone)
        if (desktopSurfaceStopped) {
            return
        }
        desktopSurfaceStopped = true
        stopTranscoderAsync()
        // The worker is single-threaded, so this runs after the closing task queued by
        // stopTranscoderAsync. If a retired encoder is still waiting for its producer, it returns
        // early and the later disposal completes the stop.
        desktopSurfaceWorker().execute { finishDesktopSurfaceStop() }
    }

    /** Resets a fully stopped desktop surface source so it can be enabled again; false while anything is still pending. */
    fun rearmDesktopSurfaceAfterStop(): Boolean {
        // Every condition must hold: the stop was requested and completed, nothing is being
        // created, running or retired, no callbacks are waiting, and a link is attached.
        synchronized(this) {
            if (!desktopSurfaceEnabled || !desktopSurfaceStopped || !desktopSurfaceStopComplete ||
                desktopSurfaceCreating || transcoder != null || desktopSurfaceGeneration != 0L ||
                retiredSurfaceEncoders.isNotEmpty() || desktopSurfaceStopCallbacks.isNotEmpty() ||
                link === NoLink
            ) {
                return false
            }
            desktopSurfaceEnabled = false
            desktopSurfaceStopped = false
            desktopSurfaceStopComplete = false
            desktopSurfaceListener = null
            // The old worker was shut down at completion. desktopSurfaceWorker builds a new one
            // when it is next needed.
            desktopSurfaceExecutor = null
            desktopVideoError = null
            closedSurfaceProducers.clear()
        }
        return true
    }

    // Generations that were never issued, and any call after the stop completed, are ignored. If
    // the encoder for the generation is already retired, it is disposed on the worker; otherwise
    // the closing task disposes it when it retires.
    @Synchronized
    fun desktopSurfaceProducerClosed(generation: Long) {
        if (generation <= 0L || generation > desktopSurfaceSequence || desktopSurfaceStopComplete) {
            return
        }
        closedSurfaceProducers.add(generation)
        if (retiredSurfaceEncoders.containsKey(generation)) {
            desktopSurfaceWorker().execute { disposeRetiredSurfaceEncoder(generation) }
        }
    }

    /** Stops a retired encoder once its producer has closed, then lets the pending surface stop finish. */
    private fun disposeRetiredSurfaceEncoder(generation: Long) {
        // The encoder is looked up under the monitor but stopped outside it. The finally block
        // removes both entries even if stop throws, so the surface stop can still complete.
        val encoder = synchronized(this) {
            if (closedSurfaceProducers.contains(generation)) retiredSurfaceEncoders[generation] else null
        } ?: return
        try {
            encoder.encoder.stop()
        } finally {
            synchronized(this) {
                retiredSurfaceEncoders.remove(generation)
                closedSurfaceProducers.remove(generation)
            }
            finishDesktopSurfaceStop()
        }
    }

    // Runs the stop callbacks once the surface is stopped, no retired encoder is left and no surface is being created.
    private fun finishDesktopSurfaceStop() {
        // The conditions are checked and the callbacks taken under the monitor; the shutdown and
        // the callbacks run outside it. runCatching keeps one failing callback from skipping the
        // rest.
        val (callbacks, executor) = synchronized(this) {
            if (!desktopSurfaceStopped || desktopSurfaceStopComplete || retiredSurfaceEncoders.isNotEmpty() ||
                desktopSurfaceCreating
            ) {
                return
            }
            desktopSurfaceStopComplete = true
            val list = desktopSurfaceStopCallbacks.toList()
            desktopSurfaceStopCallbacks.clear()
            list to desktopSurfaceExecutor
        }
        // shutdown lets tasks already queued on the worker finish, and it can be called from the
        // worker thread itself.
        executor?.shutdown()
        for (callback in callbacks) {
            runCatching { callback() }
        }
    }

    // Creates the single daemon worker on first use. Every caller in this class holds the monitor,
    // so two workers cannot be created at once.
    private fun desktopSurfaceWorker(): ExecutorService =
        desktopSurfaceExecutor ?: Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "dex-surface-lifecycle").apply { isDaemon = true }
        }.also { desktopSurfaceExecutor = it }

    val isTranscoding: Boolean
        @Synchronized get() = transcoder != null

    // Only these two flags count as head units that report calls. onPhoneCallState leaves media
    // alone for all others.
    val huReportsCalls: Boolean
        get() = huVwCns2Delphi || huVwCns3_20082122

    // Always on for huHondaVezel; otherwise it follows the setting.
    val volumeSwipeEnabled: Boolean
        get() = huHondaVezel || volumeSwipeProvider()

    // Also true for portrait output, for example outW 720 and outH 1280.
    val volumeGainEnabled: Boolean
        get() = volumeSwipeEnabled || videoMode.outH > videoMode.outW

    fun dupDownFilter(): DupDownFilter = dupDownFilterProvider()

    @Synchronized
    fun isMediaInited(): Boolean = audioInited[CarlifeAudio.CH_MEDIA] == true

    val musicActive: Boolean
        // && binds tighter than ||, so this is true once MEDIA INIT is up, or, when sound is not
        // carried over USB, whenever the AA player reports playing. With BT audio and a playing
        // player it is true without any INIT.
        @Synchronized get() = isMediaInited() || !audioViaUsb && meta.playing

    val metaRelay: MetaRelay
        get() = meta

    val audioViaUsb: Boolean
        get() = usbAudioEnabled && !btAudio

    val activeSource: Source
        @Synchronized get() = active

    val currentPlaceholderText: String?
        @Synchronized get() = placeholderText

    val isCarlifeStarted: Boolean
        @Synchronized get() = carlifeStarted

    val hasCarlifeLink: Boolean
        get() = link !== NoLink

    // Ignored once AA video owns the link and when the text has not changed. Callers hold the
    // monitor, as the method is synchronized.
    @Synchronized
    fun showStatus(text: String) {
        if (active != Source.AA && text != placeholderText) {
            placeholderText = text
            link.showPlaceholder(text)
            log("BRIDGE заглушка: '$text'", true)
        }
    }

    // status 0 means the head unit left for its own source. A playing AA player gets a pause key
    // and is marked for resume, and MEDIA is held back either way. status 1 may resume on the
    // listed head units; other inputs answer musicActive. When a desktop player is set,
    // onDesktopMusicControl handles everything instead.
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
                resumeOnHuMusic = true
                sendPauseKey(p)
            } else if (!huPausedAa) {
                log("BRIDGE ГУ ушло на свой источник (MUSIC=0), AA не играет: хвост MEDIA не пересылаю до play", true)
                resumeOnHuMusic = false
            }
            // Set even if a pause was already in place, so admitMedia drops MEDIA tail data until
            // something lifts the pause.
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
                lastUserInputMs = now
                log("BRIDGE ГУ вернулось на CarLife-музыку (MUSIC=1) после нашей паузы: AA KEYCODE 126", true)
                p.sendKey(KEYCODE_MEDIA_PLAY)
                return true
            }
            // Answers true for a while after a resume. Example: resume at 10000 and another
            // MUSIC=1 at 12000 gives true, because 2000 < HU_RESUME_ANSWER_MS.
            if (now - lastHuResumeMs < HU_RESUME_ANSWER_MS) return true
        }

        
        if (status == 1 && huHonda20772104) {
            val now = clockMs()
            val p = peer
            // Resumes only after an outside AA stop that was recent but not right after a previous
            // resume. Example: stop at 20000, MUSIC=1 at 22000 (2000 < 3000) and last resume at
            // 10000 (12000 >= 5000) sends play.
            val recentAaExternalStop = !meta.playing &&
                p != null &&
                now - lastExternalStopMs < HONDA_RESUME_AFTER_STOP_MS &&
                now - lastHuResumeMs >= HONDA_RESUME_MIN_INTERVAL_MS
            if (recentAaExternalStop) {
                log("BRIDGE Honda 20772104: ГУ просит музыку (MUSIC=1) через ${now - lastExternalStopMs} мс после паузы AA извне: AA KEYCODE 126", true)
                lastExternalStopMs = NEVER
                huPausedAa = false
                callPausedAa = false
                resumeOnHuMusic = false
                lastHuResumeMs = now
                p.sendKey(KEYCODE_MEDIA_PLAY)
                return true
            }
            if (now - lastHuResumeMs < HU_RESUME_ANSWER_MS) return true
        }

        return musicActive
    }

    // Unlike the AA path, status 1 always lifts the pause here and also ends CN7 call tracking.
    // The player is resumed only on the listed head units, and only if the bridge paused it.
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
        if (status == 1 && huPausedAa) {
            huPausedAa = false
            callPausedAa = false
            if (cn7CallEndMs != NEVER) log("BRIDGE CN7: ГУ вернула MUSIC=1 через ${clockMs() - cn7CallEndMs} мс после звонка", true)
            cn7CallActive = false
            cn7CallEndMs = NEVER
            if (resumeOnHuMusic && (huDesayG6S || huHondaVezel || huToyotaDesay)) {
                resumeOnHuMusic = false
                lastHuResumeMs = now
                lastUserInputMs = now 
                log("BRIDGE ГУ вернулось на CarLife-музыку (MUSIC=1) после нашей паузы: play плееру телефона", true)
                src.resume()
                return true
            }
            resumeOnHuMusic = false
            log("BRIDGE ГУ вернулось на CarLife-музыку (MUSIC=1): MEDIA снова пересылаю", true)
            return musicActive
        }
        if (status == 1 && now - lastHuResumeMs < HU_RESUME_ANSWER_MS) return true
        return musicActive
    }

    // Called from admitMedia when the pause did not come from a call; if the desktop player plays
    // again on its own, MEDIA flows again. It waits DESKTOP_RESUME_GUARD_MS after our pause key
    // and polls at most once per DESKTOP_PLAY_CHECK_MS. Example: pause at 10000, data at 11500
    // skips, data at 12100 polls.
    private fun releaseDesktopPauseIfPlaying() {
        val src = desktopMedia ?: return
        val now = clockMs()
        if (now - lastPauseKeyMs < DESKTOP_RESUME_GUARD_MS) return
        if (now - lastDesktopPlayCheckMs < DESKTOP_PLAY_CHECK_MS) return
        lastDesktopPlayCheckMs = now
        if (!src.isPlaying() || cn7CallHold(now)) return

        huPausedAa = false
        callPausedAa = false
        resumeOnHuMusic = false
        log("BRIDGE плеер телефона снова играет после MUSIC=0: MEDIA снова пересылаю", true)
    }

    // Example: the call ended at 20000. At 23000 the hold stands (3000 < CN7_CALL_HOLD_MS); at
    // 25000 it lapses, the end time is cleared after one log line, and later checks return false.
    private fun cn7CallHold(now: Long): Boolean {
        if (!huHyundaiCn7) return false
        val hold = cn7CallActive || cn7CallEndMs != NEVER && now - cn7CallEndMs < CN7_CALL_HOLD_MS
        if (hold && !cn7HoldLogged) {
            cn7HoldLogged = true
            log("BRIDGE CN7: плеер играет, но звонок ${if (cn7CallActive) "идёт" else "закончен ${ago(cn7CallEndMs)}"}: жду MUSIC=1 от ГУ, MEDIA INIT не шлю", true)
        }
        if (!hold && cn7CallEndMs != NEVER) {
            log("BRIDGE CN7: MUSIC=1 от ГУ за 5000 мс после звонка не пришёл, MEDIA пересылаю сам", true)
            cn7CallEndMs = NEVER
        }
        return hold
    }

    @Synchronized
    fun onHuBtHfpIndication(state: Int?) {
        if (!huHyundaiCn7) return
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
                cn7CallEndMs = NEVER
                cn7HoldLogged = false
                log("BRIDGE CN7: HFP звонок (f1=$state), MEDIA после него только по MUSIC=1 от ГУ", true)
            }
        }
    }

    // Stamping the time lets musicByState and releaseHuPause tell our own pause from an outside
    // stop.
    private fun sendPauseKey(p: AaPeer) {
        lastPauseKeyMs = clockMs()
        p.sendKey(KEYCODE_MEDIA_PAUSE)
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

    // Inside BT_AUTOPLAY_WINDOW_MS after the HFP connect, playback with no user input within
    // USER_INPUT_WINDOW_MS counts as autoplay and is paused again instead of released, at most
    // once per REPAUSE_MIN_MS. Example: HFP at 0, play at 5000 with the last input at 1000 sends
    // pause; with input at 4000 the pause is lifted.
    private fun releaseHuPause(reason: String) {
        if (!huPausedAa) return
        val now = clockMs()
        val p = peer
        if (p != null && now - lastHfpConnectMs < BT_AUTOPLAY_WINDOW_MS && now - lastUserInputMs > USER_INPUT_WINDOW_MS) {
            if (now - lastPauseKeyMs < REPAUSE_MIN_MS) return
            log("BRIDGE $reason через ${now - lastHfpConnectMs} мс после BT HFP без ввода пользователя: автоплей, снова KEYCODE 127", true)
            sendPauseKey(p)
            return
        }
        huPausedAa = false
        callPausedAa = false
        resumeOnHuMusic = false
        log("BRIDGE $reason: MEDIA снова пересылаю", true)
    }

    private fun ago(t: Long): String = if (t == NEVER) "не было" else "${clockMs() - t} мс назад"

    @Synchronized
    fun onCarlifeSubscribe(moduleIds: List<Int>, on: Boolean) = moduleIds.forEach { meta.onSubscribe(it, on) }

    // Not synchronized; huTheme is volatile. A null mode leaves the theme unchanged. A peer that
    // connects later gets the night flag from the peer setter.
    fun onCarlifeTheme(mode: Int?) {
        if (mode == null) {
            log("BRIDGE CHANGE_MD_THEME без themeModes, тему не меняю", true)
            return
        }
        val old = huTheme
        huTheme = mode
        // Only THEME_DARK maps to night; every other mode is day.
        val night = mode == THEME_DARK
        log("BRIDGE тема ГУ $old -> $mode (${themeName(mode)}): AA night=$night" +
            if (peer == null) ", AA не подключён, отдам при подключении" else "", true)
        peer?.sendNightMode(night)
    }

    // PAUSE stops encoder output only on the desktop surface path, and passthrough keeps sending.
    // An exit requested by AA completes here by giving AA its native video focus back.
    @Synchronized
    fun onCarlifePause() {
        carlifePaused = true
        if (desktopSurfaceEnabled) {
            outputEnabled = false
        }

        if (exitPending) {
            exitPending = false
            log("BRIDGE ГУ вышел из CarLife (PAUSE) после «Выйти»: AA VideoFocus NATIVE", true)
            peer?.sendVideoFocusNative()
        }
    }

    // Ignored without a started session. Otherwise the head unit is sent to its desktop,
    // exitPending waits for its PAUSE, and a keyframe request goes out that counts toward the
    // retry spacing.
    @Synchronized
    override fun onAaNativeFocusRequest() {
        val l = link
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

    // Not synchronized. Mode 1 sets btAudio, and no other value clears it again.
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

    // The manufacturer is stored on each call, even when null, and the huVw20082138 check is
    // redone. Some detections also force transcoding, which the next startTranscoder call uses.
    fun onHuInfo(manufacturer: String?, model: String?, product: String? = null, board: String? = null) {
        if (board == "CCNC" || model == "CCNC") enableMobisNx4c()
        if (manufacturer == "Desay SV Automotive" && model == "G6S") huDesayG6S = true
        vwIdName = manufacturer
        if (manufacturer == "VW BT 1420") huVwBt1420 = true
        updateVwId()
        if (product == "wp_cn7cpe_cn") {
            huHyundaiCn7 = true
            if (!transcodeEnabled) {
                transcodeEnabled = true
                log("BRIDGE ГУ Hyundai CN7: passthrough отключаю, перекодирование принудительно", true)
            }
        }
        if (manufacturer == "Pioneer" && model == "RM56E8B") {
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

    // Idempotent. It is reached from onHuInfo by board or model, and from onHuStatistic by
    // channel.
    private fun enableMobisNx4c() {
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
        // A channel matches either directly or through VW_ID_IDR_LIMIT_HUS, where the stored
        // name's map value must equal the stored channel. A null name or channel leaves only
        // carVwId, and the log fires only on a false-to-true change.
        val was = huVw20082138
        val vwIdName = this.vwIdName
        val vwIdChannel = this.vwIdChannel
        huVw20082138 = carVwId || (vwIdName != null && vwIdChannel != null
                && vwIdName != "VW BT 1420"
                && (vwIdChannel == "20082138" || vwIdChannel == VW_ID_IDR_LIMIT_HUS[vwIdName]))
        if (huVw20082138 && !was) {
            val source = if (carVwId) "пресет VW ID. UNYX" else "$vwIdChannel, $vwIdName"
            log("BRIDGE ГУ VW ID ($source): потолок битрейта по размеру IDR", true)
        }
    }

    // Each known channel sets its flag. Flags guarded by a check log only the first time. The
    // channel is stored last, even when null, and updateVwId runs with it.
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
        // Only these two channels also get huIdleVideoHeartbeat.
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
        // Example: "20772122" has 8 characters and a listed prefix, so huHonda is set as well as
        // huHonda20772122.
        if (isHondaChannel(channel) && !huHonda) {
            huHonda = true
            log(
                "BRIDGE ГУ Honda (channel $channel): roadName под приборку, стрелки после SUBSCRIBE_START, перевзвод NAVI 0->1",
                true,
            )
        }
        vwIdChannel = channel
        updateVwId()
    }

    // With huHonda set, the metadata relay waits again for the head unit's subscribe.
    private fun naviRaised() {
        naviRaisedAt = clockMs()
        naviShownSinceRaise = false
        if (huHonda) meta.awaitSubscribe()
    }

    // Honda: перевзвод NAVI 0->1 перед SHOW; первый SHOW в течение 5 с после взвода не перевзводит.
    @Synchronized
    private fun rearmNavi() {
        // Example: NAVI raised at 1000 and the first SHOW at 3000 (under 5000) only marks it as
        // shown; a second SHOW sends NAVI 0 and then 1. naviRaised runs only when the link accepts
        // the 1.
        if (!huHonda || huDesayG6S) return
        if (naviSent && !naviShownSinceRaise && clockMs() - naviRaisedAt < NAVI_REARM_FRESH_MS) {
            naviShownSinceRaise = true
            return
        }
        if (naviSent) link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 0)
        if (link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 1)) {
            naviSent = true
            naviRaised()
            log("BRIDGE CarLife MODULE_STATUS NAVI 0->1 (Honda: перевзвод приборки перед SHOW)", true)
        }
    }

    // The mic router is told outside the monitor, and only when the current session was the one
    // closed.
    fun onCarlifeClosed(from: CarlifeLink? = null) {
        if (closeCarlife(from)) {
            mic.onCarlifeLost()
        }
    }

    // Закрытие устаревшего линка игнорируется; возвращает true, если закрыта текущая сессия.
    @Synchronized
    private fun closeCarlife(from: CarlifeLink?): Boolean {
        if (from != null && from !== link) {
            log("BRIDGE закрытие старой CarLife-сессии, текущая уже другая: игнор", false)
            return false
        }
        // carlifeStarted goes false first, so spliceCancel and the flushes below drop held frames
        // instead of sending them to the closing link.
        carlifeStarted = false
        exitPending = false
        gotIdr = false
        telephonyCall = null
        callPausedAa = false
        spliceCancel("CarLife закрыт")
        resetAudio()
        stopTranscoderAsync()
        active = Source.PLACEHOLDER
        link = NoLink
        // Touch stages are reset, and the fingers cancelled on AA, only with desktop input;
        // otherwise the tracked fingers are simply forgotten.
        if (desktopInputEnabled) {
            touchDecimator.reset()
            touchPacer.reset()
            volumeSwipe.reset()
            railSwipe.reset()
        }
        synchronized(touchLock) {
            if (desktopInputEnabled && fingers.isNotEmpty()) peer?.let { sendFingers(it, 3, 0, "CANCEL") }
            fingers.clear()
        }
        log("BRIDGE CarLife закрыт (AA ${if (aaVideoSeen) "жива" else "без видео"}, держим)", true)
        return true
    }

    // On desktop input the volume gesture, then the rail gesture, may consume the event. CANCEL
    // then bypasses thinning, and everything else goes through the decimator. Not synchronized;
    // the touch path relies on touchLock and volatile fields.
    fun onCarlifeTouch(action: Int, x: Int, y: Int, px: Int = 0, py: Int = 0) {
        if (desktopInputEnabled) {
            val videoMode = this.videoMode
            if (volumeSwipe.onTouch(
                    action, x, y, px, py, videoMode.outW, videoMode.outH, volumeSwipeEnabled,
                )
            ) {
                return
            }
            val railHidden = railHiddenProvider()
            // A null railHidden passes false for "enabled", so the rail gesture stays off.
            // Otherwise the current hidden state is passed along.
            if (railSwipe.onTouch(action, x, y, px, py, videoMode.outW, videoMode.outH, railHidden != null, railHidden == true)) {
                return
            }
        }
        // CANCEL сбрасывает прореживание и пачки и уходит сразу.
        if (desktopInputEnabled && (action and 0xff) == 3) {
            touchDecimator.reset()
            touchPacer.reset()
            dispatchTouch(action, x, y, px, py)
            return
        }
        val every = touchDecimationProvider().every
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

    // Подменяет SPS в кадре на обрезанный; результат кэшируется по исходному SPS.
    private fun spsCrop(au: ByteArray): ByteArray {
        if (videoMode.crop.isNone) return au
        // mapSps hands each SPS to the lambda. A failed crop is cached as null and the original
        // SPS goes out, so a failing SPS is not retried until AA changes it.
        return SpsCrop.mapSps(au) { sps ->
            if (!Arrays.equals(sps, spsCropSrc)) {
                spsCropSrc = sps
                spsCropDst = cropSps(sps, "")
            }
            spsCropDst ?: sps
        }
    }

    @Synchronized
    override fun onAudioStop(chan: Int) {
        val cl = carlifeChannel(chan) ?: return
        log("BRIDGE AA audio STOP ch$chan", true)
        if (cl == CarlifeAudio.CH_TTS && ttsInitTimer.pending) {
            // TTS ещё копится — STOP выполним после выдачи накопленной речи
            ttsPendingStop = true
            log("BRIDGE TTS STOP после выдачи накопленной речи (${ttsPending.sumOf { it.size }} Б)", true)
            return
        }
        if (vrReply && cl == CarlifeAudio.CH_TTS) {
            // конец ответа в голосовой сессии
            vrReply = false
            link.sendAudio(Ch.VR, 0x50004, ByteArray(0))
            log(String.format("BRIDGE CarLife VR STOP (0x%08x)", 0x50004), true)
            vrModuleOff("последний VR STOP после голосовой сессии")
            return
        }
        if (navVr && cl == CarlifeAudio.CH_TTS) {
            // STOP подсказки откладываем: данные могут продолжиться
            if (!navStopTimer.pending) {
                log("BRIDGE h1318: подсказка VR STOP отложен на 1500 мс", true)
                navStopTimer.start(TTS_STOP_DELAY_MS) { navStopNow() }
            }
            return
        }
        if (cl == CarlifeAudio.CH_MEDIA) {
            // AA MEDIA STOP — пауза MEDIA (возможно отложенная)
            requestMediaPause("AA STOP ch$chan")
        } else if (audioInited[cl] == true && !ttsStopTimer.pending) {
            // STOP на канале, открытом INIT, — откладываем на 1500 мс
            log("BRIDGE CarLife TTS STOP отложен на 1500 мс", true)
            ttsStopTimer.start(TTS_STOP_DELAY_MS) { ttsStopNow() }
        }
    }

    /** Речь AA в голосовой сессии — в CarLife VR (ch5): INIT на первом пакете, затем данные чанками. */
    private fun sendVrReply(chan: Int, pcm: ByteArray) {
        if (!vrReply) {
            if (audioInited[CarlifeAudio.CH_TTS] == true) stopAudio(CarlifeAudio.CH_TTS)
            // A refused VR INIT drops this packet and leaves vrReply false, so the next packet
            // tries the INIT again.
            if (!link.sendAudio(Ch.VR, Msg.VR_INIT, CarlifeAudio.initBody(16000, 1, 16))) {
                audioDropped++; return
            }
            vrReply = true; ttsPackets = 0
            log(String.format("BRIDGE CarLife VR INIT 16000Гц 1к 16бит (0x%08x): речь AA ch$chan " +
                    "в голосовой сессии", Msg.VR_INIT), true)
        }
        // Example: with max 1024 and a packet of 2500 bytes, three chunks of 1024, 1024 and 452 go
        // out. Each refused chunk counts as dropped, and the rest still go.
        val max = voiceChunkMax()
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            val chunk = if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n)
            if (link.sendAudio(Ch.VR, 0x50003, chunk)) audioBytes += n else audioDropped++
            off += n
        }
        AaState.audioBytes = audioBytes
        ttsPackets++
        if (ttsPackets <= 3) log("BRIDGE VR пакет #$ttsPackets: " + pcm.size + " Б", false)
    }

    /** Подсказка навигации — в CarLife VR (ch5). INIT только при открытии подсказки,
     *  дальше лишь дописываем данные; отложенный STOP отменяется новыми данными. */
    private fun sendNavViaVr(chan: Int, pcm: ByteArray) {
        // New data before the deferred STOP fires cancels it and continues the prompt without a
        // second INIT.
        if (navStopTimer.cancel()) {
            log("BRIDGE h1318: подсказка VR STOP отменён: данные ch$chan до истечения 1500 мс, INIT не повторяю", true)
        }
        if (!navVr) {
            if (audioInited[CarlifeAudio.CH_TTS] == true) {
                stopAudio(CarlifeAudio.CH_TTS)
            }
            if (!link.sendAudio(Ch.VR, Msg.VR_INIT, CarlifeAudio.initBody(16000, 1, 16))) { audioDropped++; return }
            navVr = true; navVrPackets = 0
            log("BRIDGE h1318: подсказка ch$chan -> CarLife VR INIT 16000Гц 1к 16бит", true)
            // тишина перед подсказкой (по умолчанию 400 мс)
            val prerollMs = ttsPrerollProvider().ms ?: NAV_VR_PREROLL_MS
            if (prerollMs > 0) {
                sendTtsPreroll(prerollMs, 5, 0x50003,
                        "h1318: подсказка VR")
            }
        }
        val max = voiceChunkMax()
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            val chunk = if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n)
            if (link.sendAudio(Ch.VR, 0x50003, chunk)) audioBytes += n else audioDropped++
            off += n
        }
        AaState.audioBytes = audioBytes
        navVrPackets++
        if (navVrPackets <= 3) {
            // Peak and RMS are logged for the first three prompt packets only, to show whether AA
            // sends silence.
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
            link.sendAudio(Ch.VR, 0x50004, ByteArray(0)) // STOP на канале VR — завершаем подсказку
            log("BRIDGE h1318: подсказка VR STOP" +
                    (if (why != null) " ($why)" else ""), true)
            // While a voice session runs or the desktop assistant panel is open, VR=0 is withheld
            // so the voice module stays up.
            if (moduleOff && (desktopVoiceOn || voice)) {
                log("BRIDGE h1318: VR=0 после подсказки не шлю: " +
                        (if (voice) "голосовая сессия AA" else "панель Алисы открыта"), true)
            } else if (moduleOff && link.sendModuleStatus(4, 0)) {
                log("BRIDGE h1318: CarLife MODULE_STATUS VR=0 (после подсказки)", true)
            }
            // Forces a fresh MEDIA INIT on the next media data after the prompt.
            if (moduleOff && audioInited[CarlifeAudio.CH_MEDIA] == true) {
                audioInited.put(CarlifeAudio.CH_MEDIA, false)
                log("BRIDGE h1318: после подсказки MEDIA поднимется через INIT на первых данных", true)
            }
        }
    }

    /** VR=0 (модуль голоса CarLife) — только на Delphi и только если ни одна VR-сессия не открыта. */
    private fun vrModuleOff(why: String) {
        if (huVwCns2Delphi && !voice && !vrReply && !navVr && link.sendModuleStatus(4, 0)) {
            log("BRIDGE CarLife MODULE_STATUS VR=0 ($why)", true)
        }
    }

    /** status=1 — старт голосовой сессии, 2 — выход (отложен на 500 мс, новый старт его отменяет). */
    override fun onVoiceSession(status: Int) {
        synchronized(this) {
            when (status) {
            1 -> {
                // cancel returns whether an exit was pending, which separates a restart from a
                // repeated start.
                val exitWasPending = voiceExitTimer.cancel()
                if (!voice) {
                    voice = true
                    log("BRIDGE голосовая сессия: старт, MEDIA на паузу, данные MEDIA не пересылаю", true)
                    requestMediaPause("голосовая сессия")
                    closeNavVr("старт голосовой сессии", false)
                } else if (exitWasPending) {
                    log("BRIDGE голосовая сессия: выход отменён (снова status=1)", true)
                }
            }
            2 -> {
                if (voice && !voiceExitTimer.pending) {
                    // The timer body runs on the audio timer thread under the monitor.
                    voiceExitTimer.start(VOICE_EXIT_DELAY_MS) {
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
        return audioInited[CarlifeAudio.CH_TTS] == true || mediaGuard
    }

    /** Пауза MEDIA; если MEDIA заблокирована — откладывается до TTS_STOP+300 мс. */
    private fun requestMediaPause(why: String) {
        if (audioInited[CarlifeAudio.CH_MEDIA] != true) { pendingMediaPause = false; return } // медиа и так не идёт
        if (mediaBlocked()) {
            pendingMediaPause = true
            log("BRIDGE MEDIA пауза отложена ($why): TTS занят, применю после TTS_STOP+300 мс", true)
            return
        }
        pendingMediaPause = false
        pauseMedia(why)
    }

    // Marking INIT false means the next admitted media packet sends MEDIA_INIT again. mediaPaused
    // tells stopAudio that a STOP is still owed.
    private fun pauseMedia(why: String) {
        audioInited.put(CarlifeAudio.CH_MEDIA, false)
        mediaPaused = true
        link.sendAudio(CarlifeAudio.CH_MEDIA, CarlifeAudio.MEDIA_PAUSE, ByteArray(0)) // PAUSE на канале медиа
        log(String.format("BRIDGE CarLife MEDIA PAUSE (0x%08x), $why", CarlifeAudio.MEDIA_PAUSE), true)
        musicStatus(0)
    }

    /** Размер пакета голоса из настройки либо null; на Delphi без настройки — 1024. */
    private fun voiceChunkOverride(): Int? {
        val v = voiceChunkProvider().bytes
        return v ?: if (huVwCns2Delphi) VOICE_CHUNK_DELPHI else null
    }

    // The effective chunk size is the setting, then the head-unit default, then VOICE_CHUNK_MAX.
    // Only a change is logged.
    private fun voiceChunkMax(): Int {
        val max = voiceChunkOverride() ?: VOICE_CHUNK_MAX
        if (max != voiceChunkLogged) {
            voiceChunkLogged = max
            log("BRIDGE голос: пакеты по $max Б (" +
                    (if (voiceChunkProvider().bytes != null) "настройка" else "авто ГУ") + ")", true)
        }
        return max
    }

    /** Тишина длительностью ms сразу после INIT. */
    private fun sendTtsPreroll(ms: Int, ch: Int = CarlifeAudio.CH_TTS, type: Int = CarlifeAudio.TTS_DATA, who: String = "TTS") {
        // 16 kHz mono 16-bit is 32000 bytes per second, and the mask clears the lowest bit.
        // Example: 400 ms gives 12800 bytes, sent as 4096, 4096, 4096 and 512 with the default
        // chunk.
        val pcm = ByteArray(ms * TTS_BYTES_PER_SEC / 1000 and 1.inv()) // 16 кГц, 1 канал, 16 бит; чётное число байт
        val max = voiceChunkOverride() ?: TTS_PREROLL_CHUNK
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            // A refused chunk ends the pre-roll early. The log converts the offset back to
            // milliseconds; for example 8192 bytes is 256 ms.
            if (!link.sendAudio(ch, type, pcm.copyOfRange(off, off + n))) {
                log("BRIDGE $who пре-ролл: очередь полна, отправлено ${off * 1000 / TTS_BYTES_PER_SEC} из $ms мс", true); return
            }
            off += n
        }
        log("BRIDGE $who пре-ролл $ms мс тишины (${pcm.size} Б) после INIT", true)
    }

    /** Выдаёт накопленную речь TTS и, если за это время пришёл STOP, выполняет его. */
    private fun flushTtsPending() {
        // The buffer is copied and cleared before the replay, so the replay cannot see its own
        // packets again.
        val buffered = ttsPending.toList()
        ttsPending.clear()
        val stop = ttsPendingStop
        ttsPendingStop = false
        log("BRIDGE TTS: выдаю накопленную речь ${buffered.sumOf { it.size }} Б (" +
                "${buffered.size} пакетов)", true)
        // The replay goes through onAudioData, so routing is decided again. With TTS INIT now up,
        // the packets go straight to sendChunks unless a voice session or VR prompt began
        // meanwhile.
        buffered.forEach { onAudioData(ttsPendingChan, it, 0L) }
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
        // stopAudio also cancels the TTS timers and pending speech and may release a NAVI held for
        // TTS.
        stopAudio(CarlifeAudio.CH_TTS)
        mediaGuard = true
        mediaReleaseTimer.start(MEDIA_AFTER_TTS_MS) { // TTS_STOP + 300 мс
            mediaGuard = false
            if (pendingMediaPause) { pendingMediaPause = false
                if (audioInited[CarlifeAudio.CH_MEDIA] == true) pauseMedia("отложенная пауза после TTS") }
        }
    }

    /** Мьют медиа во время звонка (только Delphi, сессия CarLife запущена, AA не на паузе). */
    @Synchronized
    private fun muteMediaOnCall(why: String) {
        if (!huVwCns2Delphi || huPausedAa || !carlifeStarted) return
        val call = currentCall()
        if (call == PhoneCall.IDLE) return   // звонка нет — мьютить нечего
        muteMedia(call, why)
    }

    @Synchronized
    override fun onCodecConfig(annexB: ByteArray) {
        if (desktopSurfaceEnabled) return
        aaVideoSeen = true
        aaConfig = AnnexB.normalize(annexB)
        log("BRIDGE AA CODEC_CONFIG ${annexB.size} Б nal=${AnnexB.nalTypes(aaConfig!!)}", true)
        logSps("AA", aaConfig!!)
        if (carlifeStarted) transcoder?.feedConfig(aaConfig!!)
        splicer?.onConfig(aaConfig!!)
        refDecoder?.feedConfig(aaConfig!!)
    }

    @Synchronized
    override fun onFrame(annexB: ByteArray, ptsUs: Long) {
        // Counts every AA frame into AaState, including frames that are later held or dropped.
        if (desktopSurfaceEnabled) return
        aaVideoSeen = true

        AaState.frames.incrementAndGet()
        AaState.bytes += annexB.size

        // While a held splice is pending, frames wait in spliceHeld. After the own IDR is sent or
        // cancelled, they are replayed through aaFrame.
        if (splicePendingSeq != 0L && spliceHold) { spliceHeld.add(annexB); return }

        aaFrame(annexB, ptsUs)
    }

    // True for huHonda20772104 when sound is not carried over USB. In that case music control and
    // MUSIC status are left to the head unit.
    private val hondaBtMusic: Boolean
        get() = huHonda20772104 && !audioViaUsb

    // dropQueuedMedia removes media already queued for the head unit. The pause request then
    // closes MEDIA, or defers it while TTS holds the channel.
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
            val call = when (state) {
                1 -> PhoneCall.RINGING
                2 -> PhoneCall.ACTIVE
                else -> PhoneCall.IDLE
            }
            val prev = telephonyCall
            telephonyCall = call
            // Repeated reports of the same state are ignored. A first IDLE (prev null) passes
            // through but changes nothing and logs nothing.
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
                // MEDIA is released only if the AA player is playing. Otherwise the pause stays
                // until musicByState sees play.
                if (meta.playing) releaseHuPause("звонок закончен, плеер AA играет")
                else log("BRIDGE звонок закончен: плеер AA стоит, MEDIA держу на паузе до play", true)
                return
            }

            if (prev != null) log("BRIDGE звонок закончен (телефония): пауза MEDIA была не от звонка, не трогаю", false)
        }
    }

    // Пропускать ли данные MEDIA на ГУ; отброшенные считаются и логируются выборочно.
    private fun admitMedia(): Boolean {
        // A pause from a call is never lifted by the desktop player playing again.
        if (huPausedAa && !callPausedAa) releaseDesktopPauseIfPlaying()
        val why = when {
            voice -> "идёт голосовая сессия"
            huPausedAa -> "ГУ на своём источнике, AA на паузе (хвост буфера)"
            audioInited[CarlifeAudio.CH_MEDIA] != true && mediaBlocked() -> "TTS занят, MEDIA ждёт INIT"
            else -> null
        }
        if (why != null) {
            val drops = mediaGateDrops + 1L
            mediaGateDrops = drops
            // Logs the first drop and every 500th, e.g. #1, #500 and #1000. resetAudio restarts
            // the count.
            if (drops == 1L || drops % 500L == 0L) log("BRIDGE AA audio MEDIA данные отброшены: $why (#$drops)", false)
            return false
        }
        if (pendingMediaPause) {
            pendingMediaPause = false
            log("BRIDGE отложенная пауза MEDIA отменена: данные снова идут", true)
        }
        return true
    }

    private fun musicStatus(status: Int) {
        // The send result is ignored, so a refused status is not retried here.
        link.sendModuleStatus(CarlifeAudio.MODULE_MUSIC, status)
    }

    // Стартовая пачка сообщений сбрасывает MODULE_STATUS - повторяем MUSIC/NAVI.
    @Synchronized
    fun onModuleListSent() {
        if (audioInited[CarlifeAudio.CH_MEDIA] == true) {
            musicStatus(1)
            log("BRIDGE CarLife MODULE_STATUS MUSIC=1 повторно: стартовая пачка его обнулила", true)
        }
        if (naviSent) {
            link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 1)
            log("BRIDGE CarLife MODULE_STATUS NAVI=1 повторно: стартовая пачка его обнулила", true)
        }
    }

    // Called by the metadata relay with the AA player's state. Play releases an assistant hold and
    // the head-unit pause; stop records whether it was an outside stop and mutes media during a
    // call. Without USB audio, MUSIC status follows the player directly.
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
            lastExternalStopMs = if (now - lastPauseKeyMs <= 3000L || now - lastUserInputMs <= USER_INPUT_WINDOW_MS)
                NEVER else now
            log("BRIDGE AA плеер остановился: наш KEYCODE 127 ${ago(lastPauseKeyMs)}, ввод пользователя ${ago(lastUserInputMs)}, BT HFP ${ago(lastHfpConnectMs)}", true)
            // A stop during a call mutes media, on huVwCns2Delphi only.
            muteMediaOnCall("плеер AA остановился")
        }
        // With audio over USB, MUSIC status follows MEDIA INIT and PAUSE instead, so this branch
        // covers sound that travels another way.
        if (!audioViaUsb && carlifeStarted) {
            if (hondaBtMusic) {
                log("BRIDGE Honda 20772104: MODULE_STATUS MUSIC не шлю, звук по BT - ГУ держит свой BT-источник", false)
                return
            }
            val status = if (playing) 1 else 0
            if (link.sendModuleStatus(CarlifeAudio.MODULE_MUSIC, status)) {
                log("BRIDGE CarLife MODULE_STATUS MUSIC=$status (плеер AA, звук не по USB)", true)
            }
        }
    }

    // Tracks a route's NAVI need. NAVI=1 is sent once per raise. When the route ends while TTS
    // holds NAVI, NAVI=0 waits for releaseTtsNavi.
    private fun routeNavi(on: Boolean) {
        if (huDesayG6S) {
            // Desay G6S: MODULE_STATUS NAVI=1 глушит радио - не шлём.
            routeNaviHeld = false
            if (on) log("BRIDGE маршрут: MODULE_STATUS NAVI=1 не шлю (Desay G6S: глушит радио)", false)
            return
        }
        routeNaviHeld = on
        if (on) naviEndPending = false
        if (on && !naviSent) {
            if (link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 1)) {
                naviSent = true
                naviRaised()
                log("BRIDGE CarLife MODULE_STATUS NAVI=1 (маршрут)", true)
            }
        } else if (!on && naviSent) {
            // The route has ended but a TTS prompt started with NAVI up, so NAVI=0 is left to
            // releaseTtsNavi.
            if (ttsNaviHeld) {
                naviEndPending = true
                log("BRIDGE маршрут закончен, NAVI=1 держит TTS", false)
            } else {
                naviSent = false
                link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 0)
                log("BRIDGE CarLife MODULE_STATUS NAVI=0 (маршрут закончен)", true)
            }
        }
    }

    // Sends STOP only for a channel that was INIT-ed or for paused MEDIA, and sends MUSIC=0 only
    // when MEDIA was actually running. A TTS stop always cancels its timers and buffer and may
    // release NAVI.
    private fun stopAudio(ch: Int) {
        if (ch == CarlifeAudio.CH_TTS) {
            ttsStopTimer.cancel()
            dropTtsPending()
        }
        val was = audioInited[ch] == true
        // MEDIA на паузе тоже нужно остановить, хотя INIT уже снят.
        if (was || (ch == CarlifeAudio.CH_MEDIA && mediaPaused)) {
            audioInited[ch] = false
            if (ch == CarlifeAudio.CH_MEDIA) {
                mediaPaused = false
                if (was) musicStatus(0)
            }
            link.sendAudio(ch, CarlifeAudio.stopType(ch), ByteArray(0))
            log("BRIDGE CarLife ${chName(ch)} STOP (0x%08x)".format(CarlifeAudio.stopType(ch)), true)
        }
        // Runs even when TTS was never INIT-ed, so the TTS hold on NAVI is always dropped.
        if (ch == CarlifeAudio.CH_TTS) releaseTtsNavi()
    }

    // Sends NAVI=0 only if the route ended during TTS and no new route has raised it since.
    private fun releaseTtsNavi() {
        ttsNaviHeld = false
        if (naviEndPending && naviSent && !routeNaviHeld) {
            naviEndPending = false
            naviSent = false
            link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 0)
            log("BRIDGE CarLife MODULE_STATUS NAVI=0 (TTS закончился, маршрута нет)", true)
        }
    }

    // Clears audio state for a closed session without sending anything to the link. voice and
    // vrReply are not touched here.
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

    // Timers are cancelled first so no deferred STOP or release fires afterwards. The VR prompt,
    // MEDIA and TTS are then closed with their STOP messages, and NAVI drops unless a route still
    // holds it.
    private fun stopAllAudio(why: String) {
        ttsStopTimer.cancel(); closeNavVr(why, true)
        mediaReleaseTimer.cancel()
        voiceExitTimer.cancel()
        voice = false
        mediaGuard = false
        pendingMediaPause = false
        if (audioInited.values.any { it } || mediaPaused) log("BRIDGE останавливаю звук CarLife: $why", true)
        stopAudio(CarlifeAudio.CH_MEDIA)
        stopAudio(CarlifeAudio.CH_TTS)
        ttsNaviHeld = false
        if (naviSent && !routeNaviHeld) { naviSent = false; link.sendModuleStatus(CarlifeAudio.MODULE_NAVI, 0); log("BRIDGE CarLife MODULE_STATUS NAVI=0", true) }
    }

    // These callbacks only forward to the metadata relay under the monitor. The relay calls back
    // through the lambdas given to it.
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

    // On the desktop path this starts the surface encoder. Otherwise it reuses or creates the AA
    // transcoder, and a failure either stops desktop video or leaves passthrough in place.
    private fun startTranscoder() {
        if (desktopSurfaceEnabled) {
            startDesktopSurfaceEncoder()
            return
        }
        // Transcode path (AA decoder -> encoder). Falls back to pass-through
        // if MediaCodec can't start.
        if (desktopInputEnabled && desktopVideoError != null) {
            return
        }
        outGotIdr = false; outputEnabled = false
        // createTranscoder returning null leaves transcoder null, so aaFrame keeps passing frames
        // through.
        val t = transcoder ?: link.createTranscoder(this).also { transcoder = it }
        if (t == null) {
            if (desktopInputEnabled) {
                stopDesktopVideo("Не удалось создать энкодер CarLife")
                return
            }
            log("BRIDGE !!!!!! транскодер не поднялся (MediaCodec), откат на passthrough", true)
            (videoMode as? CustomVideoMode)?.let {
                log("BRIDGE !!!!!! своё разрешение ${it.outW}x${it.outH} без транскодера не получится: ГУ ждёт ${it.outW}x${it.outH}, а уйдёт кадр AA ${it.aaResolution} с полями ${it.marginW}x${it.marginH}. Выключите «Своё разрешение» или задайте другой размер", true)
            }
            return
        }
        log("BRIDGE видео: режим перекодирование (AA -> декодер -> энкодер, повтор кадра 100 мс)", true)
        aaConfig?.let { t.feedConfig(it) }
        t.requestSyncFrame()
    }

    // Clears the encoder state at once. The AA transcoder is stopped on a throwaway thread; a
    // desktop surface encoder is retired instead and stopped only after its producer confirms
    // closing.
    private fun stopTranscoderAsync() {
        val old = transcoder
        if (old == null && !desktopSurfaceCreating) return
        transcoder = null; encCsd = null; outGotIdr = false; outputEnabled = false
        if (!desktopSurfaceEnabled) {
            Thread({ old?.stop() }, "aa-transcoder-stop").start()
            return
        }
        val generation = desktopSurfaceGeneration
        val listener = desktopSurfaceListener
        desktopSurfaceGeneration = 0L
        desktopSurfaceReady = false
        desktopSurfaceFirstFrame = false
        desktopSurfaceCsdVerified = false
        desktopSurfaceCreating = false
        // With no encoder yet (still being created) or no generation, nothing is retired. Clearing
        // the generation makes the creating worker discard its result.
        if (old == null || generation == 0L) return
        retiredSurfaceEncoders[generation] = RetiredSurfaceEncoder(old, listener)
        desktopSurfaceWorker().execute {
            try {
                listener?.onSurfaceClosing(generation)
                synchronized(this) { closedSurfaceProducers += generation }
            } catch (error: Exception) {
                val closed = synchronized(this) { generation in closedSurfaceProducers }
                if (!closed) {
                    synchronized(this) {
                        stopDesktopVideo("Не подтверждено закрытие экрана DeX; Surface сохранён до завершения службы")
                    }
                }
                log("DEX surface close failed: ${error.javaClass.simpleName}; consumer retained until producer death is confirmed", true)
            }
            disposeRetiredSurfaceEncoder(generation)
        }
    }

    // Only allowed on the current link before START and before any encoder exists. The mode must
    // match the native desktop geometry, and the density must pass the policy check.
    @Synchronized
    fun configureDesktopVideo(owner: CarlifeLink, mode: VideoGeometry, density: Int) {
        check(link === owner && !carlifeStarted && transcoder == null && !desktopSurfaceCreating) {
            "Desktop video already started or session retired"
        }
        require(DesktopVideoGeometry.matchesNative(mode))
        DesktopGeometryPolicy.requireDensity(density)
        videoMode = mode
        densityOverride = density
    }

    // A running encoder just gets a sync request. Otherwise a new generation is taken and the
    // encoder is built on the worker, outside the monitor.
    private fun startDesktopSurfaceEncoder() {
        if (desktopSurfaceStopped || desktopVideoError != null) return
        if (!DesktopVideoGeometry.matchesNative(videoMode)) {
            stopDesktopVideo("Прямой экран DeX требует ${DesktopVideoGeometry.outLabel} без кропа и масштаба")
            return
        }
        val listener = desktopSurfaceListener ?: return
        outGotIdr = false
        outputEnabled = desktopSurfaceReady && !carlifePaused
        transcoder?.let { it.requestSyncFrame(); return }
        if (desktopSurfaceCreating) return
        // Example: after generations 1 and 2 this takes 3; callbacks still carrying 2 are then
        // recognised as stale.
        val generation = ++desktopSurfaceSequence
        val currentLink = link
        val mode = videoMode
        val density = mode.densityFor(densityOverride)
        desktopSurfaceGeneration = generation
        desktopSurfaceCreating = true
        desktopSurfaceReady = false
        desktopSurfaceFirstFrame = false
        desktopSurfaceCsdVerified = false
        outputEnabled = false
        encCsd = null
        desktopSurfaceWorker().execute {
            // Rechecked on the worker, because a stop, a link change or an error may have come
            // between queuing and running. A stale task clears desktopSurfaceCreating only if its
            // generation is still current.
            val proceed = synchronized(this) {
                val ok = !desktopSurfaceStopped && desktopSurfaceGeneration == generation &&
                    link === currentLink && desktopVideoError == null && retiredSurfaceEncoders.isEmpty()
                if (!ok && desktopSurfaceGeneration == generation) desktopSurfaceCreating = false
                ok
            }
            if (!proceed) {
                return@execute
            }
            val encoder = try {
                currentLink.createSurfaceEncoder(DesktopEncoderOutput(generation))
            } catch (error: Exception) {
                log("DEX surface encoder creation failed: ${error.javaClass.simpleName}", true)
                null
            }
            // A missing encoder or a failure to get its input surface both leave input null.
            val input = runCatching { encoder?.surfaceInput }.getOrNull()
            // Set when stopDesktopVideo already took over the encoder.
            var stopEncoder = false
            var ready = false
            synchronized(this) {
                if (!desktopSurfaceStopped && desktopSurfaceGeneration == generation &&
                    link === currentLink && desktopVideoError == null
                ) {
                    desktopSurfaceCreating = false
                    transcoder = encoder
                    if (input == null) {
                        // stopDesktopVideo retires the encoder that was just stored, so it must
                        // not be stopped here a second time.
                        stopEncoder = encoder != null
                        stopDesktopVideo("Не удалось создать Surface энкодера CarLife")
                    }
                    ready = input != null
                }
            }
            if (!ready) {
                if (!stopEncoder) {
                    encoder?.stop()
                }
                return@execute
            }
            log("DEX video: native ${videoMode.outW}x${videoMode.outH} Surface -> GL -> H.264 CarLife; one encode, generation=$generation", true)
            try {
                // The listener is called outside the monitor. If it throws, the failure goes
                // through desktopSurfaceFailed, which ignores stale generations.
                listener.onSurfaceAvailable(generation, DesktopSurfaceSource(mode, density, input ?: return@execute))
            } catch (error: Exception) {
                log("DEX surface source failed: ${error.javaClass.simpleName}", true)
                desktopSurfaceFailed(generation, "Не удалось подключить экран DeX к энкодеру CarLife")
            }
        }
    }

    // On the desktop path the CSD must hold both SPS and PPS (NAL types 7 and 8). On desktop input
    // each SPS's visible size must equal the output size, or desktop video stops. A match lets
    // encoder frames through.
    @Synchronized
    override fun onEncoderConfig(csd: ByteArray) {
        if (desktopSurfaceEnabled && (desktopSurfaceStopped || desktopVideoError != null)) return
        encCsd = csd
        log("BRIDGE энкодер: SPS+PPS ${csd.size} Б nal=${AnnexB.nalTypes(csd)}", false)
        if (desktopSurfaceEnabled &&
            !AnnexB.nalTypes(csd).containsAll(listOf(7, 8))
        ) {
            stopDesktopVideo("Энкодер CarLife не выдал SPS/PPS")
            return
        }
        if (desktopInputEnabled) {
            for (nal in IdrSplicer.nals(csd)) {
                if (nal[0].toInt() and 0x1f != 7) continue
                try {
                    val sps = SpsCrop.parse(nal)
                    val ok = sps.visibleW == videoMode.outW && sps.visibleH == videoMode.outH
                    log("DEX geometry stage=carlife-encoder-sps coded=${sps.codedW}x${sps.codedH} visible=${sps.visibleW}x${sps.visibleH} expected=${videoMode.outW}x${videoMode.outH} crop=${sps.left},${sps.right},${sps.top},${sps.bottom} matches=$ok", true)
                    if (!ok) {
                        stopDesktopVideo("Энкодер CarLife выдал ${sps.visibleW}×${sps.visibleH} вместо ${videoMode.outW}×${videoMode.outH}")
                        return
                    }
                    if (desktopSurfaceEnabled) desktopSurfaceCsdVerified = true
                } catch (error: Exception) {
                    log("DEX geometry stage=carlife-encoder-sps unverified=${error.javaClass.simpleName}", true)
                    stopDesktopVideo("Не удалось проверить размер H.264 CarLife")
                    return
                }
            }
        }
    }

    // Clears output gating and the decoder, so the transcoder waits for the next AA IDR after AA
    // ends.
    private fun resetTranscodeForAa() {
        outputEnabled = false; outGotIdr = false
        transcoder?.resetDecoder()
    }

    // Until the decoder has an IDR, P-frames are dropped and an IDR without SPS/PPS gets aaConfig
    // glued in front. The first IDR opens output and asks for a sync frame; later frames go
    // straight to the decoder.
    private fun feedTranscoder(t: VideoTranscoder, b: ByteArray, types: List<Int>, ptsUs: Long) {
        var frame = b
        if (!gotIdr) {
            if (5 !in types) { drop("P-кадр до IDR (декодер ждёт) nal=$types"); return }
            if (!AnnexB.startsWithSps(frame) || 8 !in types) {
                val cfg = aaConfig ?: run { drop("IDR без SPS/PPS и без CODEC_CONFIG"); return }
                frame = AnnexB.glue(cfg, frame)
            }
            gotIdr = true; waitSince = 0L
            outputEnabled = true
            log("BRIDGE AA IDR -> декодер (${frame.size} Б, nal=${AnnexB.nalTypes(frame)})", true)
            if (active != Source.AA) {
                // While the placeholder is still showing, its snapshot is given to the transcoder
                // as an intro.
                link.placeholderSnapshot()?.let { t.startIntro(it) }
            }
            t.feedFrame(frame, ptsUs)
            t.requestSyncFrame()              // re-sync the GU decoder on the new stream
            return
        }
        t.feedFrame(frame, ptsUs)
    }

    // Splicing works only on passthrough and only with a positive spliceMs.
    private val spliceOn: Boolean
        get() = spliceMs > 0L && !transcodeEnabled

    /** Splicing is enabled, has a decoded reference picture and is neither backed off nor blocked. */
    internal val spliceWorks: Boolean
        get() {
            if (spliceOn && spliceDisabled == null && refDecoder != null && refPicSeq > 0L &&
                clockMs() >= spliceBackoffUntil && clockMs() >= spliceSendBackoffUntil
            ) {
                if (splicer?.blocker() == null) return true
            }
            return false
        }

    /**
     * One AA access unit in Annex-B. With splicing on, the splicer and the reference decoder
     * see it first; then it goes to the transcoder, gets replaced by our own IDR, or passes
     * through to CarLife unchanged.
     */
    private fun aaFrame(annexB: ByteArray, ptsUs: Long) {
        if (desktopInputEnabled && desktopVideoError != null) {
            drop("desktop video stopped after encoder failure"); return
        }
        // Splice tracking runs before the START check, so the splicer and reference decoder keep
        // up with AA even while nothing is sent.
        val spliced = if (spliceOn) spliceTrack(AnnexB.normalize(annexB)) else null
        if (!carlifeStarted) { drop("CarLife ещё не прислал START"); return }
        val au = spliced ?: AnnexB.normalize(annexB)
        val nals = AnnexB.nalTypes(au)
        val t = clockMs()
        // Example: frames at 1000 and 1033 give a gap of 33. The first frame after reset gets
        // Long.MAX_VALUE, which counts as quiet.
        aaFrameGapMs = if (lastAaFrameAt > 0) t - lastAaFrameAt else Long.MAX_VALUE
        lastAaFrameAt = t
        aaFrames++
        // Compat bridge: decode+re-encode onto the surface instead of passthrough.
        transcoder?.let { feedTranscoder(it, au, nals, ptsUs); return }
        // When no own IDR takes this frame, it passes through and the next splice is armed from
        // it.
        if (!spliceOn || !spliceReplaceNow(au, nals)) {
            passthroughFrame(au, nals)
            if (spliceOn) spliceRequest(fromFrame = true)   // arm for the next keyframe
        }
    }

    /**
     * Whether this frame is held back for a splice: either collected into [spliceDropped]
     * or taken as [spliceReplaced]. On false the caller passes the frame through.
     * NAL type 5 is an IDR slice.
     */
    private fun spliceReplaceNow(au: ByteArray, nals: List<Int>): Boolean {
        if (!gotIdr || 5 in nals || splicePendingSeq != 0L) {
            spliceFlushDropped(); return false
        }
        // The first withheld frame needs a flowing stream (gap under SPLICE_QUIET_MS) and a splice
        // that is due. A quiet gap during collection flushes the frames, so they are not held
        // longer.
        if (spliceDropped.size < spliceDrop) {
            if (spliceDropped.isEmpty()) {
                if (aaFrameGapMs >= SPLICE_QUIET_MS || !spliceDue(clockMs())) return false
                spliceDroppedAt = clockMs()
            } else if (aaFrameGapMs >= SPLICE_QUIET_MS) {
                // Stream went idle: give the held frames back instead of holding them longer.
                spliceFlushDropped(); return false
            }
            spliceDropped += au
            return true
        }
        spliceRequest(fromFrame = true)
        // The frame is taken as the one to replace only if the pending splice holds the stream and
        // points at this very frame.
        if (splicePendingSeq != 0L && spliceHold && splicePendingSeq == spliceLastSeq) {
            spliceReplaced = au
            return true
        }
        spliceFlushDropped(); return false
    }

    /** Passes all held frames through in order (only while CarLife is started). */
    private fun spliceFlushDropped() {
        // latStats counts this as an undone withholding. Without a started session the held frames
        // are discarded.
        if (spliceDropped.isEmpty()) return
        val held = ArrayList(spliceDropped)
        spliceDropped.clear()
        latStats.dropUndone++
        if (!carlifeStarted) return
        for (h in held) passthroughFrame(h, AnnexB.nalTypes(h))
    }

    /** The raw AA→CarLife passthrough. NAL type 5 is an IDR slice, 8 a PPS. */
    private fun passthroughFrame(au: ByteArray, nals: List<Int>) {
        if (!gotIdr) {
            if (5 !in nals) { drop("P-кадр до IDR nal=$nals"); return }
            // The first IDR must carry SPS/PPS; otherwise glue the cached config in front.
            val au2 = when {
                // An access unit that already starts with SPS and carries a PPS goes out as is.
                // Otherwise the cached config is glued in front, and without one the IDR is
                // dropped.
                AnnexB.startsWithSps(au) && 8 in nals -> au
                aaConfig != null -> AnnexB.glue(aaConfig!!, au)
                else -> { drop("IDR без SPS/PPS и без CODEC_CONFIG"); return }
            }
            val out = spsCrop(au2)
            // Switching from the placeholder takes the video over; otherwise a normal send.
            val ok = if (active != Source.AA) link.sendVideoTakeover(out)
                     else link.sendVideo(out)
            // A refused first IDR leaves gotIdr false, so the next IDR tries again.
            if (!ok) { drop("первый IDR не принят CarLife (очередь/закрыто)"); return }
            gotIdr = true
            waitSince = 0L
            sent++; idrSent++; lastIdrSentMs = clockMs()
            latStats.sent(lastIdrSentMs, own = false)
            if (!sessionKickDone) {
                sessionKickDone = true
                spsCropKickAt = lastIdrSentMs + SPS_CROP_KICK_MS
                spsCropKickBase = lastIdrSentMs
                spsCropKickDeferred = false
            }
            if (active != Source.AA) {
                active = Source.AA
                log("BRIDGE источник -> AA (первый IDR ${out.size} Б, nal=${AnnexB.nalTypes(out)})", true)
                link.hidePlaceholder()
            } else {
                // AA was already the source: the stream resumes after a refused frame.
                val spliced = if (out.size != au.size) "склеены" else "в кадре"
                log("BRIDGE IDR -> CarLife ${out.size} Б nal=${AnnexB.nalTypes(out)} (SPS/PPS $spliced)", true)
            }
            AaState.status = "мост: AA -> CarLife"
            return
        }

        // Only IDR access units carry an SPS that may need the crop.
        val out = if (5 in nals) spsCrop(au) else au
        // A refused frame breaks the reference chain: wait for the next IDR.
        if (!link.sendVideo(out)) {
            // A refused frame resets the keyframe wait, so tickLocked starts counting
            // KEYFRAME_WAIT_MS again from now.
            gotIdr = false
            waitSince = clockMs()   // restart the keyframe wait
            drop("кадр не принят CarLife, жду новый IDR")
            return
        }
        sent++
        latStats.sent(clockMs(), own = false)
        if (5 in nals) { idrSent++; lastIdrSentMs = clockMs() }
        AaState.bridgeSent = sent
    }

    private fun drop(why: String) {
        dropped++
        AaState.bridgeDropped = dropped
        // Log the first three drops, then every hundredth.
        if (++dropLogged <= 3 || dropLogged % 100 == 0L) {
            log("BRIDGE отброшен AA-кадр (#$dropped): $why", false)
        }
    }

    /** Periodic tick: stats and keyframe logic under the lock, then splice work. */
    fun tick() {
        tickLocked()
        spliceRun()
    }

    /** Check stats and, while waiting for an IDR, time-gate
     *  keyframe requests: retry only every [KEYFRAME_RETRY_MS] and only after
     *  [KEYFRAME_WAIT_MS] of waiting, so AA is not spammed. */
    @Synchronized
    private fun tickLocked() {
        logStats()
        // No keyframe logic runs before START or on the desktop surface path, but the stats line
        // still does.
        if (!carlifeStarted) return
        if (desktopSurfaceEnabled) return
        val t0 = clockMs()
        if (spliceOn) spliceTick(t0)
        latStats.logIfDue(t0)
        // One-shot second keyframe request after the first IDR of the session.
        spsCropKickAt.takeIf { it != NEVER && t0 >= it }?.let {
            spsCropKickAt = NEVER
            if (!spliceKickNeeded(t0)) return@let
            // Counts as a normal request, so the IDR-wait retry below also respects
            // KEYFRAME_RETRY_MS.
            lastKeyframeRequest = t0
            keyframeRequests++
            log(
                "BRIDGE повторный ключевой кадр через 2000 мс после первого " +
                    "(ГУ могла потерять его на смене заглушка -> AA)",
                true,
            )
            peer?.requestKeyFrame()
        }
        if (gotIdr || !aaVideoSeen) return
        // waitSince starts at the first tick that finds no IDR. Example: waiting from 10000, the
        // first request goes at 11500 and later ones every 4000 ms, at 15500 and then 19500.
        val since = if (waitSince == 0L) { waitSince = t0; t0 } else waitSince
        if (t0 - since < KEYFRAME_WAIT_MS || t0 - lastKeyframeRequest < KEYFRAME_RETRY_MS) return
        lastKeyframeRequest = t0
        val n = ++keyframeRequests
        log(
            "BRIDGE жду IDR от AA ${(t0 - since) / 1000.0} с: " +
                "запрашиваю ключевой кадр (VideoFocus NATIVE -> PROJECTED) #$n",
            true,
        )
        peer?.requestKeyFrame()
    }

    /** Whether the delayed keyframe request should go out now. It is dropped when our own IDR
     *  already went out after the first one, and postponed once by 1500 ms while splicing works. */
    private fun spliceKickNeeded(now: Long): Boolean {
        // An own IDR sent after the first IDR already resynced the head unit, so the AA request is
        // dropped for good.
        val lastOwnIdrAt = spliceLastSentAt
        if (lastOwnIdrAt != NEVER && lastOwnIdrAt > spsCropKickBase) {
            log(
                "BRIDGE повторный ключевой кадр от AA не нужен: " +
                    "свой IDR уже ушёл",
                true,
            )
            spsCropKickAt = NEVER
            return false
        }
        // While splicing works, the request waits SPLICE_KICK_GRACE_MS once, giving an own IDR the
        // chance to make it unnecessary.
        if (spliceWorks && !spsCropKickDeferred) {
            spsCropKickDeferred = true
            spsCropKickAt = now + SPLICE_KICK_GRACE_MS
            return false
        }
        return true
    }

    /** Feeds the splicer and the reference decoder (created on first use); returns the splicer's output. */
    private fun spliceTrack(b: ByteArray): ByteArray? {
        // A new splicer gets the cached config at once, so it can parse frames that follow.
        val splicer = this.splicer ?: IdrSplicer().also {
            this.splicer = it
            val config = aaConfig
            if (config != null) it.onConfig(config)
        }
        val out = splicer.process(b)
        spliceLastSeq = splicer.seq
        var decoder = refDecoder
        // The factory is asked only once: a null result is remembered in refDecoderFailed until AA
        // ends, which turns splicing off for the session.
        if (decoder == null && !refDecoderFailed) {
            decoder = refDecoderFactory?.invoke(this)
            if (decoder == null) {
                refDecoderFailed = true
                log("BRIDGE свой IDR: декодера опорных картинок нет, вставка выключена", true)
            } else {
                refDecoder = decoder
                val config = aaConfig
                if (config != null) decoder.feedConfig(config)
                log("BRIDGE свой IDR: включён, раз в $spliceMs мс (passthrough)", true)
            }
        }
        // Every frame is fed with the splicer's sequence, so decoder output can be matched to
        // splice requests.
        decoder?.feed(b, splicer.seq)
        return out
    }

    /** Marks the splicer's current frame as pending for our own IDR when a splice is due. */
    private fun spliceRequest(fromFrame: Boolean) {
        // Ticks do not arm a splice while frames are being withheld; only the frame path may.
        if (spliceDropped.isNotEmpty() && !fromFrame) return
        val t = clockMs()
        if (!spliceDue(t)) return
        val splicer = splicer ?: return
        splicePendingSeq = splicer.seq
        splicePendingAt = t
        // From a frame, the hold depends on the gap before that frame; from a tick, on the time
        // since the last frame. Example: last frame 50 ms ago with SPLICE_QUIET_MS 200 holds,
        // while 300 ms does not.
        spliceHold = if (fromFrame) aaFrameGapMs < SPLICE_QUIET_MS else t - lastAaFrameAt < SPLICE_QUIET_MS
    }

    private fun spliceDue(now: Long): Boolean {
        if (splicePendingSeq != 0L || spliceDisabled != null || !carlifeStarted || active != Source.AA) {
            return false
        }
        val splicer = splicer ?: return false
        // Needs a decoder whose output is at most two frames behind the splicer. Example: splicer
        // at 10 and decoder output at 7 is a lag of 3, so no splice is due.
        if (refDecoder == null || splicer.seq == 0L || splicer.seq - refOutSeq > 2L ||
            now < spliceNotBefore || now < spliceBackoffUntil || now < spliceSendBackoffUntil
        ) {
            return false
        }
        // IDR spacing is measured from the last IDR of any origin.
        if (gotIdr && now - lastIdrSentMs < spliceMs) return false
        val blocker = splicer.blocker()
        if (blocker != null) {
            if (blocker != spliceBlockLogged) {
                log("BRIDGE свой IDR невозможен: $blocker", true)
            }
            // A blocker is logged once per distinct reason and retried after SPLICE_RETRY_MS.
            spliceBlockLogged = blocker
            spliceNotBefore = now + SPLICE_RETRY_MS
            return false
        }
        return true
    }

    /** Splice housekeeping: stalls, held frames, pending splices that timed out. */
    private fun spliceTick(now: Long) {
        spliceCheckStall(now)
        if (spliceDropped.isNotEmpty() && now - spliceDroppedAt > SPLICE_QUIET_MS) {
            spliceFlushDropped()
        }
        val pendingSeq = splicePendingSeq
        // Example: pending at 5000 with no picture by 5301 is a miss. The third miss in a row
        // pauses splicing for SPLICE_BACKOFF_MS.
        if (pendingSeq != 0L && !spliceBuilding && refPicSeq != pendingSeq && now - splicePendingAt > SPLICE_WAIT_MS) {
            log(
                "BRIDGE свой IDR: картинка #$pendingSeq не пришла из декодера за 300 мс, пропускаю",
                true,
            )
            spliceStats.noPicture++
            spliceNotBefore = now + SPLICE_RETRY_MS
            spliceCancel(null)
            val misses = ++spliceMisses
            if (misses >= SPLICE_MAX_MISSES) {
                val backoffs = ++spliceBackoffs
                log(
                    "BRIDGE свой IDR: картинка из декодера не пришла $misses раз подряд, " +
                        "пауза 5000 мс, потом снова (пауз за сессию $backoffs)",
                    true,
                )
                spliceMisses = 0
                spliceBackoffUntil = now + SPLICE_BACKOFF_MS
                spliceNotBefore = spliceBackoffUntil
            }
        } else if (pendingSeq != 0L && spliceHold && now - splicePendingAt > SPLICE_HOLD_MAX_MS) {
            spliceStats.holdTimeout++
            spliceNotBefore = now + SPLICE_RETRY_MS
            spliceCancel(null)
        } else {
            // With nothing pending, a tick may arm the next splice.
            spliceRequest(false)
        }
        spliceStats.logIfDue(now, builder?.qp)
    }

    // Speech that restarts while a TTS STOP is deferred cancels that STOP.
    override fun onAudioStart(chan: Int) {
        synchronized(this) {
            val cl = carlifeChannel(chan) ?: return
            log("BRIDGE AA audio START ch$chan", true)
            // Speech that starts again within the deferred STOP keeps the channel open.
            if (cl == CarlifeAudio.CH_TTS && ttsStopTimer.cancel()) log("BRIDGE CarLife TTS STOP отменён: AA снова говорит", true)
        }
    }

    /** AA PCM to CarLife: speech to VR in a voice session, prompts to VR or TTS, media through the gate. */
    override fun onAudioData(chan: Int, pcm: ByteArray, tsUs: Long) {
        synchronized(this) {
            val cl = carlifeChannel(chan) ?: return
            // Without a started session or without USB audio, every packet counts as dropped.
            if (!carlifeStarted || !audioViaUsb) { audioDropped++; return }
            if (audioLogged.put(cl, clockMs()) == null) {
                log("BRIDGE AA audio ch$chan -> CarLife ${chName(cl)}: первые данные ${pcm.size} Б", true)
            }
            when {
                cl == CarlifeAudio.CH_TTS && voice -> sendVrReply(chan, pcm)
                cl == CarlifeAudio.CH_TTS && navChannelProvider() == NavChannel.VR -> sendNavViaVr(chan, pcm)
                cl == CarlifeAudio.CH_TTS -> sendTts(chan, pcm)
                admitMedia() -> sendMedia(pcm)
            }
        }
    }

    /** TTS data: the first packet starts the buffered INIT; later ones go out at once. */
    private fun sendTts(chan: Int, pcm: ByteArray) {
        if (audioInited[CarlifeAudio.CH_TTS] == true) {
            sendChunks(CarlifeAudio.CH_TTS, CarlifeAudio.TTS_DATA, pcm, voiceChunkMax())
            return
        }
        // The channel is remembered per packet, so the replay uses the latest AA channel.
        ttsPending += pcm
        ttsPendingChan = chan
        if (ttsInitTimer.pending) return
        // A route's NAVI=1 stays up while the prompt plays; a NAVI=1 raised just now gets
        // TTS_INIT_AFTER_NAVI_MS before the INIT.
        ttsNaviHeld = naviSent
        // Example: NAVI raised at 1000 and speech at 1100 wait 1000 + 300 - 1100 = 200 ms. Speech
        // at 1400 initializes at once.
        val wait = naviRaisedAt + TTS_INIT_AFTER_NAVI_MS - clockMs()
        if (naviSent && wait > 0) ttsInitTimer.start(wait) else initAndroidTts()
    }

    /** TTS INIT with a silence pre-roll, then the speech buffered so far. */
    private fun initAndroidTts() {
        // An INIT fired after the buffer was dropped does nothing.
        if (ttsPending.isEmpty()) return
        if (audioInited[CarlifeAudio.CH_TTS] != true) {
            // A refused INIT drops all buffered speech and a pending STOP along with it.
            if (!link.sendAudio(CarlifeAudio.CH_TTS, CarlifeAudio.TTS_INIT, CarlifeAudio.initBody(16000, 1, 16))) {
                audioDropped++
                dropTtsPending()
                return
            }
            audioInited[CarlifeAudio.CH_TTS] = true
            log(String.format("BRIDGE CarLife TTS INIT 16000Гц 1к 16бит (0x%08x)", CarlifeAudio.TTS_INIT), true)
            val pre = ttsPrerollProvider().ms ?: TTS_PREROLL_MS
            if (pre > 0) sendTtsPreroll(pre)
        }
        flushTtsPending()
    }

    /** Media data: INIT on the first packet, then equalizer, resampler and chunking. */
    private fun sendMedia(pcm: ByteArray) {
        // The rate is read before INIT, so INIT and resampler always agree. A rate change after
        // INIT takes effect at the next INIT.
        val rate = mediaRate()
        if (audioInited[CarlifeAudio.CH_MEDIA] != true) {
            if (!link.sendAudio(CarlifeAudio.CH_MEDIA, CarlifeAudio.MEDIA_INIT, CarlifeAudio.initBody(rate, 2, 16))) {
                audioDropped++
                return
            }
            audioInited[CarlifeAudio.CH_MEDIA] = true
            mediaPaused = false
            // No resampler at MEDIA_RATE; otherwise an existing one with the same output rate is
            // kept and reset.
            resampler = if (rate == MEDIA_RATE) null else resampler?.takeIf { it.outRate == rate } ?: MusicResampler(rate)
            resampler?.reset()
            log(String.format("BRIDGE CarLife MEDIA INIT ${rate}Гц 2к 16бит (0x%08x)", CarlifeAudio.MEDIA_INIT), true)
            musicStatus(1)
        }
        val eq = eqProvider()
        if (eq != eqLogged) {
            eqLogged = eq
            equalizer.update(eq)
            log("BRIDGE эквалайзер: $eq", false)
        }
        equalizer.process(pcm)
        val out = resampler?.process(pcm) ?: pcm
        // A null chunk setting falls back to CarlifeAudio.MAX_CHUNK.
        val chunk = mediaChunkProvider().bytes ?: CarlifeAudio.MAX_CHUNK
        if (chunk != mediaChunkLogged) {
            mediaChunkLogged = chunk
            log("BRIDGE MEDIA: пакеты по $chunk Б", true)
        }
        sendChunks(CarlifeAudio.CH_MEDIA, CarlifeAudio.MEDIA_DATA, out, chunk)
    }

    // When the whole buffer fits in one chunk, it is sent without a copy. Each refused chunk
    // counts as dropped, and the loop still sends the rest.
    private fun sendChunks(ch: Int, type: Int, pcm: ByteArray, max: Int) {
        var off = 0
        while (off < pcm.size) {
            val n = minOf(max, pcm.size - off)
            val chunk = if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n)
            if (link.sendAudio(ch, type, chunk)) audioBytes += n else audioDropped++
            off += n
        }
        AaState.audioBytes = audioBytes
    }

    /** Music rate: the setting, else what the head unit takes. */
    private fun mediaRate(): Int {
        // The setting wins; otherwise huHyundaiCn7 gets 32000, huPioneerRm56 gets 22050 and all
        // others 48000.
        val rate = musicRateProvider().hz ?: when {
            huHyundaiCn7 -> MEDIA_RATE_CN7
            huPioneerRm56 -> MEDIA_RATE_PIONEER_RM56
            else -> MEDIA_RATE
        }
        if (rate != mediaRateLogged) {
            mediaRateLogged = rate
            log("BRIDGE MEDIA: $rate Гц", true)
        }
        return rate
    }

    /** AA audio channel (4 speech, 6 media) to its CarLife channel; system sounds stay on the phone. */
    private fun carlifeChannel(chan: Int): Int? = when (chan) {
        AapMessages.CH_AUDIO_SPEECH -> CarlifeAudio.CH_TTS
        AapMessages.CH_AUDIO_MEDIA -> CarlifeAudio.CH_MEDIA
        else -> null
    }

    private fun chName(ch: Int): String = when (ch) {
        CarlifeAudio.CH_MEDIA -> "MEDIA"
        CarlifeAudio.CH_TTS -> "TTS"
        Ch.VR -> "VR"
        else -> "ch$ch"
    }

    // The telephony state wins once any report has arrived; before that the provider is asked.
    private fun currentCall(): PhoneCall = telephonyCall ?: phoneCallProvider()

    // Only a change is logged. The new value affects audioViaUsb on the next packet.
    fun setUsbAudioEnabled(on: Boolean) {
        if (usbAudioEnabled != on) log("BRIDGE звук по USB: " + if (on) "включён" else "выключен", true)
        usbAudioEnabled = on
    }

    /** AA asked for the microphone; true when a source will feed it. */
    override fun onMicOpen(): Boolean {
        synchronized(this) {
            val p = peer
            if (p != null && assistantHold.micOpened(btAudio, meta.playing, clockMs())) {
                log("BRIDGE голос AA: музыка по BT на паузе, пока ассистент слушает", true)
                sendPauseKey(p)
            }
        }
        return mic.open()
    }

    // The mic is closed outside the monitor. The hold is then checked at once, which either
    // resumes music or arms assistantHoldTimer.
    override fun onMicClose() {
        mic.close("AA закрыл микрофон")
        synchronized(this) {
            assistantHold.micClosed(clockMs())
            onAssistantHoldTimer()
        }
    }

    /** Mic PCM recorded by the head unit. */
    fun onHuMicData(pcm: ByteArray) = mic.onHuData(pcm)

    /** Releases the assistant's music hold once it is due, or looks again when it will be. */
    private fun onAssistantHoldTimer() {
        // null means nothing is held. A positive delay rearms the timer, and zero or less sends
        // play.
        val ms = assistantHold.resumeInMs(clockMs()) ?: return
        if (ms > 0L) {
            assistantHoldTimer.start(ms)
            return
        }
        log("BRIDGE голос AA закончился: музыку снова включаю (AA KEYCODE 126)", true)
        peer?.sendKey(KEYCODE_MEDIA_PLAY)
    }

    /** Hard key from the head unit: rotary steps, or the Android key it maps to. */
    fun onHardKey(key: Int, count: Int = 1) {
        // Any hard key counts as user input, even when no peer is connected.
        val now = clockMs()
        lastUserInputMs = now
        val p = peer
        if (p == null) {
            log("BRIDGE кнопка ГУ $key: AA не подключён", false)
            return
        }
        // Rotary keys are sent as a single step count. Example: key 6 with count 3 sends +3, and
        // key 7 with count 3 sends -3.
        HARD_KEY_TO_ROTARY[key]?.let { p.sendRotary(it * count); return }
        val code = HARD_KEY_TO_ANDROID[key]
        if (code == null) {
            log("BRIDGE кнопка ГУ $key: нет соответствия", false)
            return
        }
        // Example on huKia20032131: a call key at 0 passes, one at 600 is ignored, one at 1200
        // passes. Ignored presses do not restamp the time.
        if (code == KEYCODE_CALL && huKia20032131 && now - lastLaunchPhoneMs < LAUNCH_PHONE_DEBOUNCE_MS) return
        if (code == KEYCODE_CALL) lastLaunchPhoneMs = now
        if (code == KEYCODE_SEARCH && huVwCns2Delphi) {
            // Delphi sends the voice key twice per press.
            if (now - lastVoiceKeyMs < VOICE_KEY_DEBOUNCE_MS) return
            lastVoiceKeyMs = now
        }
        // Every other mapped key is sent count times.
        repeat(count) { p.sendKey(code) }
    }

    /** A CarLife session attached: it gets the placeholder until AA video flows. */
    fun onCarlifeAttached(newLink: CarlifeLink) {
        // The new link replaces the old one before any status goes out. Splice and transcoder
        // state are left as they are.
        synchronized(this) {
            link = newLink
            carlifeStarted = false
            carlifePaused = false
            active = Source.PLACEHOLDER
            placeholderText = null
            latStats.resetSession()
            meta.onAttach()
            // A bridge that has already seen AA video shows the wait-for-frame text; otherwise it
            // shows the connecting text.
            showStatus(if (aaVideoSeen) waitingText else connectingText)
        }
    }

    /** CarLife START: video and audio may flow. */
    fun onCarlifeStart() {
        synchronized(this) {
            // START without an attached link is ignored.
            if (link === NoLink) return
            carlifeStarted = true
            carlifePaused = false
            gotIdr = false
            sessionKickDone = false
            waitSince = 0L
            log("BRIDGE CarLife START (AA ${if (aaVideoSeen) "с видео" else "ещё без видео"})", true)
            meta.onCarlifeStart()
            if (transcodeEnabled) startTranscoder()
            // On passthrough with AA video already flowing, a keyframe is requested at once so the
            // head unit gets an IDR without waiting for tickLocked.
            if (aaVideoSeen && transcoder == null) {
                lastKeyframeRequest = clockMs()
                keyframeRequests++
                peer?.requestKeyFrame()
            }
        }
    }

    /** CarLife RESUME after PAUSE: output restarts from a fresh keyframe. */
    fun onCarlifeResume() {
        synchronized(this) {
            // RESUME restarts from a fresh keyframe: the encoder paths ask for a sync frame, while
            // passthrough drops P-frames until AA's next IDR.
            carlifePaused = false
            exitPending = false
            if (desktopSurfaceEnabled) {
                outputEnabled = desktopSurfaceReady
                outGotIdr = false
                transcoder?.requestSyncFrame()
            } else if (transcoder != null) {
                outGotIdr = false
                transcoder?.requestSyncFrame()
            } else {
                gotIdr = false
                waitSince = 0L
            }
        }
    }

    /** The AA (or desktop) source is connecting. */
    fun onAaConnecting() {
        synchronized(this) {
            AaState.status = connectingText
            showStatus(connectingText)
        }
    }

    /** The AA (or desktop) source ended; [established] tells a lost session from one that never came up. */
    fun onAaEnded(established: Boolean) {
        // The mic is closed outside the monitor; everything else resets under it.
        mic.close("AA закончился")
        synchronized(this) {
            spliceCancel("AA закончился")
            stopAllAudio("AA закончился")
            meta.onAaEnded()
            aaVideoSeen = false
            aaConfig = null
            gotIdr = false
            // Splicer and reference decoder are rebuilt for the next AA session, since their
            // sequences belong to this one.
            splicer = null
            refDecoder?.stop()
            refDecoder = null
            refDecoderFailed = false
            refPicSeq = 0L
            refOutSeq = 0L
            if (transcoder != null && !desktopSurfaceEnabled) resetTranscodeForAa()
            active = Source.PLACEHOLDER
            val text = if (established) disconnectedText else startServerText
            AaState.status = text
            showStatus(text)
        }
    }

    /** Touch to AA with finger tracking; coordinates go through the geometry's mapping. */
    private fun dispatchTouch(action: Int, x: Int, y: Int, px: Int, py: Int) {
        // The low byte is the action and the next byte the pointer index. Example: 0x0105 is
        // POINTER_DOWN for pointer 1.
        val kind = action and 0xff
        val index = (action ushr 8) and 0xff
        val now = clockMs()
        lastUserInputMs = now
        val (mx, my) = videoMode.mapTouch(x, y)
        // A second point at 0,0 is taken as absent and is not mapped.
        val (mpx, mpy) = if (px != 0 || py != 0) videoMode.mapTouch(px, py) else (0 to 0)
        synchronized(touchLock) {
            val p = peer ?: return
            val name = TOUCH_NAMES[kind] ?: "ACTION_$kind"
            when (kind) {
                0 -> {
                    val held = fingers.firstOrNull()
                    // A DOWN at the same mapped point as the held finger may be dropped, depending
                    // on the filter and the time since the last DOWN. Only the first three are
                    // logged.
                    if (DupDownFilter.drop(dupDownFilter(), held != null && held.x == mx && held.y == my, now - lastDownMs)) {
                        if (++dupDowns <= 3) log("BRIDGE тач: повторный DOWN ($mx,$my) через ${now - lastDownMs} мс отброшен", false)
                        return
                    }
                    lastDownMs = now
                    touchDown = true
                    fingers.clear()
                    fingers += Finger(0, mx, my)
                    sendFingers(p, kind, 0, name)
                }
                2 -> {
                    // MOVE updates up to two tracked fingers and is sent only while a finger is
                    // down.
                    fingers.getOrNull(0)?.set(mx, my)
                    fingers.getOrNull(1)?.set(mpx, mpy)
                    if (fingers.isNotEmpty()) sendFingers(p, kind, 0, name)
                }
                5 -> {
                    fingers.getOrNull(0)?.set(mx, my)
                    // POINTER_DOWN adds a second finger only if fewer than two are tracked. The
                    // index sent is capped at the last finger.
                    if (fingers.size < 2) fingers += Finger(1, mpx, mpy)
                    sendFingers(p, kind, index.coerceAtMost(fingers.size - 1), name)
                }
                6 -> {
                    if (fingers.isEmpty()) return
                    // The released finger is sent together with all the others before it is
                    // removed, so AA sees which one went up.
                    val i = index.coerceAtMost(fingers.size - 1)
                    sendFingers(p, kind, i, name)
                    fingers.removeAt(i)
                }
                1, 3 -> {
                    if (fingers.isEmpty()) return
                    // UP takes the final position of the first finger, while CANCEL sends the
                    // positions as they stand. Both end the gesture.
                    fingers.getOrNull(0)?.takeIf { kind == 1 }?.set(mx, my)
                    sendFingers(p, kind, 0, name)
                    fingers.clear()
                    touchDown = false
                }
            }
        }
    }

    /** Sends every tracked finger; [index] names the one [action] belongs to. Caller holds touchLock. */
    private fun sendFingers(p: AaPeer, action: Int, index: Int, name: String) {
        // MOVE is not logged; other actions log every finger.
        if (action != 2) log("BRIDGE тач $name #$index: ${fingers.joinToString { "${it.id}(${it.x},${it.y})" }}", false)
        p.sendTouch(action, index, fingers.map { TouchPoint(it.id, it.x, it.y) })
    }

    /** Cropped SPS for the current geometry, or null when the SPS cannot take the crop. */
    private fun cropSps(sps: ByteArray, why: String): ByteArray? {
        val g = videoMode
        if (!g.spsCropable) return null
        return try {
            // Centred mode splits each margin in half; bottom mode passes 0, marginW, marginH, 0.
            // Example: marginW 80 and marginH 40 give 40, 40, 20, 20 versus 0, 80, 40, 0.
            val r = if (marginsAtBottom) SpsCrop.rewrite(sps, 0, g.marginW, g.marginH, 0)
            else SpsCrop.rewrite(sps, g.marginW / 2, g.marginW / 2, g.marginH / 2, g.marginH / 2)
            log("BRIDGE SPS-кроп$why: ${r.before} -> ${r.after}", true)
            r.sps
        } catch (e: Exception) {
            log("BRIDGE SPS-кроп невозможен: ${e.message}", true)
            null
        }
    }

    private fun logSps(tag: String, annexB: ByteArray) {
        for (nal in IdrSplicer.nals(annexB)) {
            // Only SPS NAL units (type 7) are parsed. A parse failure is logged rather than
            // thrown.
            if (nal.isEmpty() || nal[0].toInt() and 0x1f != 7) continue
            log("BRIDGE $tag SPS: " + (runCatching { SpsCrop.parse(nal).toString() }.getOrElse { "не разобран (${it.message})" }), true)
        }
    }

    /** Ends a desktop video session on an error the connector will pick up. */
    private fun stopDesktopVideo(message: String) {
        // The first error wins. Later messages do nothing.
        if (desktopVideoError != null) return
        desktopVideoError = message
        log("DEX video stopped: $message", true)
        stopTranscoderAsync()
    }

    /** Stats line every STATS_MS. */
    private fun logStats() {
        val now = clockMs()
        // The first call only starts the period.
        if (lastStatsAt == 0L) lastStatsAt = now
        if (now - lastStatsAt < STATS_MS) return
        // Example: 300 AA frames over 10.0 s log 30.0 fps.
        val s = (now - lastStatsAt) / 1000.0
        log(
            "видео: отправлено кадров=$sent (+${sent - lastStatsSent} за ${s.toInt()}с), кадров AA ${aaFrames - lastStatsAaFrames} " +
                "(${"%.1f".format((aaFrames - lastStatsAaFrames) / s)} fps), " +
                "отброшено $dropped, запросов IDR ${keyframeRequests - lastStatsIdrRequests}, звук ${audioBytes / 1024} КиБ" +
                (transcoder?.let { ", " + it.statsLine() } ?: ""),
            false,
        )
        lastStatsAt = now
        lastStatsAaFrames = aaFrames
        lastStatsSent = sent
        lastStatsIdrRequests = keyframeRequests.toLong()
    }

    // Every decoder output moves refOutSeq. Only the pending sequence asks for a picture.
    override fun wantsRefPicture(seq: Long): Boolean {
        refOutSeq = seq
        return seq == splicePendingSeq
    }

    // Runs outside the monitor. The copy is stored before the sequence, and spliceRun uses it only
    // when refPicSeq matches the pending sequence.
    override fun onRefPicture(seq: Long, pic: IdrSplice.Picture) {
        refPic = pic.copy()
        refPicSeq = seq
    }

    // The reason turns splicing off, and the pending splice is cancelled so held frames go on.
    override fun onRefUnavailable(why: String) {
        synchronized(this) {
            spliceDisabled = why
            log("BRIDGE свой IDR выключен: $why", true)
            spliceCancel(null)
        }
    }

    /** Drops the pending own IDR; the frames held for it go on in order. */
    private fun spliceCancel(why: String?) {
        // Frames wait in order: the replaced frame first, then the withheld ones, then the held
        // ones. Held frames re-enter aaFrame with a zero timestamp.
        if (why != null && splicePendingSeq != 0L) log("BRIDGE свой IDR отменён: $why", false)
        splicePendingSeq = 0L
        spliceHold = false
        spliceReplaced?.let {
            spliceReplaced = null
            if (carlifeStarted) passthroughFrame(it, AnnexB.nalTypes(it))
        }
        spliceFlushDropped()
        if (spliceHeld.isEmpty()) return
        val held = ArrayList(spliceHeld)
        spliceHeld.clear()
        for (h in held) aaFrame(h, 0L)
    }

    /** The reference decoder stopped answering while AA frames flow: own IDRs are turned off. */
    private fun spliceCheckStall(now: Long) {
        val s = splicer ?: return
        if (refDecoder == null || spliceDisabled != null) return
        // Example: splicer at 20, decoder output stuck at 15 and the last frame 100 ms ago. The
        // lag clock starts, and after SPLICE_STALL_MS splicing is turned off. An idle stream or
        // moving output resets the clock.
        if (refOutSeq != refLagOutSeq || s.seq - refOutSeq <= 2L || now - lastAaFrameAt >= SPLICE_STALL_IDLE_MS) {
            refLagOutSeq = refOutSeq
            refLagSince = NEVER
            return
        }
        if (refLagSince == NEVER) refLagSince = now
        if (now - refLagSince < SPLICE_STALL_MS) return
        spliceDisabled = "декодер опорных картинок стоит ${now - refLagSince} мс"
        log("BRIDGE свой IDR выключен: $spliceDisabled", true)
        spliceCancel(null)
    }

    /** Builds and sends the pending own IDR once its reference picture is in. */
    private fun spliceRun() {
        // Job, picture and builder are taken under the monitor; the build itself runs outside it.
        val job: IdrSplicer.Job
        val pic: IdrSplice.Picture
        val b: IdrBuilder
        synchronized(this) {
            val seq = splicePendingSeq
            if (seq == 0L || spliceBuilding || refPicSeq != seq) return
            // A missing picture just leaves the splice pending for the next tick.
            pic = refPic ?: return
            val j = splicer?.prepare()
            if (j == null || j.seq != seq) {
                spliceStats.stale++
                spliceCancel(null)
                return
            }
            // A busy link, with too much backlog or too many queued frames, defers the splice
            // instead of adding a large IDR.
            if (link.videoStats()?.let { ownIdrBlocked(it) } == true) {
                spliceStats.deferred++
                spliceNotBefore = clockMs() + SPLICE_RETRY_MS
                spliceCancel(null)
                return
            }
            job = j
            // The builder and slice pool are made once and reused; huHonda20772122 gets a higher
            // minimum QP.
            b = builder ?: IdrBuilder(
                spliceSlicePool ?: Executors.newFixedThreadPool(SPLICE_SLICES).also { spliceSlicePool = it },
                SPLICE_SLICES,
                minQp = if (huHonda20772122) HONDA_20772122_I_QP_MIN else IdrBuilder.MIN_QP,
            ).also { builder = it }
            spliceBuilding = true
        }
        // The start time measures build duration for SpliceStats. A build that throws becomes a
        // failed Result.
        val run = Runnable {
            val startedAt = clockMs()
            spliceBuilt(job, runCatching { b.build(job, pic) }, startedAt)
        }
        // Without an executor the build runs on the calling tick thread.
        spliceExecutor?.execute(run) ?: run.run()
    }

    @Synchronized
    private fun spliceBuilt(job: IdrSplicer.Job, built: Result<IdrSplice.Result>, startedAt: Long) {
        // The building flag is cleared first, so every exit path leaves spliceRun free to start
        // again.
        spliceBuilding = false
        val now = clockMs()
        spliceStats.build(now - startedAt)
        val res = built.getOrElse {
            log("BRIDGE свой IDR: сборка не удалась: ${it.message}", true)
            spliceNotBefore = now + SPLICE_RETRY_MS
            spliceCancel(null)
            return
        }
        val s = splicer
        // If AA moved on while building, the IDR no longer fits the stream and is discarded. The
        // pending splice is cancelled only if it still names this job.
        if (splicePendingSeq != job.seq || s == null || s.seq != job.seq) {
            spliceStats.stale++
            if (splicePendingSeq == job.seq) spliceCancel(null)
            return
        }
        // IDRs over SPLICE_MAX_BYTES are discarded and retried after SPLICE_RETRY_MS.
        if (res.nal.size > SPLICE_MAX_BYTES) {
            spliceStats.big++
            spliceNotBefore = now + SPLICE_RETRY_MS
            spliceCancel(null)
            return
        }
        // The IDR gets AA's config in front and the same SPS crop as passthrough IDRs.
        val idr = spsCrop(aaConfig?.let { AnnexB.glue(it, res.nal) } ?: res.nal)
        if (!link.sendVideo(idr)) {
            spliceStats.sendFailed++
            spliceSendFails++
            spliceSendBackoffUntil = now + minOf(SPLICE_SEND_BACKOFF_MS * spliceSendFails, SPLICE_SEND_BACKOFF_MAX_MS)
            spliceCancel(null)
            return
        }
        // The splicer learns the IDR went out before the counters and hold state are reset.
        s.commit(job)
        spliceStats.sent++
        spliceMisses = 0
        spliceSendFails = 0
        sent++
        idrSent++
        lastIdrSentMs = now
        spliceLastSentAt = now
        // replaced is read before spliceReplaced is cleared below, so the stats can tell a swapped
        // frame from an extra one.
        latStats.sent(
            now, own = true, replaced = spliceReplaced != null,
            holdMs = if (spliceHold) now - splicePendingAt else -1L, held = spliceHeld.size, dropped = spliceDropped.size,
        )
        spliceReplaced = null
        spliceDropped.clear()
        splicePendingSeq = 0L
        spliceHold = false
        val held = ArrayList(spliceHeld)
        spliceHeld.clear()
        // Held frames now follow the own IDR in their original order.
        for (h in held) aaFrame(h, 0L)
    }

    @Synchronized
    override fun onEncoderFrame(data: ByteArray, key: Boolean) {
        // Frames are dropped before START, while output is closed, and on the desktop path until
        // the encoder SPS is verified.
        if (!carlifeStarted || !outputEnabled || desktopSurfaceEnabled && !desktopSurfaceCsdVerified) {
            encDropped++
            return
        }
        var frame = data
        if (!outGotIdr) {
            if (!key) { encDropped++; return }
            // The first keyframe gets the encoder's CSD in front if it lacks an SPS; without a CSD
            // it is dropped.
            if (!AnnexB.startsWithSps(frame)) frame = AnnexB.glue(encCsd ?: run { encDropped++; return }, frame)
        }
        val takeover = active != Source.AA
        if (!(if (takeover) link.sendVideoTakeover(frame) else link.sendVideo(frame))) {
            // A refused frame breaks the chain: wait for the encoder's next keyframe.
            outGotIdr = false
            encDropped++
            transcoder?.requestSyncFrame()
            return
        }
        // Only an accepted keyframe restores outGotIdr.
        if (key) { outGotIdr = true; idrSent++; lastIdrSentMs = clockMs() }
        sent++
        AaState.bridgeSent = sent
        if (takeover) {
            active = Source.AA
            link.hidePlaceholder()
            log("BRIDGE источник -> энкодер (первый IDR ${frame.size} Б)", true)
            AaState.status = "мост: AA -> CarLife"
        }
        // onFirstFrame is posted to the worker once per generation, outside the monitor.
        if (desktopSurfaceEnabled && !desktopSurfaceFirstFrame) {
            desktopSurfaceFirstFrame = true
            val listener = desktopSurfaceListener
            val generation = desktopSurfaceGeneration
            if (listener != null) desktopSurfaceWorker().execute { listener.onFirstFrame(generation) }
        }
    }

    @Synchronized
    override fun onTranscodeError(msg: String) {
        log("BRIDGE !!!!!! транскодер: $msg", true)
        if (desktopInputEnabled) {
            stopDesktopVideo("Энкодер CarLife: $msg")
            return
        }
        // Back to passthrough: it waits for AA's next IDR.
        stopTranscoderAsync()
        gotIdr = false
        waitSince = 0L
    }

    @Synchronized
    override fun onNeedAaKeyFrame() {
        val now = clockMs()
        if (now - lastKeyframeRequest < KEYFRAME_RETRY_MS) return
        lastKeyframeRequest = now
        keyframeRequests++
        peer?.requestKeyFrame()
    }

    // One tracked touch point. id is the pointer id sent to AA; x and y are already mapped.
    private class Finger(val id: Int, var x: Int, var y: Int) {
        fun set(nx: Int, ny: Int) { x = nx; y = ny }
    }

    // Periodic report of what reached the head unit: AA frames, own IDRs, frames held or withheld,
    // and the queue model's delay. It is inner so that it can reach guModel, transcoder,
    // spliceDrop and log.
    private inner class LatencyStats {
        private var aa = 0
        private var own = 0
        private var replaced = 0

        private var extraTotal = 0L
        private var dropped = 0
        private var droppedTotal = 0L
        var dropUndone = 0

        private var holds = 0
        private var holdSum = 0L
        private var holdMax = 0L
        private var heldMax = 0

        // Sentinel: the reporting period starts with the first logIfDue call.
        private var since = NEVER

        fun sent(
            now: Long,
            own: Boolean,
            replaced: Boolean = false,
            holdMs: Long = -1L,
            held: Int = 0,
            dropped: Int = 0,
        ) {
            // An own IDR counts as replaced when it took an AA frame's place and as extra
            // otherwise. Hold figures count only when a hold time was given.
            if (own) {
                this.own++
                if (replaced) this.replaced++ else extraTotal++
                this.dropped += dropped
                droppedTotal += dropped
                if (holdMs >= 0) {
                    holds++
                    holdSum += holdMs
                    if (holdMs > holdMax) holdMax = holdMs
                    if (held > heldMax) heldMax = held
                }
            } else aa++
            guModel.onFrame(now)
        }

        /**
         * Logs at most every 30 s, and only on passthrough with traffic. The period counters reset
         * even when nothing is logged.
         */
        fun logIfDue(now: Long) {
            if (since == NEVER) since = now
            val spanMs = now - since
            if (spanMs < 30_000L) return
            val dt = spanMs / 1000.0
            if (aa + own > 0 && transcoder == null) {
                log(
                    "BRIDGE поток в ГУ за ${dt.toInt()} с: " +
                        "кадров AA $aa (${"%.1f".format(aa / dt)} fps), своих IDR $own (вместо кадра AA $replaced, " +
                        "лишних ${own - replaced}, лишних за сессию $extraTotal)" +
                        (if (spliceDrop > 0) "; выброшено кадров AA $dropped (за сессию $droppedTotal), " +
                            "выброс отменён $dropUndone раз" else "") +
                        (if (holds > 0) "; кадры AA ждали IDR ср ${holdSum / holds} мс, " +
                            "макс $holdMax мс, в пачке до $heldMax" else "") +
                        "; модель ГУ ${guModel.fps} fps без пропусков: " +
                        "задержка сейчас ${guModel.delayMs(now)} мс, макс ${guModel.maxMs} мс",
                    true,
                )
            }
            aa = 0; own = 0; replaced = 0
            holds = 0; holdSum = 0; holdMax = 0; heldMax = 0
            dropped = 0; dropUndone = 0
            guModel.resetMax()
            since = now
        }

        /**
         * Clears session totals and the queue model when a new link attaches.
         */
        fun resetSession() {
            extraTotal = 0; droppedTotal = 0
            guModel.reset()
        }
    }

    // Counts outcomes of own-IDR attempts and build times per SPLICE_STATS_MS period.
    private inner class SpliceStats {
        private var builds = 0
        private var buildSum = 0L
        private var buildMax = 0L
        var sent = 0
        var stale = 0
        var big = 0
        var holdTimeout = 0
        var noPicture = 0
        var deferred = 0
        var sendFailed = 0

        // Sentinel: the reporting period starts with the first logIfDue call.
        private var since = NEVER

        fun build(ms: Long) { builds++; buildSum += ms; if (ms > buildMax) buildMax = ms }

        fun logIfDue(now: Long, qp: Int?) {
            if (since == NEVER) since = now
            val spanMs = now - since
            if (spanMs < SPLICE_STATS_MS) return
            val total = sent + stale + big + holdTimeout + noPicture + deferred + sendFailed
            if (total > 0) {
                // Whole seconds; the log line is skipped when nothing happened, but the period
                // still resets.
                val dt = spanMs / 1000
                log(
                    "BRIDGE свой IDR за $dt с: ушло $sent, устарел (AA прислал кадр) $stale, " +
                        "больше 560000 Б $big, держали кадры дольше 250 мс $holdTimeout, " +
                        "без картинки $noPicture, отложено из-за очереди $deferred, не принято CarLife $sendFailed; " +
                        "сборка " + (if (builds > 0) "ср ${buildSum / builds} мс, макс $buildMax мс" else "-") +
                        (if (qp != null) ", QP $qp" else ""),
                    true,
                )
            }
            sent = 0; stale = 0; big = 0; holdTimeout = 0; noPicture = 0; deferred = 0; sendFailed = 0
            builds = 0; buildSum = 0; buildMax = 0
            since = now
        }
    }

    // Forwards encoder output only while its generation is current, the desktop surface is not stopped
    // and no desktop video error is set.
    private inner class DesktopEncoderOutput(private val generation: Long) : TranscodeOutput {
        /**
         * Runs the callback under the bridge's monitor only while its generation is current, so
         * output from a retired encoder never reaches the link.
         */
        private inline fun current(block: () -> Unit) {
            synchronized(this@AaBridgeCore) {
                if (generation == desktopSurfaceGeneration && !desktopSurfaceStopped && desktopVideoError == null) block()
            }
        }
        override fun onEncoderConfig(csd: ByteArray) { current { this@AaBridgeCore.onEncoderConfig(csd) } }
        override fun onEncoderFrame(data: ByteArray, key: Boolean) { current { this@AaBridgeCore.onEncoderFrame(data, key) } }
        override fun onTranscodeError(msg: String) { current { this@AaBridgeCore.onTranscodeError(msg) } }
        /**
         * A surface encoder has no AA decoder, so its keyframe requests are ignored.
         */
        override fun onNeedAaKeyFrame() { Unit }
    }

    // Keeps the listener with the encoder it belonged to until disposal.
    private data class RetiredSurfaceEncoder(val encoder: VideoTranscoder, val listener: DesktopSurfaceListener?)

    companion object {

        // Timestamp far in the past; subtracting it from a real clock value cannot overflow.
        private const val NEVER = Long.MIN_VALUE / 4

        const val THEME_LIGHT = 0
        const val THEME_DARK = 1
        const val THEME_AUTO = 2

        const val BONAUTO_20362105_CEILING_BPS = 1000000
        const val BONAUTO_20362105_CHANNEL = "20362105"
        const val BT_AUTOPLAY_WINDOW_MS = 20000L
        const val CN7_CALL_HOLD_MS = 5000L
        const val DESAY_G6S_CHANNEL = "20622116"
        const val DESAY_G6S_MODEL = "G6S"
        const val DESAY_MANUFACTURER = "Desay SV Automotive"
        const val DESKTOP_PLAY_CHECK_MS = 1000L
        const val DESKTOP_RESUME_GUARD_MS = 2000L
        const val DUP_DOWN_MS = 30L
        const val GEAR_REVERSE = 5
        const val HARD_KEY_MEDIA_STOP = 32
        const val HARD_KEY_PHONE_CALL = 2
        const val HARD_KEY_SEEK_ADD = 16
        const val HARD_KEY_SEEK_HOLD = 0
        const val HARD_KEY_SEEK_SUB = 15
        const val HONDA_20772104_CHANNEL = "20772104"
        const val HONDA_20772121_CHANNEL = "20772121"
        const val HONDA_20772122_CEILING_BPS = 6000000
        const val HONDA_20772122_CHANNEL = "20772122"
        const val HONDA_20772122_IDR_HARD_LIMIT = 580000
        const val HONDA_20772122_IDR_LIMIT = 450000
        const val HONDA_20772122_I_QP_MIN = 30
        const val HONDA_20772122_MIN_BPS = 1500000
        const val HONDA_20832125_CHANNEL = "20832125"
        const val HONDA_RESUME_AFTER_STOP_MS = 3000L
        const val HONDA_RESUME_MIN_INTERVAL_MS = 5000L
        const val HU_RESUME_ANSWER_MS = 3000L
        const val HYUNDAI_CN7_PRODUCT = "wp_cn7cpe_cn"
        const val KEYCODE_CALL = 5
        const val KEYCODE_ENDCALL = 6
        const val KEYCODE_MEDIA_PAUSE = 127
        const val KEYCODE_MEDIA_PLAY = 126
        const val KEYCODE_MEDIA_PLAY_PAUSE = 85
        const val KEYCODE_SEARCH = 84
        const val KEYFRAME_RETRY_MS = 4000L
        const val KEYFRAME_WAIT_MS = 1500L
        const val KIA_20032131_CHANNEL = "20032131"
        const val LAUNCH_PHONE_DEBOUNCE_MS = 1000L
        const val MAZDA_20622111_ART_BYTES = 12000
        const val MAZDA_20622111_CEILING_BPS = 1500000
        const val MAZDA_20622111_CHANNEL = "20622111"
        const val MAZDA_20622111_MAX_VIDEO_PACKET = 15000
        const val MEDIA_AFTER_TTS_MS = 300L
        const val MEDIA_RATE = 48000
        const val MEDIA_RATE_CN7 = 32000
        const val MEDIA_RATE_PIONEER_RM56 = 22050
        const val MOBIS_BITRATE = 3840000
        const val MOBIS_BOARD = "CCNC"
        const val MOBIS_FPS = 20
        const val MOBIS_NX4C_CHANNEL = "20022188"
        const val NAVI_REARM_FRESH_MS = 5000L
        const val NAV_VR_PREROLL_MS = 400
        const val PIONEER_MANUFACTURER = "Pioneer"
        const val PIONEER_RM56_CEILING_BPS = 800000
        const val PIONEER_RM56_MAX_FPS = 10
        const val PIONEER_RM56_MODEL = "RM56E8B"
        private const val REPAUSE_MIN_MS = 1000L
        const val SEMIDRIVE_X9_CHANNEL = "21580005"
        const val SKODA_CNS3_21290002_CHANNEL = "21290002"
        const val SPLICE_BACKLOG_MAX_MS = 200L
        const val SPLICE_BACKOFF_MS = 5000L
        const val SPLICE_HOLD_MAX_MS = 250L
        const val SPLICE_KICK_GRACE_MS = 1500L
        const val SPLICE_MAX_BYTES = 560000
        const val SPLICE_MAX_MISSES = 3
        const val SPLICE_QUEUE_MAX_FRAMES = 10
        const val SPLICE_QUIET_MS = 200L
        const val SPLICE_RETRY_MS = 1000L
        const val SPLICE_SEND_BACKOFF_MAX_MS = 30000L
        const val SPLICE_SEND_BACKOFF_MS = 10000L
        const val SPLICE_SLICES = 4
        const val SPLICE_STALL_IDLE_MS = 1000L
        const val SPLICE_STALL_MS = 3000L
        const val SPLICE_STATS_MS = 30000L
        const val SPLICE_WAIT_MS = 300L
        const val SPS_CROP_KICK_MS = 2000L
        const val TEXT_AA_LOST = "Android Auto \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f, \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e..."
        const val TEXT_CONNECTING = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e Android Auto..."
        const val TEXT_START_SERVER = "\u0417\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u0441\u0435\u0440\u0432\u0435\u0440 \u0413\u0423 \u0432 Android Auto"
        const val TEXT_WAIT_FRAME = "Android Auto: \u0436\u0434\u0443 \u043a\u0430\u0434\u0440..."
        private const val TTS_BYTES_PER_SEC = 32000
        private const val TTS_DIAG_PACKETS = 3
        const val TTS_INIT_AFTER_NAVI_MS = 300L
        private const val TTS_PREROLL_CHUNK = 4096
        const val TTS_PREROLL_MS = 400
        const val TTS_STOP_DELAY_MS = 1500L
        private const val VOICE_CHUNK_DELPHI = 1024
        const val VOICE_EXIT_DELAY_MS = 500L
        const val VOICE_KEY_DEBOUNCE_MS = 500L
        const val VW_20082120_CHANNEL = "20082120"
        const val VW_20082128_CHANNEL = "20082128"
        const val VW_20082128_MANUFACTURER = "VW BT 9491"
        const val VW_20082138_CHANNEL = "20082138"
        const val VW_BT_1420_MANUFACTURER = "VW BT 1420"
        const val VW_CNS2_20082114_CHANNEL = "20082114"
        const val VW_CNS3_20082122_CHANNEL = "20082122"
        const val VW_CNS3_20082134_CHANNEL = "20082134"

        /**
         * Action 3 has no name here, so dispatchTouch labels it ACTION_3.
         */
        private val TOUCH_NAMES: Map<Int, String> = mapOf(
            0 to "DOWN",
            1 to "UP",
            2 to "MOVE",
            5 to "POINTER_DOWN",
            6 to "POINTER_UP",
        )

        private val GEAR_IDR_DELAYS_MS = longArrayOf(0L, 500L, 1200L)

        private val HARD_KEY_TO_ANDROID: Map<Int, Int> = mapOf(
            16 to 87,
            15 to 88,
            31 to 126,
            32 to 127,
            2 to 5,
            3 to 6,
            14 to 4,
            20 to 23,
            21 to 21,
            22 to 22,
            23 to 19,
            24 to 20,
            33 to 84,
            30 to 3,
            9 to 209,
            11 to 65538,
        )

        /**
         * Keys with a rotary step take precedence over HARD_KEY_TO_ANDROID in onHardKey.
         */
        private val HARD_KEY_TO_ROTARY: Map<Int, Int> = mapOf(6 to 1, 7 to -1)

        private val TOYOTA_DESAY_CHANNELS: Set<String> = setOf("21050015", "21050016", "21050023")

        private val HONDA_CHANNEL_PREFIXES = listOf("2077", "2083")

        @Volatile private var hondaLearnedCeilingBps = HONDA_20772122_CEILING_BPS

        private val VW_ID_IDR_LIMIT_HUS: Map<String, String> = mapOf("VW BT 9491" to "20082128")

        const val USER_INPUT_WINDOW_MS = 3000L

        private const val STATS_MS = 10_000L

        private const val VOICE_CHUNK_MAX = 10_240

        // A second down at the same point within 30 ms of the held one counts as a duplicate.
        fun isDuplicateDown(held: Pair<Int, Int>?, sinceDownMs: Long, x: Int, y: Int): Boolean =
            held != null && held.first == x && held.second == y && sinceDownMs in 0L..DUP_DOWN_MS

        /**
         * Any mode other than THEME_LIGHT, THEME_DARK or THEME_AUTO is shown as "?".
         */
        fun themeName(mode: Int): String = when (mode) {
            THEME_LIGHT -> "светлая"
            THEME_DARK -> "тёмная"
            THEME_AUTO -> "авто"
            else -> "?"
        }

        // Honda channels are 8 characters long and start with one of the known prefixes.
        fun isHondaChannel(channel: String?): Boolean =
            channel != null && channel.length == 8 && HONDA_CHANNEL_PREFIXES.any { channel.startsWith(it) }

        // An own IDR is held back while the link has too much backlog or too many queued frames.
        internal fun ownIdrBlocked(stats: LinkVideoStats): Boolean =
            stats.backlogMs > SPLICE_BACKLOG_MAX_MS || stats.queueFrames > SPLICE_QUEUE_MAX_FRAMES
    }
}
