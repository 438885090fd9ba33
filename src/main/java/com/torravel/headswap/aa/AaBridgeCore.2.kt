package com.torravel.headswap.aa

import java.util.concurrent.ScheduledExecutorService

class AaBridgeCore(
    private val log: (String, Boolean) -> Unit,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val clockUs: () -> Long = { System.nanoTime() / 1_000 },
    micSchedule: ((Long, Runnable) -> MicTimerHandle)? = null,
    audioSchedule: ((Long, Runnable) -> MicTimerHandle)? = null,
    private val connectingText: String = "Подключаю Android Auto...",
    private val waitingText: String = "Android Auto: жду кадр...",
    private val disconnectedText: String = "Android Auto отключился, переподключаю...",
    val startServerText: String = "Запустите сервер ГУ в Android Auto",
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {

    enum class Source { PLACEHOLDER, AA }

    @Volatile private var carlifeStarted: Boolean = false

    @Volatile var crvDesktopPacing: Boolean = false

    @Volatile var densityOverride: Int = 0

    @Volatile var desktopInputEnabled: Boolean = false

    @Volatile var desktopMedia: DesktopMedia? = null

    @Volatile var desktopSurfaceEnabled: Boolean = false
        private set

    private var desktopSurfaceListener: DesktopSurfaceListener? = null

    @Volatile var desktopVideoError: String? = null
        private set

    var dropped: Long = 0
        private set

    @Volatile var huTheme: Int = 0
        private set

    var idrSent: Long = 0
        private set

    var keyframeRequests: Int = 0
        private set

    @Volatile var mapHomeKey: Boolean = false

    /** Setting a new peer drops tracked fingers and pushes the current night mode to it. */
    @Volatile var peer: AaPeer? = null
        set(v) {
            // Field and fingers change together under touchLock, so touch code holding that lock
            // never pairs the new peer with fingers tracked for the old one.
            synchronized(touchLock) {
                field = v
                fingers.clear()
            }
            // Night mode goes out after the lock is released; a huTheme of 1 is sent as true.
            v?.sendNightMode(huTheme == 1)
        }

    var sent: Long = 0
        private set

    @Volatile var transcodeEnabled: Boolean = false

    @Volatile var videoLimitedRange: Boolean = false

    private var waitSince: Long = 0

    @Volatile private var link: CarlifeLink = NoLink

    private var active: Source = Source.PLACEHOLDER

    private var placeholderText: String = connectingText

    private var lastKeyframeRequest: Long = MIS

    private var lastIdrSentMs: Long = MIS

    @Volatile var videoMode: VideoGeometry = VideoMode.DEFAULT

    private val desktopSurfaceStopCallbacks = ArrayList<() -> Unit>()

    private val retiredSurfaceEncoders = LinkedHashMap<Long, RetiredSurfaceEncoder>()

    private val closedSurfaceProducers = HashSet<Long>()

    private var spliceDrop: Int = 1

    private val idrThrottle = IdrThrottle()

    private val hondaIdrGuard = IdrSizeGuard(580000)

    @Volatile private var usbAudioEnabled: Boolean = true

    private var naviRaisedAt: Long = MIS

    private var lastLaunchPhoneMs: Long = MIS

    private var huGear: Int = -1

    @Volatile var musicRateProvider: () -> MusicRate = { musicRateProviderLambda0() }
    private var mediaRateLogged = 48000

    @Volatile var mediaChunkProvider: () -> MediaChunk = { mediaChunkProviderLambda0() }
    private var mediaChunkLogged = 10240

    @Volatile var voiceChunkProvider: () -> VoiceChunk = { voiceChunkProviderLambda0() }
    private var voiceChunkLogged = 10240

    @Volatile var ttsPrerollProvider: () -> TtsPreroll = { ttsPrerollProviderLambda0() }

    @Volatile var navChannelProvider: () -> NavChannel = { navChannelProviderLambda0() }

    private val audioInited = HashMap<Int, Boolean>()

    private val audioLogged = HashMap<Int, Long>()

    private val equalizer = Equalizer(48000, 2)

    var eqProvider: () -> EqSettings = { eqProviderLambda0() }

    private val audioTimerLazy: Lazy<ScheduledExecutorService> = lazy { audioTimerLazyLambda0() }

    private val audioSched: (Long, Runnable) -> MicTimerHandle = audioSchedule
        ?: { delay, task -> audioSchedLambda0(this, delay, task) }

    private val ttsStopTimer = AudioTimer()

    private val navStopTimer = AudioTimer()

    private val ttsInitTimer = AudioTimer()

    private val ttsPending = ArrayList<ByteArray>()

    private val touchPacer = TouchBurstPacer(clockMs, audioSched) { first, second, third, fourth, fifth ->
        touchPacerLambda0(this, first, second, third, fourth, fifth)
    }

    @Volatile private var touchDecimationProvider: () -> TouchDecimation = { touchDecimationProviderLambda0() }

    private val touchDecimator = TouchDecimator { first, second, third, fourth, fifth ->
        touchDecimatorLambda0(this, first, second, third, fourth, fifth)
    }

    @Volatile private var volumeSwipeProvider: () -> Boolean = { volumeSwipeProviderLambda0() }

    private val volumeSwipe = VolumeSwipe({ volumeSwipeLambda0(this) }, { value -> volumeSwipeLambda1(this, value) })

    @Volatile var railHiddenProvider: () -> Boolean = { railHiddenProviderLambda0() }

    @Volatile var railToggle: (Boolean) -> Unit = { value -> railToggleLambda0(value) }

    private val railSwipe = RailSwipe({ railSwipeLambda0(this) }, { value -> railSwipeLambda1(this, value) })

    @Volatile private var touchDecimationLogged: Int = 1

    @Volatile private var dupDownFilterProvider: () -> DupDownFilter = { dupDownFilterProviderLambda0() }

    private val mediaReleaseTimer = AudioTimer()

    private val voiceExitTimer = AudioTimer()

    private var lastHuResumeMs: Long = MIS

    @Volatile private var lastUserInputMs: Long = MIS

    @Volatile private var lastVoiceKeyMs: Long = MIS

    private var cn7CallEndMs: Long = MIS

    private var lastHfpConnectMs: Long = MIS

    private var lastPauseKeyMs: Long = MIS

    private var lastDesktopPlayCheckMs: Long = MIS

    private var lastExternalStopMs: Long = MIS

    private val meta = MetaRelay(
        log,
        clockMs,
        { metaLambda0(this) },
        { metaLambda1(this) },
        { enabled -> metaLambda2(this, enabled) },
        { enabled -> metaLambda3(this, enabled) },
        { metaLambda4(this) },
        { metaLambda5(this) },
    )

    @Volatile var micModeProvider: () -> MicMode = { micModeProviderLambda0() }

    @Volatile var phoneCallProvider: () -> PhoneCall = { phoneCallProviderLambda0() }

    private val micTimerLazy: Lazy<ScheduledExecutorService> = lazy { micTimerLazyLambda0() }

    private val mic = AaMicRouter(
        log,
        { micLambda0(this) },
        { micLambda1(this) },
        { value -> micLambda2(this, value) },
        { micLambda3(this) },
        { bytes, time -> micLambda4(this, bytes, time) },
        micSchedule ?: { delay, task -> micLambda5(this, delay, task) },
        clockMs,
        clockUs,
    )

    private val assistantHold = AssistantMusicHold()

    private val assistantHoldTimer = AudioTimer()

    @Volatile var audioViaHuProvider: () -> Boolean = { audioViaHuProviderLambda0(this) }

    private val touchLock = Any()

    private var lastDownMs: Long = MIS

    private val fingers = ArrayList<Finger>(2)

    private var spsCropKickAt: Long = MIS
    private var spsCropKickBase: Long = MIS

    private var spliceNotBefore: Long = MIS
    private val spliceHeld = ArrayList<ByteArray>()
    private val spliceDropped = ArrayList<ByteArray>()
    private val guModel = GuQueueModel()
    private val latStats = LatencyStats()

    private var spliceLastSentAt: Long = MIS

    private var spliceBackoffUntil: Long = MIS

    private var spliceSendBackoffUntil: Long = MIS

    private var refLagSince: Long = MIS

    private var aaFrameGapMs: Long = Long.MAX_VALUE

    private val spliceStats = SpliceStats()

    @Synchronized
    fun enableDesktopSurface(listener: DesktopSurfaceListener) {
        // A stopped source must go through rearmDesktopSurfaceAfterStop before it can be enabled
        // again.
        check(!desktopSurfaceStopped) { "Desktop surface source was already stopped" }
        val desktopSurfaceListener = this.desktopSurfaceListener
        // Registering the same listener again is allowed, so repeated enables are idempotent.
        check(desktopSurfaceListener == null || desktopSurfaceListener === listener) {
            "Desktop surface source is already registered"
        }
        // An existing transcoder is accepted only when this desktop source is already enabled;
        // otherwise another compressed source owns the encoder.
        check(transcoder == null || desktopSurfaceEnabled) { "Compressed source encoder is already active" }
        this.desktopSurfaceListener = listener
        desktopSurfaceEnabled = true
        desktopInputEnabled = true
        transcodeEnabled = true
        // Before CarLife has started, only the flags are set here.
        if (carlifeStarted) {
            startTranscoder()
        }
    }

    /** Marks the surface of [generation] as producing frames; false if it is stale or the source is not running. */
    @Synchronized
    fun desktopSurfaceReady(generation: Long): Boolean {
        // Generation 0 never counts as a live surface, and a stale generation is rejected so a
        // late callback from a replaced surface cannot reopen output.
        if (desktopSurfaceEnabled && !desktopSurfaceStopped && generation == desktopSurfaceGeneration &&
            generation != 0L && transcoder != null && carlifeStarted && desktopVideoError == null
        ) {
            desktopSurfaceReady = true
            aaVideoSeen = true
            gotIdr = true
            // Output stays off while CarLife is paused.
            outputEnabled = !carlifePaused
            // The output keyframe flag is cleared and a sync frame is requested, so sending
            // restarts from a fresh keyframe.
            outGotIdr = false
            waitSince = 0L
            transcoder?.requestSyncFrame()
            return true
        }
        return false
    }

    @Synchronized
    fun desktopSurfaceFailed(generation: Long, message: String) {
        if (generation != 0L && generation == desktopSurfaceGeneration && !desktopSurfaceStopped) {
            stopDesktopVideo(message)
        }
    }

    @Synchronized
    fun stopDesktopSurface(onDone: () -> Unit) {
        // Once the stop has completed, the callback runs on a fresh thread, so caller code never
        // executes while this object's monitor is held.
        if (desktopSurfaceStopComplete) {
            Thread({ onDone() }, "dex-surface-stopped").start()
            return
        }
        // Calls made while a stop is already in progress only queue their callback; the stop
        // itself starts once.
        desktopSurfaceStopCallbacks.add(onDone)
        if (desktopSurfaceStopped) {
            return
        }
        desktopSurfaceStopped = true
        // The transcoder stops asynchronously, and the rest of the teardown is queued on the
        // surface worker instead of running under the lock.
        stopTranscoderAsync()
        desktopSurfaceWorker().execute { finishDesktopSurfaceStop() }
    }

    /** Resets a fully stopped desktop surface source so it can be enabled again; false while anything is still pending. */
    fun rearmDesktopSurfaceAfterStop(): Boolean {
        synchronized(this) {
            // Rearming requires that nothing is still pending: no encoder, live generation,
            // retired encoder or queued callback, and a link other than NoLink.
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
            desktopSurfaceExecutor = null
            desktopVideoError = null
            closedSurfaceProducers.clear()
        }
        // The result is returned after the monitor has been released.
        return true
    }

    @Synchronized
    fun desktopSurfaceProducerClosed(generation: Long) {
        // A generation above desktopSurfaceSequence was never issued, and 0 or below never names a
        // surface; both are ignored, as is everything after the stop has completed.
        if (generation <= 0L || generation > desktopSurfaceSequence || desktopSurfaceStopComplete) {
            return
        }
        closedSurfaceProducers.add(generation)
        // If the encoder is not retired yet, the generation stays in closedSurfaceProducers, so a
        // later disposal can see that its producer already closed.
        if (retiredSurfaceEncoders.containsKey(generation)) {
            desktopSurfaceWorker().execute { disposeRetiredSurfaceEncoder(generation) }
        }
    }

    /** Stops a retired encoder once its producer has closed, then lets the pending surface stop finish. */
    private fun disposeRetiredSurfaceEncoder(generation: Long) {
        val encoder = synchronized(this) {
            // Checked again under the lock because disposal can be queued more than once; a later
            // run finds no entry and returns.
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

}

// Timestamp sentinel for "never happened", far enough from Long.MIN_VALUE that subtracting from it cannot overflow.
private const val MIS = Long.MIN_VALUE / 4
