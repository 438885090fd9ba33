package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

class AaBridgeCore(
    @Volatile private var link: CarlifeLink,
    private val log: (String, Boolean) -> Unit,
    /** Millisecond clock used for all timing decisions. */
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink, TranscodeOutput, RefPictureSink {

    private val latStats = LatencyStats(log, clockMs)
    private val spliceStats = SpliceStats(log, clockMs)

    /** Which source currently feeds the CarLife video. */
    enum class Source { PLACEHOLDER, AA }

    private var active = Source.PLACEHOLDER
    private var gotIdr = false
    /** Cached AA codec config (SPS/PPS), glued in front of a first IDR that lacks it. */
    private var aaConfig: ByteArray? = null
    private var aaVideoSeen = false
    @Volatile private var peer: AaPeer? = null

    private var sent = 0L
    private var dropped = 0L
    private var idrSent = 0L
    private var aaFrames = 0L
    private var waitSince = 0L
    private var lastKeyframeRequest = 0L
    private var keyframeRequests = 0

    /** Re-request a keyframe this soon after the previous request, not this often. */
    private val keyframeRetryMs = 4000L
    /** Hold off this long after the wait for an IDR began before asking. */
    private val keyframeDelayMs = 1500L
    /** Number of drops seen so far; only some of them are logged. */
    private var dropLogged = 0L

    /** Time of the previous AA frame. */
    private var lastAaFrameAt = 0L

    /** Gap between the last two AA frames; Long.MAX_VALUE for the first one. */
    private var aaFrameGapMs = 0L

    /**
     * On the first IDR of a session, a second keyframe is requested 2000 ms later.
     * The flag records that this was already scheduled for the session.
     */
    private var sessionKickDone = false
    /** Time of the delayed keyframe request; -2305843009213693952 means not armed. */
    private var spsCropKickAt = -2305843009213693952L
    private var spsCropKickBase = 0L
    /** The delayed request was already postponed once while splicing works. */
    private var spsCropKickDeferred = false
    private var lastIdrSentMs = 0L

    /** When set, AA frames go to the transcoder instead of passthrough. */
    private var transcoder: VideoTranscoder? = null
    @Volatile private var transcodeEnabled = false

    /** True once CarLife sent START. */
    @Volatile private var carlifeStarted = false

    /** Desktop mode: tick skips all CarLife-side work. */
    @Volatile private var desktopSurfaceEnabled = false
    @Volatile private var desktopInputEnabled = false
    /** Set after an encoder failure in desktop mode; AA frames are dropped from then on. */
    @Volatile private var desktopVideoError: String? = null

    // Own-IDR splicing state.
    private var splicer: IdrSplicer? = null
    private var builder: IdrBuilder? = null
    private var refDecoder: RefPictureDecoder? = null
    @Volatile private var refDecoderFactory: ((RefPictureSink) -> RefPictureDecoder?)? = null
    private var refDecoderFailed = false
    @Volatile private var refOutSeq = 0L
    @Volatile private var refPicSeq = 0L
    @Volatile private var spliceMs = 0L
    @Volatile private var spliceLastSeq = 0L
    @Volatile private var splicePendingSeq = 0L
    private var splicePendingAt = 0L
    private var spliceHold = false
    private var spliceBuilding = false
    private var spliceDisabled: String? = null
    private var spliceBlockLogged: String? = null
    private var spliceReplaced: ByteArray? = null
    private var spliceMisses = 0
    private var spliceBackoffs = 0
    private var spliceDrop = 0
    private val spliceDropped = ArrayList<ByteArray>()
    private var spliceDroppedAt = 0L
    private var spliceNotBefore = 0L
    private var spliceLastSentAt = -2305843009213693952L
    private var spliceBackoffUntil = 0L
    private var spliceSendBackoffUntil = 0L

    var spliceExecutor: Executor? = null
    var spliceSlicePool: ExecutorService? = null

    // Transcoding turns splicing off even when spliceMs is set.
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
        // The splicer and reference decoder are fed before the START check, so they see every AA
        // frame, even the ones dropped below.
        val spliced = if (spliceOn) spliceTrack(AnnexB.normalize(annexB)) else null
        if (!carlifeStarted) { drop("CarLife ещё не прислал START"); return }
        val au = spliced ?: AnnexB.normalize(annexB)
        val nals = AnnexB.nalTypes(au)
        val t = clockMs()
        // Long.MAX_VALUE makes the first frame count as idle (gap of 200 ms or more), so it never
        // starts a hold.
        aaFrameGapMs = if (lastAaFrameAt > 0) t - lastAaFrameAt else Long.MAX_VALUE
        lastAaFrameAt = t
        aaFrames++
        // Compat bridge: decode+re-encode onto the surface instead of passthrough.
        transcoder?.let { feedTranscoder(it, au, nals, ptsUs); return }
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
        // Nothing is held before the first IDR went out, on a real IDR, or while a splice is
        // pending; any held frames are released first.
        if (!gotIdr || 5 in nals || splicePendingSeq != 0L) {
            spliceFlushDropped(); return false
        }
        if (spliceDropped.size < spliceDrop) {
            if (spliceDropped.isEmpty()) {
                // The first held frame needs a live stream and a due splice; its time drives the
                // 200 ms flush in spliceTick.
                if (aaFrameGapMs >= 200L || !spliceDue(clockMs())) return false
                spliceDroppedAt = clockMs()
            } else if (aaFrameGapMs >= 200L) {
                // Stream went idle: give the held frames back instead of holding them longer.
                spliceFlushDropped(); return false
            }
            spliceDropped += au
            return true
        }
        spliceRequest(fromFrame = true)
        // Replace only when the pending splice targets exactly this frame and holding was allowed;
        // otherwise held frames go back into the stream.
        if (splicePendingSeq != 0L && spliceHold && splicePendingSeq == spliceLastSeq) {
            spliceReplaced = au
            return true
        }
        spliceFlushDropped(); return false
    }

    /** Passes all held frames through in order (only while CarLife is started). */
    private fun spliceFlushDropped() {
        if (spliceDropped.isEmpty()) return
        val held = ArrayList(spliceDropped)
        spliceDropped.clear()
        latStats.dropUndone++
        if (!carlifeStarted) return
        // If CarLife is not started, held frames are discarded without counting as drops.
        for (h in held) passthroughFrame(h, AnnexB.nalTypes(h))
    }

    /** The raw AA→CarLife passthrough. NAL type 5 is an IDR slice, 8 a PPS. */
    private fun passthroughFrame(au: ByteArray, nals: List<Int>) {
        if (!gotIdr) {
            if (5 !in nals) { drop("P-кадр до IDR nal=$nals"); return }
            // The first IDR must carry SPS/PPS; otherwise glue the cached config in front.
            val au2 = when {
                AnnexB.startsWithSps(au) && 8 in nals -> au
                aaConfig != null -> AnnexB.glue(aaConfig!!, au)
                else -> { drop("IDR без SPS/PPS и без CODEC_CONFIG"); return }
            }
            val out = spsCrop(au2)
            // Switching from the placeholder takes the video over; otherwise a normal send.
            val ok = if (active != Source.AA) link.sendVideoTakeover(out)
                     else link.sendVideo(out)
            if (!ok) { drop("первый IDR не принят CarLife (очередь/закрыто)"); return }
            // gotIdr is set only once CarLife accepted the frame, so a refused first IDR keeps
            // P-frames dropping.
            gotIdr = true
            waitSince = 0L
            sent++; idrSent++; lastIdrSentMs = clockMs()
            latStats.sent(lastIdrSentMs, key = false)
            // Armed once per session; the base lets spliceKickNeeded see whether our own IDR went
            // out later.
            if (!sessionKickDone) {
                sessionKickDone = true
                spsCropKickAt = lastIdrSentMs + 2000L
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
            AaState.setStatus("мост: AA -> CarLife")
            return
        }

        // Only IDR frames go through spsCrop.
        val out = if (5 in nals) spsCrop(au) else au
        // A refused frame breaks the reference chain: wait for the next IDR.
        if (!link.sendVideo(out)) {
            // After a refusal every P-frame is dropped until the next IDR, and the keyframe wait
            // in tickLocked restarts.
            gotIdr = false
            waitSince = clockMs()   // restart the keyframe wait
            drop("кадр не принят CarLife, жду новый IDR")
            return
        }
        sent++
        latStats.sent(clockMs(), key = false)
        if (5 in nals) { idrSent++; lastIdrSentMs = clockMs() }
        AaState.setBridgeSent(sent)
    }

    private fun drop(why: String) {
        dropped++
        AaState.setBridgeDropped(dropped)
        // Log the first three drops, then every hundredth.
        if (++dropLogged <= 3 || dropLogged % 100 == 0L) {
            log("BRIDGE отброшен AA-кадр (#$dropped): $why", false)
        }
    }

    /** Periodic tick: stats and keyframe logic under the lock, then splice work. */
    fun tick() {
        // Splice work runs outside the lock taken by tickLocked.
        tickLocked()
        spliceRun()
    }

    /** Check stats and, while waiting for an IDR, time-gate
     *  keyframe requests: retry only every [keyframeRetryMs] and only after
     *  [keyframeDelayMs] of waiting, so AA is not spammed. */
    @Synchronized
    private fun tickLocked() {
        logStats()
        if (!carlifeStarted) return
        if (desktopSurfaceEnabled) return
        val t0 = clockMs()
        if (spliceOn) spliceTick(t0)
        latStats.logIfDue(t0)
        // One-shot second keyframe request after the first IDR of the session.
        spsCropKickAt.takeIf { it != -2305843009213693952L && t0 >= it }?.let {
            spsCropKickAt = -2305843009213693952L
            if (!spliceKickNeeded(t0)) return@let
            // Counts as a normal request, so the IDR-wait retry below also respects
            // keyframeRetryMs.
            lastKeyframeRequest = t0
            keyframeRequests++
            log(
                "BRIDGE повторный ключевой кадр через 2000 мс после первого " +
                    "(ГУ могла потерять его на смене заглушка -> AA)",
                true,
            )
            peer?.requestKeyFrame()
        }
        // No requests once an IDR is sent or before any AA video was seen.
        if (gotIdr || !aaVideoSeen) return
        // The first tick of a wait starts the timer. With the wait begun at 1000 and t0 2600, 1600
        // ms have passed, so a request goes out if the last one is at least 4000 ms old.
        val since = if (waitSince == 0L) { waitSince = t0; t0 } else waitSince
        if (t0 - since < keyframeDelayMs || t0 - lastKeyframeRequest < keyframeRetryMs) return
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
        val lastFrame = spliceLastSentAt
        if (lastFrame != -2305843009213693952L && lastFrame > spsCropKickBase) {
            log(
                "BRIDGE повторный ключевой кадр от AA не нужен: " +
                    "свой IDR уже ушёл",
                true,
            )
            spsCropKickAt = -2305843009213693952L
            return false
        }
        // Postponed at most once per arming, to now plus 1500 ms.
        if (spliceWorks && !spsCropKickDeferred) {
            spsCropKickDeferred = true
            spsCropKickAt = now + 1500L
            return false
        }
        return true
    }

    /** Feeds the splicer and the reference decoder (created on first use); returns the splicer's output. */
    private fun spliceTrack(b: ByteArray): ByteArray? {
        // A new splicer gets the cached config first, so it can handle frames after a mid-stream
        // start.
        val splicer = this.splicer ?: IdrSplicer().also {
            this.splicer = it
            val config = aaConfig
            if (config != null) it.onConfig(config)
        }
        val out = splicer.process(b)
        spliceLastSeq = splicer.seq
        var decoder = refDecoder
        // A factory that returned null is never asked again for this instance.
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
        // The decoder gets the splicer's sequence number, so a decoded picture can be matched
        // against splicePendingSeq.
        decoder?.feed(b, splicer.seq)
        return out
    }

    /** Marks the splicer's current frame as pending for our own IDR when a splice is due. */
    private fun spliceRequest(fromFrame: Boolean) {
        // Tick-driven requests wait while frames are held; frame-driven ones do not.
        if (spliceDropped.isNotEmpty() && !fromFrame) return
        val t = clockMs()
        if (!spliceDue(t)) return
        val splicer = splicer ?: return
        splicePendingSeq = splicer.seq
        splicePendingAt = t
        // From a frame, holding depends on that frame's gap; from a tick, on the time since the
        // last frame. Either way the stream must be under 200 ms between frames.
        spliceHold = if (fromFrame) aaFrameGapMs < 200L else t - lastAaFrameAt < 200L
    }

    private fun spliceDue(now: Long): Boolean {
        if (splicePendingSeq != 0L || spliceDisabled != null || !carlifeStarted || active != Source.AA) {
            return false
        }
        val splicer = splicer ?: return false
        // No splice while the reference decoder lags more than two frames behind the splicer, e.g.
        // splicer seq 10 with refOutSeq 7.
        if (refDecoder == null || splicer.seq == 0L || splicer.seq - refOutSeq > 2L ||
            now < spliceNotBefore || now < spliceBackoffUntil || now < spliceSendBackoffUntil
        ) {
            return false
        }
        // Own IDRs are spaced by spliceMs from the last IDR sent, AA's own included: with spliceMs
        // 1000 and an IDR at 5000, none before 6000.
        if (gotIdr && now - lastIdrSentMs < spliceMs) return false
        val blocker = splicer.blocker()
        if (blocker != null) {
            // A blocker is logged only when it changes; checks resume after 1000 ms.
            if (blocker != spliceBlockLogged) {
                log("BRIDGE свой IDR невозможен: $blocker", true)
            }
            spliceBlockLogged = blocker
            spliceNotBefore = now + 1000L
            return false
        }
        return true
    }

    /** Splice housekeeping: stalls, held frames, pending splices that timed out. */
    private fun spliceTick(now: Long) {
        spliceCheckStall(now)
        if (spliceDropped.isNotEmpty() && now - spliceDroppedAt > 200L) {
            spliceFlushDropped()
        }
        val pendingSeq = splicePendingSeq
        // A pending splice whose picture has not arrived within 300 ms is cancelled; three misses
        // in a row pause splicing for 5000 ms.
        if (pendingSeq != 0L && !spliceBuilding && refPicSeq != pendingSeq && now - splicePendingAt > 300L) {
            log(
                "BRIDGE свой IDR: картинка #$pendingSeq не пришла из декодера за 300 мс, пропускаю",
                true,
            )
            spliceStats.noPicture++
            spliceNotBefore = now + 1000L
            spliceCancel(null)
            val misses = ++spliceMisses
            if (misses >= 3) {
                val backoffs = ++spliceBackoffs
                log(
                    "BRIDGE свой IDR: картинка из декодера не пришла $misses раз подряд, " +
                        "пауза 5000 мс, потом снова (пауз за сессию $backoffs)",
                    true,
                )
                spliceMisses = 0
                spliceBackoffUntil = now + 5000L
                spliceNotBefore = spliceBackoffUntil
            }
        } else if (pendingSeq != 0L && spliceHold && now - splicePendingAt > 250L) {
            spliceStats.holdTimeout++
            spliceNotBefore = now + 1000L
            spliceCancel(null)
        } else {
            spliceRequest(false)
        }
        spliceStats.logIfDue(now, builder?.qp)
    }
}
