package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB

// This excerpt shows part of the class AaBridgeCore: it starts and stops the video transcoder,
// manages the desktop surface encoder, and checks the codec config it receives.
// Members used here and declared in other parts of the class:
// fun desktopSurfaceFailed(generation: Long, message: String)
// fun disposeRetiredSurfaceEncoder(generation: Long)
// fun desktopSurfaceWorker(): ExecutorService
// fun drop(why: String)
// fun stopDesktopVideo(message: String)
// companion object Companion
// inner class DesktopEncoderOutput : TranscodeOutput
// class RetiredSurfaceEncoder
class AaBridgeCore(
    private val log: (String, Boolean) -> Unit,
    link: CarlifeLink,
    videoMode: VideoGeometry,
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {
    enum class Source { PLACEHOLDER, AA }

    @Volatile private var link: CarlifeLink = link
    @Volatile private var carlifeStarted = false
    private var carlifePaused = false
    @Volatile private var desktopVideoError: String? = null

    private var active: Source = Source.PLACEHOLDER
    private var transcoder: VideoTranscoder? = null
    private var aaConfig: ByteArray? = null
    private var encCsd: ByteArray? = null
    private var waitSince = 0L
    private var gotIdr = false
    private var outGotIdr = false
    private var outputEnabled = false

    @Volatile private var videoMode: VideoGeometry = videoMode
    @Volatile private var desktopInputEnabled = false
    @Volatile private var desktopSurfaceEnabled = false
    private var desktopSurfaceListener: DesktopSurfaceListener? = null
    private var desktopSurfaceGeneration = 0L
    private var desktopSurfaceSequence = 0L
    private var desktopSurfaceReady = false
    private var desktopSurfaceFirstFrame = false
    private var desktopSurfaceCsdVerified = false
    private var desktopSurfaceCreating = false
    private var desktopSurfaceStopped = false
    @Volatile private var densityOverride = 0

    private val retiredSurfaceEncoders =
        LinkedHashMap<Long, RetiredSurfaceEncoder>()
    private val closedSurfaceProducers = HashSet<Long>()

    private fun startTranscoder() {
        if (desktopSurfaceEnabled) {
            startDesktopSurfaceEncoder()
            return
        }
        // Transcode path (AA decoder -> encoder). Falls back to pass-through
        // if MediaCodec can't start.
        if (desktopInputEnabled && desktopVideoError != null) {
            // A desktop session that has already failed is not restarted.
            return
        }
        outGotIdr = false; outputEnabled = false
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
        // The decoder gets the stored AA config before the first IDR arrives.
        aaConfig?.let { t.feedConfig(it) }
        t.requestSyncFrame()
    }

    private fun stopTranscoderAsync() {
        val old = transcoder
        // With no encoder yet but a creation in flight, it continues anyway so that zeroing the
        // generation below makes the pending worker task discard its result.
        if (old == null && !desktopSurfaceCreating) return
        transcoder = null; encCsd = null; outGotIdr = false; outputEnabled = false
        if (!desktopSurfaceEnabled) {
            // stop() runs on its own thread, so this call returns without waiting for the codec to
            // release.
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
        // If creation never produced an encoder there is nothing to retire; the reset generation
        // already invalidates the worker task.
        if (old == null || generation == 0L) return
        // A new surface encoder is not created while this map is non-empty (see the worker check
        // in startDesktopSurfaceEncoder), so the old one must be disposed first.
        retiredSurfaceEncoders[generation] = RetiredSurfaceEncoder(old, listener)
        desktopSurfaceWorker().execute {
            try {
                listener?.onSurfaceClosing(generation)
                synchronized(this) { closedSurfaceProducers += generation }
            } catch (error: Exception) {
                // If the producer was already recorded as closed, the failed callback does not
                // stop the video.
                val closed = synchronized(this) { generation in closedSurfaceProducers }
                if (!closed) {
                    synchronized(this) {
                        stopDesktopVideo("Не подтверждено закрытие экрана DeX; Surface сохранён до завершения службы")
                    }
                }
                log("DEX surface close failed: ${error.javaClass.simpleName}; consumer retained until producer death is confirmed", true)
            }
            // Runs after both success and failure of the close callback.
            disposeRetiredSurfaceEncoder(generation)
        }
    }

    @Synchronized
    fun configureDesktopVideo(owner: CarlifeLink, mode: VideoGeometry, density: Int) {
        // Geometry and density can change only before CarLife or any encoder has started, and only
        // from the current link; a retired link fails the identity check.
        check(link === owner && !carlifeStarted && transcoder == null && !desktopSurfaceCreating) {
            "Desktop video already started or session retired"
        }
        require(DesktopVideoGeometry.matchesNative(mode))
        DesktopGeometryPolicy.requireDensity(density)
        videoMode = mode
        densityOverride = density
    }

    private fun startDesktopSurfaceEncoder() {
        if (desktopSurfaceStopped || desktopVideoError != null) return
        if (!DesktopVideoGeometry.matchesNative(videoMode)) {
            stopDesktopVideo("Прямой экран DeX требует ${DesktopVideoGeometry.outLabel} без кропа и масштаба")
            return
        }
        val listener = desktopSurfaceListener ?: return
        outGotIdr = false
        // When an encoder already exists, output resumes only once the surface is ready and
        // CarLife is not paused.
        outputEnabled = desktopSurfaceReady && !carlifePaused
        transcoder?.let { it.requestSyncFrame(); return }
        if (desktopSurfaceCreating) return
        // Each attempt gets a new generation; callbacks and worker tasks carrying an older one are
        // ignored.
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
            val proceed = synchronized(this) {
                val ok = !desktopSurfaceStopped && desktopSurfaceGeneration == generation &&
                    link === currentLink && desktopVideoError == null && retiredSurfaceEncoders.isEmpty()
                // The creating flag is cleared only while this generation still owns it; a newer
                // attempt keeps its own.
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
            // A failure reading surfaceInput is treated the same as a missing encoder.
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
                        stopEncoder = encoder != null
                        stopDesktopVideo("Не удалось создать Surface энкодера CarLife")
                    }
                    ready = input != null
                }
            }
            // If the encoder was not installed as the transcoder it has no other owner, so it is
            // stopped here.
            if (!ready) {
                if (!stopEncoder) {
                    encoder?.stop()
                }
                return@execute
            }
            log("DEX video: native ${videoMode.outW}x${videoMode.outH} Surface -> GL -> H.264 CarLife; one encode, generation=$generation", true)
            try {
                listener.onSurfaceAvailable(generation, DesktopSurfaceSource(mode, density, input))
            } catch (error: Exception) {
                log("DEX surface source failed: ${error.javaClass.simpleName}", true)
                desktopSurfaceFailed(generation, "Не удалось подключить экран DeX к энкодеру CarLife")
            }
        }
    }

    @Synchronized
    override fun onEncoderConfig(csd: ByteArray) {
        // Config arriving after the desktop session stopped or failed is ignored.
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
                // The low five bits of the first NAL byte give nal_unit_type; only SPS (7) carries
                // the picture size.
                if (nal[0].toInt() and 0x1f != 7) continue
                try {
                    val sps = SpsCrop.parse(nal)
                    // Compares the size after cropping, e.g. coded 1920x1088 with bottom crop 8
                    // gives visible 1920x1080.
                    val ok = sps.visibleW == videoMode.outW && sps.visibleH == videoMode.outH
                    log("DEX geometry stage=carlife-encoder-sps coded=${sps.codedW}x${sps.codedH} visible=${sps.visibleW}x${sps.visibleH} expected=${videoMode.outW}x${videoMode.outH} crop=${sps.left},${sps.right},${sps.top},${sps.bottom} matches=$ok", true)
                    if (!ok) {
                        stopDesktopVideo("Энкодер CarLife выдал ${sps.visibleW}×${sps.visibleH} вместо ${videoMode.outW}×${videoMode.outH}")
                        return
                    }
                    // Set only after an SPS matched the expected size.
                    if (desktopSurfaceEnabled) desktopSurfaceCsdVerified = true
                } catch (error: Exception) {
                    log("DEX geometry stage=carlife-encoder-sps unverified=${error.javaClass.simpleName}", true)
                    stopDesktopVideo("Не удалось проверить размер H.264 CarLife")
                    return
                }
            }
        }
    }

    private fun resetTranscodeForAa() {
        outputEnabled = false; outGotIdr = false
        transcoder?.resetDecoder()
    }

    private fun feedTranscoder(t: VideoTranscoder, b: ByteArray, types: List<Int>, ptsUs: Long) {
        var frame = b
        if (!gotIdr) {
            // NAL type 5 is an IDR slice; the decoder cannot start from a P-frame.
            if (5 !in types) { drop("P-кадр до IDR (декодер ждёт) nal=$types"); return }
            // An IDR that does not begin with SPS or lacks a PPS gets the stored CODEC_CONFIG
            // prepended.
            if (!AnnexB.startsWithSps(frame) || 8 !in types) {
                val cfg = aaConfig ?: run { drop("IDR без SPS/PPS и без CODEC_CONFIG"); return }
                frame = AnnexB.glue(cfg, frame)
            }
            gotIdr = true; waitSince = 0L
            outputEnabled = true
            log("BRIDGE AA IDR -> декодер (${frame.size} Б, nal=${AnnexB.nalTypes(frame)})", true)
            // When switching away from the placeholder, its last snapshot is used as an intro for
            // the transcoder.
            if (active != Source.AA) {
                link.placeholderSnapshot()?.let { t.startIntro(it) }
            }
            t.feedFrame(frame, ptsUs)
            t.requestSyncFrame()              // re-sync the GU decoder on the new stream
            return
        }
        t.feedFrame(frame, ptsUs)
    }
}
