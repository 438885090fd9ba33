package com.torravel.headswap.aa

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Single bridge object that acts as the video, audio, mic, metadata, transcode-output and
 * reference-picture sink at once. Time for callers comes from the injected millisecond clock, and
 * diagnostics go through the log callback.
 */
class AaBridgeCore(
    private val log: (String, Boolean) -> Unit,
    private val clockMs: () -> Long,
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {

    /**
     * active stays null until one of these sources has been chosen.
     */
    enum class Source { PLACEHOLDER, AA }

    /**
     * Monotonic microseconds from System.nanoTime, independent of clockMs. Values from the two
     * clocks must never be compared or subtracted from each other.
     */
    private val clockUs: () -> Long = { System.nanoTime() / 1000 }

    private val connectingText = TEXT_CONNECTING
    private val waitingText = TEXT_WAIT_FRAME
    private val disconnectedText = TEXT_AA_LOST
    private val startServerText = TEXT_START_SERVER

    /**
     * Volatile because it is read from threads other than the one that assigns it.
     */
    @Volatile private var link: CarlifeLink? = null
    private var active: Source? = null
    private var placeholderText: String? = null
    private var lastKeyframeRequest = NEVER
    private var lastIdrSentMs = NEVER

    @Volatile private var videoMode: VideoGeometry? = null
    private var outputEnabled = false

    private val desktopSurfaceStopCallbacks = ArrayList<() -> Unit>()
    private var desktopSurfaceStopComplete = false
    /**
     * LinkedHashMap keeps insertion order, so iteration visits the oldest retired encoder first.
     */
    private val retiredSurfaceEncoders = LinkedHashMap<Long, RetiredSurfaceEncoder>()
    private val closedSurfaceProducers = HashSet<Long>()

    @Volatile private var disposed = false

    private var dropped = 0L
    private var dropLogged = 0L
    private var idrSent = 0L
    private var spliceDrop = 0
    private val idrThrottle = IdrThrottle(stableMs = 50_000, maxIdrMbps = 2L)
    private val hondaIdrGuard = IdrSizeGuard(limit = HONDA_20772122_IDR_HARD_LIMIT)
    private val spliceStats = SpliceStats()

    @Volatile private var usbAudioEnabled = false

    private var naviRaisedAt = 0L

    private var lastLaunchPhoneMs = 0L

    private var huGear = -1

    @Volatile private var musicRateProvider: (() -> MusicRate)? = null

    private var mediaRateLogged = 0

    @Volatile private var mediaChunkProvider: (() -> MediaChunk)? = null

    private var mediaChunkLogged = 0

    @Volatile private var voiceChunkProvider: (() -> VoiceChunk)? = null

    private var voiceChunkLogged = 0

    @Volatile private var ttsPrerollProvider: (() -> TtsPreroll)? = null

    @Volatile private var navChannelProvider: (() -> NavChannel)? = null

    private val audioInited = HashMap<Int, Boolean>()
    private val audioLogged = HashMap<Int, Long>()

    private val equalizer = Equalizer()
    private var eqLogged: EqSettings? = null
    private var eqProvider: (() -> EqSettings)? = null

    /**
     * No scheduler thread exists until the first audio timer is scheduled. With PUBLICATION the
     * initializer may run on racing threads, but only one stored executor is ever returned.
     */
    private val audioTimerLazy: Lazy<ScheduledExecutorService> =
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            Executors.newSingleThreadScheduledExecutor()
        }
    /**
     * cancel(false) only stops a task that has not started yet. A callback that is already running
     * finishes normally.
     */
    private val audioSched: (Long, Runnable) -> MicTimerHandle = { delay, task ->
        val f = audioTimerLazy.value.schedule(task, delay, TimeUnit.MILLISECONDS)
        MicTimerHandle { f.cancel(false) }
    }

    /**
     * Every AudioTimer here schedules on the same single-thread executor. Their callbacks
     * therefore run one at a time and never overlap each other.
     */
    private val ttsStopTimer = AudioTimer(audioSched) { onTtsTimer() }
    private val navStopTimer = AudioTimer(audioSched) { onNavTimer() }
    private val ttsInitTimer = AudioTimer(audioSched) { initAndroidTts() }

    private val ttsPending = ArrayList<ByteArray>()
    private var ttsPendingChan = 0
    private var ttsPendingStop = false

    private val touchPacer = TouchBurstPacer()
    @Volatile private var touchDecimationProvider: (() -> TouchDecimation)? = null
    private val touchDecimator = TouchDecimator()
    @Volatile private var volumeSwipeProvider: (() -> Boolean)? = null
    /**
     * Key 0x09 is a key in HARD_KEY_TO_ANDROID (mapped to 209). With no provider set, the swipe
     * counts as enabled.
     */
    private val volumeSwipe = VolumeSwipe(
        dispatch = { onHardKey(0x09, 5) },
        enabled = { volumeSwipeProvider?.invoke() ?: true },
    )
    @Volatile private var railHiddenProvider: (() -> Boolean)? = null
    @Volatile private var railToggle: ((Boolean) -> Unit)? = null
    /**
     * Compares x * 2 with the width to avoid dividing. For a width of 1280 the right half starts
     * at x = 640. Until lastHuWidth is positive, 1440 is used, so the split falls at x = 720.
     */
    private val railSwipe = RailSwipe(
        toggle = { hide -> railToggle?.invoke(hide) },
        rightHalf = { x -> x * 2 >= lastHuWidth.takeIf { it > 0 } ?: 1440 },
        railHidden = { railHiddenProvider?.invoke() ?: false },
    )
    @Volatile private var touchDecimationLogged = -1
    @Volatile private var dupDownFilterProvider: (() -> DupDownFilter)? = null

    private val mediaReleaseTimer = AudioTimer(audioSched) { onMediaGate() }

    private val voiceExitTimer = AudioTimer(audioSched) { exitVoiceIfOrphaned() }

    private var lastHuResumeMs = NEVER
    /**
     * Starts one full USER_INPUT_WINDOW_MS before zero, so a clock reading of 0 is already a whole
     * window past the last input.
     */
    @Volatile private var lastUserInputMs = -USER_INPUT_WINDOW_MS

    @Volatile private var lastVoiceKeyMs = NEVER

    private var cn7CallActive = false
    private var cn7HoldLogged = false
    private var cn7CallEndMs = NEVER

    private var lastHfpConnectMs = NEVER
    private var lastPauseKeyMs = 0L
    private var lastDesktopPlayCheckMs = 0L
    private var lastExternalStopMs = 0L

    private val meta = MetaRelay()
    @Volatile private var micModeProvider: (() -> MicMode)? = null
    @Volatile private var phoneCallProvider: (() -> PhoneCall)? = null
    private val micTimerLazy: Lazy<ScheduledExecutorService> =
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            Executors.newSingleThreadScheduledExecutor()
        }
    private val mic = AaMicRouter()
    private val assistantHold = AssistantMusicHold()
    private val assistantHoldTimer = AudioTimer(audioSched) { onAssistantHoldTimer() }
    @Volatile private var audioViaHuProvider: (() -> Boolean)? = null

    private val touchLock = Any()
    private var lastDownMs = 0L
    private val fingers = ArrayList<Finger>()
    private var touchDown = false
    private var dupDowns = 0

    private var spsCropKickAt = 0L
    private var spsCropKickBase = 0L
    private var spsCropKickDeferred = false
    private var spsCropSrc: ByteArray? = null
    private var spsCropDst: ByteArray? = null
    private var stubCropSrc: ByteArray? = null
    private var stubCropDst: ByteArray? = null

    private var spliceNotBefore = 0L
    private val spliceHeld = ArrayList<ByteArray>()
    private val spliceDropped = ArrayList<ByteArray>()
    private val guModel = GuQueueModel()
    private val latStats = LatencyStats()
    private var spliceLastSentAt = 0L
    private var spliceBackoffUntil = 0L
    private var spliceSendBackoffUntil = 0L

    private var splicer: IdrSplicer? = null
    private var spliceExecutor: Executor? = null
    private var spliceSlicePool: ExecutorService? = null
    private var spliceBuilding = false
    private var spliceHold = false
    private var spliceMisses = 0
    private var spliceBackoffs = 0
    private var spliceSendFails = 0
    private var spliceDisabled: String? = null
    private var spliceBlockLogged: String? = null
    private var spliceDroppedAt = 0L
    private var splicePendingAt = 0L
    private var spliceReplaced: ByteArray? = null
    @Volatile private var spliceLastSeq = 0L
    @Volatile private var spliceMs = 0L
    @Volatile private var splicePendingSeq = 0L

    private var aaFrames = 0L
    private var mediaGateDrops = 0L
    private var aaVideoSeen = false
    private var lastAaFrameAt = 0L
    private var lastStatsAt = 0L
    private var lastStatsAaFrames = 0L
    private var lastStatsSent = 0L
    private var audioBytes = 0L
    private var audioDropped = 0L
    private var encDropped = 0L
    private var lastStatsIdrRequests = 0L
    private var navVrPackets = 0
    private var ttsPackets = 0

    private var aaConfig: ByteArray? = null
    private var encCsd: ByteArray? = null
    private var builder: IdrBuilder? = null
    private var gotIdr = false
    private var outGotIdr = false
    private var sent = 0L
    private var keyframeRequests = 0
    private var overflowIdrRequests = 0L
    private var waitSince = 0L
    private var sessionKickDone = false

    private var transcoder: VideoTranscoder? = null
    @Volatile private var transcodeEnabled = false
    @Volatile private var videoLimitedRange = false
    private var resampler: MusicResampler? = null

    @Volatile private var peer: AaPeer? = null
    @Volatile private var phoneAssistant: (() -> Unit)? = null
    @Volatile private var phoneMic: PhoneMic? = null
    @Volatile private var telephonyCall: PhoneCall? = null

    @Volatile private var huHonda = false
    @Volatile private var huHonda20772104 = false
    @Volatile private var huHondaVezel = false
    @Volatile private var huHonda20772122 = false
    @Volatile private var huVw20082120 = false
    @Volatile private var huVw20082138 = false
    @Volatile private var huVwBt1420 = false
    @Volatile private var huVwCns2Delphi = false
    @Volatile private var huVwCns3_20082122 = false
    @Volatile private var huKia20032131 = false
    @Volatile private var huHyundaiCn7 = false
    @Volatile private var huToyotaDesay = false
    @Volatile private var huBonAuto20362105 = false
    @Volatile private var huMobisNx4c = false
    @Volatile private var huDesayG6S = false
    @Volatile private var huMazda20622111 = false
    @Volatile private var huSemidriveX9 = false
    @Volatile private var huPioneerRm56 = false
    @Volatile private var huIdleVideoHeartbeat = false
    @Volatile private var carVwId = false
    private var vwIdChannel: String? = null
    private var vwIdName: String? = null

    @Volatile private var btAudio = false

    @Volatile private var densityOverride = 0
    @Volatile private var desktopInputEnabled = false
    @Volatile private var desktopMedia: DesktopMedia? = null
    @Volatile private var mapHomeKey = false
    @Volatile private var huTheme = 0
    @Volatile private var crvDesktopPacing = false
    @Volatile private var desktopSurfaceEnabled = false
    @Volatile private var desktopVideoError: String? = null
    private var desktopSurfaceExecutor: ExecutorService? = null
    private var desktopSurfaceListener: DesktopSurfaceListener? = null
    private var desktopSurfaceCreating = false
    private var desktopSurfaceCsdVerified = false
    private var desktopSurfaceFirstFrame = false
    private var desktopSurfaceReady = false
    private var desktopSurfaceStopped = false
    private var desktopSurfaceGeneration = 0L
    private var desktopSurfaceSequence = 0L
    private var desktopVoiceOn = false

    private var huPausedAa = false
    private var callPausedAa = false
    private var mediaPaused = false
    private var mediaGuard = false
    private var pendingMediaPause = false
    private var resumeOnHuMusic = false
    private var voice = false
    private var vrReply = false
    private var navVr = false
    private var exitPending = false
    private var routeNaviHeld = false
    private var ttsNaviHeld = false
    private var naviEndPending = false
    @Volatile private var carlifeStarted = false
    private var carlifePaused = false
    @Volatile private var marginsAtBottom = false
    private var naviSent = false
    private var naviShownSinceRaise = false

    @Volatile private var expectFeatureConfig = false
    @Volatile private var featureConfigSeen = false
    @Volatile private var touchPacerLogged = false

    private var refDecoder: RefPictureDecoder? = null
    @Volatile private var refDecoderFactory: ((RefPictureSink) -> RefPictureDecoder)? = null
    private var refDecoderFailed = false

    @Volatile private var refPic: IdrSplice.Picture? = null
    @Volatile private var refPicSeq = 0L
    @Volatile private var refOutSeq = 0L
    private var refLagOutSeq = 0L
    private var refLagSince = NEVER

    /**
     * id is fixed for the finger's life. set() moves it in place rather than replacing the entry
     * in fingers.
     */
    private class Finger(val id: Int, var x: Int, var y: Int) {
        fun set(nx: Int, ny: Int) { x = nx; y = ny }
    }

    private var aaFrameGapMs = 0L

    companion object {

        // Timestamp far in the past; subtracting it from a real clock value cannot overflow.
        private const val NEVER = Long.MIN_VALUE / 4

        /**
         * huTheme starts at 0, which is THEME_LIGHT.
         */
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
        /**
         * The guard uses this hard limit, which is above HONDA_20772122_IDR_LIMIT (450000) and
         * SPLICE_MAX_BYTES (560000).
         */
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
        /**
         * Alternatives to MEDIA_RATE (48000) for the CN7 and Pioneer RM56 head units.
         */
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
        /**
         * The send backoff starts at 10 s, and SPLICE_SEND_BACKOFF_MAX_MS caps it at three times
         * that.
         */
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
        /**
         * With TTS_PREROLL_MS = 400, one preroll is 32000 * 0.4 = 12800 bytes. That is a little
         * more than three TTS_PREROLL_CHUNK blocks of 4096 bytes (12288).
         */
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
         * Codes match Android MotionEvent action values. Codes 3 and 4 are absent, so looking them
         * up returns null.
         */
        private val TOUCH_NAMES: Map<Int, String> = mapOf(
            0 to "DOWN",
            1 to "UP",
            2 to "MOVE",
            5 to "POINTER_DOWN",
            6 to "POINTER_UP",
        )

        /**
         * Offsets in ms, ascending. The first entry, 0, means no delay.
         */
        private val GEAR_IDR_DELAYS_MS = longArrayOf(0L, 500L, 1200L)

        /**
         * Values follow the KEYCODE_ constants below. For example, HARD_KEY_MEDIA_STOP (32) maps
         * to 127, the same value as KEYCODE_MEDIA_PAUSE, and HARD_KEY_PHONE_CALL (2) maps to
         * KEYCODE_CALL (5).
         */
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
         * Keys 6 and 7 are not in HARD_KEY_TO_ANDROID, so a hard key is never in both tables. The
         * value is the step direction, +1 or -1.
         */
        private val HARD_KEY_TO_ROTARY: Map<Int, Int> = mapOf(6 to 1, 7 to -1)

        private val TOYOTA_DESAY_CHANNELS: Set<String> = setOf("21050015", "21050016", "21050023")

        /**
         * Every HONDA_*_CHANNEL constant above begins with one of these prefixes.
         */
        private val HONDA_CHANNEL_PREFIXES = listOf("2077", "2083")

        /**
         * Lives in the companion object, so one value is shared by every bridge instance in the
         * process and outlives dispose and reconnects. It is volatile because any thread may read
         * or update it. It starts at the 20772122 ceiling.
         */
        @Volatile private var hondaLearnedCeilingBps = HONDA_20772122_CEILING_BPS

        /**
         * The key and value repeat VW_20082128_MANUFACTURER and VW_20082128_CHANNEL as literals.
         * Both must be changed together with those constants.
         */
        private val VW_ID_IDR_LIMIT_HUS: Map<String, String> = mapOf("VW BT 9491" to "20082128")

        const val USER_INPUT_WINDOW_MS = 3000L
    }
}
