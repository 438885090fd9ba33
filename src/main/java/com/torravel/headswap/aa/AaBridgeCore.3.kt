package com.torravel.headswap.aa

import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class AaBridgeCore(
    private val log: (String, Boolean) -> Unit,
    @Volatile private var videoMode: VideoGeometry,
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {

    var audioBytes = 0L
        private set
    var audioDropped = 0L
        private set
    @Volatile private var btAudio = false
    @Volatile private var carlifeStarted = false
    @Volatile private var desktopMedia: DesktopMedia? = null
    private var desktopSurfaceCreating = false
    private var desktopSurfaceExecutor: java.util.concurrent.ExecutorService? = null
    private var desktopSurfaceStopComplete = false
    private var desktopSurfaceStopped = false
    @Volatile var expectFeatureConfig = false
    @Volatile var featureConfigSeen = false
    @Volatile var huBonAuto20362105 = false
        private set
    @Volatile var huDesayG6S = false
        private set
    @Volatile var huHonda = false
        private set
    @Volatile var huHonda20772104 = false
        private set
    @Volatile var huHonda20772122 = false
    @Volatile var huHondaVezel = false
        private set
    @Volatile var huHyundaiCn7 = false
        private set
    @Volatile var huIdleVideoHeartbeat = false
    @Volatile var huKia20032131 = false
        private set
    @Volatile var huMazda20622111 = false
        private set
    @Volatile var huMobisNx4c = false
        private set
    @Volatile var huPioneerRm56 = false
        private set
    @Volatile var huSemidriveX9 = false
        private set
    @Volatile var huToyotaDesay = false
        private set
    @Volatile var huVw20082120 = false
        private set
    @Volatile var huVw20082138 = false
        private set
    @Volatile var huVwBt1420 = false
    @Volatile var huVwCns2Delphi = false
    @Volatile var huVwCns3_20082122 = false
    @Volatile var marginsAtBottom = false

    @Volatile var refDecoderFactory: ((RefPictureSink) -> RefPictureDecoder)? = null

    @Volatile var spliceMs = 0L
    private var transcoder: VideoTranscoder? = null
    /**
     * NoLink stands in for null; checks compare by identity against it.
     */
    @Volatile private var link: CarlifeLink = NoLink
    private var active: Source = Source.PLACEHOLDER
    private var placeholderText: String? = null
    private val desktopSurfaceStopCallbacks = ArrayList<() -> Unit>()
    private val retiredSurfaceEncoders = LinkedHashMap<Long, RetiredSurfaceEncoder>()
    internal var spliceDrop = 0
    @Volatile var usbAudioEnabled = false
    @Volatile var musicRateProvider: () -> MusicRate = { MusicRate.DEFAULT }
    @Volatile var mediaChunkProvider: () -> MediaChunk = { MediaChunk.DEFAULT }
    @Volatile var voiceChunkProvider: () -> VoiceChunk = { VoiceChunk.DEFAULT }
    @Volatile var ttsPrerollProvider: () -> TtsPreroll = { TtsPreroll.DEFAULT }
    @Volatile var navChannelProvider: () -> NavChannel = { NavChannel.TTS }
    private val audioInited = HashMap<Int, Boolean>()
    var eqProvider: () -> EqSettings = { EqLive.settings }

    /**
     * Lazy so the timer thread is started only when audio first schedules something.
     */
    private val audioTimerLazy = lazy {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "aa-audio-timer").apply { isDaemon = true }
        }
    }

    private val audioTimer: ScheduledExecutorService by audioTimerLazy

    // Schedules a task on the audio timer; after shutdown the handle cancels nothing.
    private val audioSched: (Long, Runnable) -> MicTimerHandle = { delayMs, task ->
        try {
            val future = audioTimer.schedule(task, delayMs, TimeUnit.MILLISECONDS)
            // Cancelling with false never interrupts a task that is already running.
            MicTimerHandle { future.cancel(false) }
        } catch (e: RejectedExecutionException) {
            MicTimerHandle { }
        }
    }

    private val touchPacer = TouchBurstPacer { action, x, y, px, py -> dispatchTouch(action, x, y, px, py) }
    @Volatile var touchDecimationProvider: () -> TouchDecimation = { TouchDecimation.DEFAULT }
    private val touchDecimator = TouchDecimator { action, x, y, px, py -> routeTouch(action, x, y, px, py) }
    @Volatile var volumeSwipeProvider: () -> Boolean = { false }

    private val volumeSwipe = VolumeSwipeDetector(
        {
            log("BRIDGE тач: два пальца у правого края - жест громкости, касание отменяю", true)
            // Buffered touch state is cleared first so nothing queued is delivered after the
            // cancel dispatched below.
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

    @Volatile var railHiddenProvider: () -> Boolean = { false }
    @Volatile var railToggle: (Boolean) -> Unit = { }

    private val railSwipe = RailSwipeDetector(
        {
            log("BRIDGE тач: свайп рейки, касание отменяю", true)
            // Same order as the volume gesture: clear buffered touches before dispatching the
            // cancel.
            touchDecimator.reset()
            touchPacer.reset()
            dispatchTouch(3, 0, 0, 0, 0)
        },
        { hide ->
            log("BRIDGE рейка лаунчера: " + if (hide) "скрываю" else "показываю", true)
            railToggle(hide)
        },
    )

    @Volatile var dupDownFilterProvider: () -> DupDownFilter = { DupDownFilter.DEFAULT }

    /**
     * The lambdas read the fields on every call, so the relay follows later link swaps and flag
     * changes.
     */
    private val meta = MetaRelay(
        { link },
        { carlifeStarted && link !== NoLink },
        { routeNavi(it) },
        { musicByState(it) },
        { rearmNavi() },
        { huHonda },
    )

    @Volatile var micModeProvider: () -> MicMode = { MicMode.AUTO }

    enum class Source { PLACEHOLDER, AA }

    // Runs the stop callbacks once the surface is stopped, no retired encoder is left and no surface is being created.
    private fun finishDesktopSurfaceStop() {
        // Snapshot and clear the callbacks under the lock, then shut down and run them outside it
        // so a callback that takes this lock cannot deadlock.
        val (callbacks, executor) = synchronized(this) {
            // Completion waits for all of these conditions; the method returns early until the
            // last one is met.
            if (!desktopSurfaceStopped || desktopSurfaceStopComplete || retiredSurfaceEncoders.isNotEmpty() ||
                desktopSurfaceCreating
            ) {
                return
            }
            // Setting this flag under the lock makes the callbacks run at most once, even when
            // several threads call this method.
            desktopSurfaceStopComplete = true
            val list = desktopSurfaceStopCallbacks.toList()
            desktopSurfaceStopCallbacks.clear()
            list to desktopSurfaceExecutor
        }
        // Shutdown still lets already queued surface tasks finish.
        executor?.shutdown()
        for (callback in callbacks) {
            // A throwing callback is swallowed so the remaining callbacks still run.
            runCatching { callback() }
        }
    }

    /**
     * Created on first use and reused afterwards; one thread keeps surface tasks in submission
     * order, and as a daemon it does not keep the process alive.
     */
    private fun desktopSurfaceWorker(): ExecutorService =
        desktopSurfaceExecutor ?: Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "dex-surface-lifecycle").apply { isDaemon = true }
        }.also { desktopSurfaceExecutor = it }

    val isTranscoding: Boolean
        @Synchronized get() = transcoder != null

    val huReportsCalls: Boolean
        get() = huVwCns2Delphi || huVwCns3_20082122

    val volumeSwipeEnabled: Boolean
        get() = huHondaVezel || volumeSwipeProvider()

    /**
     * Portrait output also enables gain, e.g. outW 720 and outH 1280.
     */
    val volumeGainEnabled: Boolean
        get() = volumeSwipeEnabled || videoMode.outH > videoMode.outW

    fun dupDownFilter(): DupDownFilter = dupDownFilterProvider()

    @Synchronized
    fun isMediaInited(): Boolean = audioInited[3] == true

    val musicActive: Boolean
        /**
         * && binds tighter than ||: media is active if inited, or if audio is not on USB and meta
         * reports playing.
         */
        @Synchronized get() = isMediaInited() || !audioViaUsb && meta.playing

    val metaRelay: MetaRelay
        get() = meta

    val audioViaUsb: Boolean
        get() = usbAudioEnabled && !btAudio

    val activeSource: Source
        @Synchronized get() = active

    val currentPlaceholderText: String?
        @Synchronized get() = placeholderText

    @Synchronized
    fun isCarlifeStarted(): Boolean = carlifeStarted

    val hasCarlifeLink: Boolean
        get() = link !== NoLink

    @Synchronized
    fun showStatus(text: String) {
        // Only in placeholder mode, and repeated text is not resent; since placeholderText starts
        // null, the first text is always sent.
        if (active != Source.AA && text != placeholderText) {
            placeholderText = text
            link.showPlaceholder(text)
            log("BRIDGE заглушка: '$text'", true)
        }
    }
}
