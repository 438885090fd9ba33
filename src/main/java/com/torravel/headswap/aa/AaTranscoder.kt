/*
 * In stream mode, config and frames from feedConfig and feedFrame reach processConfig and
 * processFrame either on the caller's thread or through queue and the feed thread. A hardware
 * decoder then renders into the GL relay's input surface, or straight into the encoder's input
 * surface when there is no relay, and the encode thread drains the encoder into out. In
 * directSurface mode feeding is ignored, and only the relay's input surface, exposed by
 * surfaceInput, feeds the encoder. start must run before any frame is accepted, since feedFrame
 * and the worker loops stop once running is false. Decoder state (decoder, sps, pps, cfgStale,
 * needIdr) is touched only under lock, while the window counters are atomics shared with the
 * decode and encode threads and zeroed by statsLine.
 */
package com.torravel.headswap.aa

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import com.torravel.headswap.AnnexB
import com.torravel.headswap.AppLog
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Перекодирует поток H.264 из Android Auto в H.264 нужного размера и битрейта.
 *
 * Аппаратный декодер [MediaCodec] рисует кадры через [GL-реле][GlRelay], которое
 * заодно делает кроп, во входную Surface энкодера. В режиме [directSurface] вход —
 * Surface рабочего стола DeX, кодирование одно.
 */
class AaTranscoder(
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val bitrate: Int,
    private val out: TranscodeOutput,
    private val log: (String) -> Unit = { AppLog.i(it, false) },
    /** Флажки: nogl, nofeedthread, cbr, nobase, norealtime, nolowlat, repeat=N, iqpmin=N. */
    private val tuning: String = "",
    /** Размер дисплея Android Auto, который декодируем. */
    private val srcWidth: Int = width,
    private val srcHeight: Int = height,
    /** Кроп дисплея AA (полосы черноты). */
    private val crop: VideoCrop = VideoCrop.NONE,
    /** Baidu: сначала пробуем baseline+VBR с level 256 и без level. */
    private val baidu: Boolean = false,
    private val directSurface: Boolean = false,
    /** Частота, под которую выбран энкодер рабочего стола; выше неё setTargetFps проверяет поддержку. */
    private val capabilityFps: Int = fps,
    /** Имя дампа; по умолчанию "aa" или "desktop". */
    private val dumpTag: String? = null,
    /** Ограниченный цветовой диапазон (COLOR_RANGE_LIMITED). */
    private val limitedRange: Boolean = false,
    /** Пейсер GL-реле для DeX и setFrameRate на входной Surface. */
    private val pacer30: Boolean = false,
) : VideoTranscoder {
    // running — транскодер запущен; до этого feedFrame бросает кадры.
    // [curBitrate] — битрейт, уже выставленный энкодеру.
    // [bitrateFailed] — setParameters не прошёл, битрейт больше не меняем.
    @Volatile private var running = false
    // Once set, setBitrate returns at once for the rest of this instance's life; neither stop nor
    // start resets it.
    @Volatile private var bitrateFailed = false
    // Starts at the constructor bitrate, which format writes into KEY_BIT_RATE, so it matches the
    // encoder from the first configure.
    @Volatile private var curBitrate = bitrate

    // encoder and surface are assigned by start only after configure and start succeed, and stop
    // clears them; the encode thread gets the codec as a parameter instead of reading this field.
    private var encoder: MediaCodec? = null
    private var surface: Surface? = null
    // Replaced only under lock, by createDecoder and releaseDecoderLocked; each Dec owns its own
    // decode thread.
    private var decoder: Dec? = null
    private var relay: GlRelay? = null
    private var encThread: Thread? = null
    // Non-null only while threaded and started; stop nulls it before posting Stop, so a second
    // stop does not join it again.
    private var feedThread: Thread? = null

    /** Последние SPS/PPS из потока AA. */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    /** SPS+PPS, на которых поднят декодер. */
    private var decoderCfg: ByteArray? = null

    /** Режим битрейта из inputFormat энкодера; -1 — неизвестен. */
    private var bitrateMode: Int = -1

    /** Дамп видео; null — выключен. */
    private var dump: VideoDump? = null

    /** Кормление декодера в отдельной нити через [queue]. */
    private val threaded = !directSurface && !tuning.contains("nofeedthread")

    /** Очередь кормления декодера. */
    private val queue = FeedQueue()

    /** PTS кадра → время входа, для замера задержки декодера. */
    private val inTimes = ConcurrentHashMap<Long, Long>()

    /** Счётчики окна статистики; обнуляются в statsLine(). */
    private val winIn = AtomicLong(); private val winDecoded = AtomicLong()
    private val winOut = AtomicLong(); private val winDrop = AtomicLong()
    // Hold the relay's cumulative redraws and gated counts from the previous statsLine call, so
    // each line reports only the increase since then.
    private var lastRedraws = 0L; private var lastGated = 0L

    // Sums of per-frame latencies in microseconds; winDecLatUs is averaged over winDecoded, and
    // winEncLatUs over winEncLatN, which counts only encoder frames whose latency fell in the
    // accepted range.
    private val winDecLatUs = AtomicLong(); private val winEncLatUs = AtomicLong()
    private val winEncLatN = AtomicLong()
    // Start of the current statistics window; statsLine measures the window length from it and
    // then moves it to now.
    private var winStartMs = SystemClock.elapsedRealtime()

    /** Счётчики кадров за всё время жизни. */
    val totalIn = AtomicLong(); val totalDecoded = AtomicLong(); val totalOut = AtomicLong()

    // A no-op while running. It configures the encoder, starts it with an input surface and
    // optionally puts the GL relay in front. It sets running before launching the encode thread
    // and, if threaded, the feed thread, so those loops see running as true on their first check.
    @Synchronized
    fun start() {
        if (running) return
        // Direct mode encodes the desktop surface as is, so the source size must equal the output
        // size and crop must be empty; otherwise start fails before any codec is created.
        require(!directSurface || srcWidth == width && srcHeight == height && crop.isNone) {
            "Direct desktop input must use native output geometry without crop"
        }

        // In direct mode the encoder is picked by name for the larger of fps and capabilityFps, so
        // later targetFps raises up to capabilityFps skip the support check; otherwise any AVC
        // encoder is used.
        val enc = if (directSurface) MediaCodec.createByCodecName(DesktopEncoderSupport.encoderName(width, height, maxOf(fps, capabilityFps), bitrate))
        else MediaCodec.createEncoderByType(MIME)
        encoderName = enc.name

        // level stays null until one configure succeeds; lastErr keeps the latest failure so it
        // can be rethrown if every attempt fails.
        var level: Int? = null; var lastErr: Exception? = null
        // Attempts go from the richest format to the plainest and stop at the first that
        // configures. Example with baidu: if -2 throws, the codec is reset and -1 is tried, now
        // without the QP key, since only index 0 passes withQp = true.
        for ((i, lvl) in (if (baidu) {
                listOf(BAIDU_WITH_LEVEL, BAIDU_NO_LEVEL, 0, 1, 2)
            } else
            listOf(0, 1, 2)).withIndex()) {
            try {
                // A failed configure can leave the codec in an error state, so each retry after
                // the first resets it.
                if (i > 0) {
                    enc.reset()
                }
                enc.configure(format(lvl, i == 0), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                level = lvl
                encoderNote = when (lvl) {
                    BAIDU_WITH_LEVEL -> "baidu: baseline+level256+VBR+repeat100ms"
                    BAIDU_NO_LEVEL -> "baidu: baseline+VBR+repeat100ms, без level"
                    0 -> if (tuning.contains("cbr")) "baseline+CBR+noB+repeat100ms+realtime" else "baseline+VBR+noB+repeat100ms+realtime"
                    1 -> if (tuning.contains("cbr")) "baseline+CBR+noB+repeat100ms" else "baseline+VBR+noB+repeat100ms"
                    else -> "минимальный формат+repeat100ms"
                }
                break
            } catch (e: Exception) {
                lastErr = e; log("транскодер: configure уровня $lvl не прошёл: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // All attempts failed, so the codec is released here; nothing else holds it yet.
        if (level == null) {
        try { enc.release() } catch (_: Exception) {}; throw lastErr ?: IllegalStateException("encoder configure")
        }

        // The input surface has to be created after configure and before start. On failure both it
        // and the codec are released here, because encoder and surface are still unset and stop
        // would not reach them.
        var inputSurface: Surface? = null
        try {
            inputSurface = enc.createInputSurface()
            enc.start()
        } catch (e: Exception) {
        try { inputSurface?.release() } catch (_: Exception) {}
        try { enc.release() } catch (_: Exception) {}; throw e
        }
        surface = inputSurface; encoder = enc
        // Read back from inputFormat because the encoder may not keep the requested mode;
        // setBitrate uses this to detect CQ. The value is -1 when the key is missing.
        bitrateMode = try { enc.inputFormat.getInteger(MediaFormat.KEY_BITRATE_MODE) } catch (_: Exception) { -1 }
        if (iQpMin != null) logQpSupport(enc)
        // The relay is always built in direct mode, since its input surface is the only way in; in
        // stream mode the nogl flag skips it.
        if (directSurface || !tuning.contains("nogl")) {
            try {
                val g = GlRelay(surface!!, width, height, REDRAW_IDLE_MS, log, srcWidth, srcHeight, crop,
                    target, directSurface, directSurface && pacer30)
                g.start(); relay = g
                // Has effect only in direct mode, because applyInputFrameRate returns early
                // otherwise.
                if (pacer30) applyInputFrameRate(g, target)
            } catch (e: Exception) {
                if (directSurface) {
                    // Without the relay, direct mode has no input at all, so start undoes itself.
                    // stop still cleans up because encoder is already set, even though running is
                    // false.
                    stop()
                    throw IllegalStateException("Desktop GL input could not be created", e)
                }
                // Для AA декодер пишет прямо во входную Surface энкодера, без кропа.
                log("транскодер: GL-реле не поднялось (${e.message}), декодер пишет прямо в энкодер")
                relay = null
            }
        }
        // Without the relay the decoder draws into the encoder surface at source size, so crop
        // cannot be applied.
        if (relay == null && !crop.isNone) log("транскодер: !!!!!! без GL-реле кроп невозможен, кадр AA будет сжат целиком")
        // Set before the worker threads start, because encodeLoop and feedLoop exit as soon as
        // they see running as false.
        running = true
        // Дамп переоткрывается на каждый запуск.
        dump?.close(); dump = VideoDump.open(dumpTag ?: if (directSurface) "desktop" else "aa")
        dump?.event("start ${width}x$height fps=$fps bitrate=$bitrate encoder=$encoderName direct=$directSurface")
        encThread = Thread({
            runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY) }; encodeLoop(enc) }, "aa-trans-enc").also { it.start() }
        if (threaded) {
            queue.clear()
            feedThread = Thread({
                runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY) }; feedLoop() }, "aa-trans-feed").also { it.start() }
        }

        // Used only for the log line below; an unknown mode (-1) appears as mode=-1.
        val m = when (bitrateMode) {
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR -> "VBR"
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR -> "CBR"
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ -> "CQ"; else -> "mode=$bitrateMode"
        }
        log("транскодер: энкодер $encoderName ${width}x$height (вход ${if (directSurface) "Surface DeX, одно кодирование" else "AA"} ${srcWidth}x$srcHeight${if (crop.isNone) "" else ", кроп $crop"}) ${fps}fps ${bitrate / 1000}kbps ($encoderNote, $m)")
    }

    private fun logQpSupport(c: MediaCodec) {
        // format adds the QP key only from API 31 (VERSION_CODES.S), so on older devices the
        // request is only reported.
        if (Build.VERSION.SDK_INT < 31) {
            log("транскодер: QP I-кадра (iqpmin=$iQpMin) нужен API 31+, на этом устройстве не задан"); return
        }
        // Reading the key back from inputFormat shows whether the encoder kept the requested
        // minimum; null means it is absent.
        val inputQp = runCatching { c.inputFormat.getInteger("video-qp-i-min") }.getOrNull()
        val vendor = runCatching { c.supportedVendorParameters.filter { "qp" in it.lowercase() } }.getOrNull()
        log("транскодер: KEY_VIDEO_QP_I_MIN запрошен $iQpMin, в inputFormat ${inputQp ?: "нет"}; vendor-параметры с qp: ${vendor ?: "?"}")
    }

    /** Входная Surface рабочего стола DeX; есть только в режиме [directSurface] с GL-реле. */
    override val surfaceInput: SurfaceVideoInput?
        @Synchronized get() {
            // A new wrapper is built on every call. The result is null outside direct mode, before
            // start or after stop, and when there is no relay or it has no input surface.
            if (!directSurface || !running) return null
            val inputSurface = relay?.getInputSurface() ?: return null
            return object : SurfaceVideoInput {
                override val surface: Surface = inputSurface
            }
        }

    // Target frame rate, starting at fps. The setter passes changes to the relay through
    // setTargetFps; without a relay the value is only stored.
    @Volatile private var target = fps

    /** Для DeX частота выше capabilityFps сначала проверяется на поддержку энкодером. */
    override var targetFps: Int
        get() = target
        set(newFps) {
            // The support check runs only for rises above both capabilityFps and the current
            // target. Example: with capabilityFps 60 and target 30, 60 passes unchecked, while 90
            // is checked at the current bitrate, and error throws if the encoder has not been
            // created yet.
            if (directSurface && newFps > maxOf(capabilityFps, target))
            DesktopEncoderSupport.requireSupported(encoder?.codecInfo ?: error("Энкодер рабочего стола ещё не создан"), width, height, newFps, curBitrate)
            val old = target; target = newFps; dump?.event("targetFps $old -> $newFps")
            // With pacer30 the input surface's frame-rate hint follows the new value too.
            val g = relay; if (g != null) { g.setTargetFps(newFps); if (pacer30) applyInputFrameRate(g, newFps) }
            else log("транскодер: без GL-реле частоту не ограничить, целевой fps $newFps только в статистике")
            log("транскодер: целевой fps $old -> $newFps")
        }

    // Only a hint. It is skipped outside direct mode, for non-positive rates and below API 30; a
    // rejected hint is logged and otherwise ignored.
    private fun applyInputFrameRate(g: GlRelay, newFps: Int) {
        if (!directSurface || newFps <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching { g.getInputSurface().setFrameRate(newFps.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE) }
            .onFailure { log("транскодер: setFrameRate($newFps) на входе DeX не принят: ${it.javaClass.simpleName}: ${it.message}") }
    }

    override val currentBitrate: Int get() = curBitrate

    // Changes the live bitrate through setParameters. Calls before start (no encoder) or with the
    // current rate are ignored, and the first failure disables any further changes.
    override fun setBitrate(bps: Int) {
        if (bitrateFailed || bps == curBitrate) return
        val c = encoder ?: return

        // В режиме CQ битрейт на лету не меняется.
        if (bitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ) {
            // Marked as failed so later calls stop at the first check without retrying.
            bitrateFailed = true; log("транскодер: энкодер в BITRATE_MODE_CQ, битрейт на лету не меняется"); return
        }
        try {
            val b = Bundle(); b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps)
            // curBitrate changes only after setParameters returns, so currentBitrate never
            // reports a rate the encoder refused.
            c.setParameters(b); dump?.event("bitrate $curBitrate -> $bps"); curBitrate = bps
        } catch (e: Exception) {
            bitrateFailed = true // больше не трогаем
            log("транскодер: setParameters(VIDEO_BITRATE=$bps) не прошёл, битрейт больше не меняю: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * @param level -2 = Baidu, baseline+VBR+level 256; -1 = Baidu, baseline+VBR без level;
     *   0 = baseline/noB + realtime/low-latency; 1 = baseline/noB; 2 = минимальный формат.
     * @param withQp ставить video-qp-i-min, если задан iqpmin.
     */
    private fun format(level: Int, withQp: Boolean = true): MediaFormat {
        // Builds the encoder format for one configure attempt. Every level shares size, surface
        // color format, bitrate, fps, a 1 s key-frame interval and the repeat delay; the levels
        // differ in profile, bitrate mode, B-frames, priority and low latency.
        val f = MediaFormat.createVideoFormat(MIME, width, height)
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        if (limitedRange) {
            runCatching { f.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED) }
                .onFailure { log("транскодер: ключ цветового диапазона не принят: ${it.javaClass.simpleName}: ${it.message}") }
        }
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) // 1 с
        // Example: tuning "repeat=50000" gives 50000 µs; without the flag the encoder repeats the
        // last frame after REPEAT_AFTER_US, 100 ms, with no new input.
        val repeat = Regex("""repeat=(\d+)""").find(tuning)?.groupValues?.get(1)?.toLong() ?: REPEAT_AFTER_US
        f.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, repeat)
        // Only the first attempt carries the QP key, so an encoder that rejects it can still take
        // one of the plainer retries.
        if (withQp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) iQpMin?.let { f.setInteger("video-qp-i-min", it) }
        // Both Baidu levels ask for baseline, VBR, no B-frames, realtime priority and, on API 30+,
        // low latency, whatever the tuning flags say; only -2 adds AVCLevel3.
        if (level == BAIDU_WITH_LEVEL || level == BAIDU_NO_LEVEL) {
            f.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            f.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            if (level == BAIDU_WITH_LEVEL) f.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3)
            f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            f.setInteger(MediaFormat.KEY_PRIORITY, 0)
            if (Build.VERSION.SDK_INT >= 30) f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        } else {
            // Levels 0 and 1 request baseline with no B-frames, and CBR or VBR depending on the
            // cbr flag; the nobase flag drops all three and leaves them to the encoder.
            if (level <= 1 && "nobase" !in tuning) {
                f.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                f.setInteger(MediaFormat.KEY_BITRATE_MODE, if ("cbr" in tuning) MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            else MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            }
            // Only level 0 adds realtime priority and low latency, each of which its own flag can
            // turn off; level 2 gets none of these extras.
            if (level == 0) {
        if ("norealtime" !in tuning) f.setInteger(MediaFormat.KEY_PRIORITY, 0)
            if (Build.VERSION.SDK_INT >= 30 && "nolowlat" !in tuning) f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }


        }
        return f
    }

    // Ignored in direct mode; with the feed thread, the config is queued for that thread instead
    // of parsed here.
    override fun feedConfig(annexB: ByteArray) {
        if (directSurface) return
        if (threaded) { queue.post(FeedItem.Config(annexB)); return }
        processConfig(annexB)
    }

    // Extracts SPS and PPS from an Annex B chunk; if either is missing, the whole chunk is
    // ignored.
    private fun processConfig(annexB: ByteArray) {
        val (s, p) = H264Stream.spsPps(annexB)
        if (s == null || p == null) return
        synchronized(lock) {
            // Resending an identical SPS/PPS changes nothing. A different pair marks a running
            // decoder stale, and processFrame recreates the decoder at the next IDR frame rather
            // than mid-stream.
            val cfgChanged = sps == null || !sps!!.contentEquals(s) || pps == null || !pps!!.contentEquals(p)
            sps = s; pps = p
            if (cfgChanged && decoder != null) cfgStale = true
        }
    }

    override fun feedFrame(annexB: ByteArray, ptsUs: Long) {
        // Frames are dropped uncounted before start and in direct mode.
        if (directSurface || !running) return
        winIn.incrementAndGet(); totalIn.incrementAndGet()
        // NAL type 5 is an IDR slice; a decoder can be created or resynchronized only on such a
        // frame.
        val idr = 5 in AnnexB.nalTypes(annexB)
        val item = FeedItem.Frame(annexB, ptsUs, idr, SystemClock.elapsedRealtimeNanos())
        // Without the feed thread, decoding is fed on the caller's thread, which may wait up to 15
        // ms for an input buffer.
        if (!threaded) { report(processFrame(item)); return }
        when (queue.offerFrame(item)) {
            Offer.ACCEPTED -> Unit
            // A full queue means the decoder lags behind, so a key frame is requested from the
            // source and feeding can resume on a clean IDR.
            Offer.DROPPED_FULL -> {
                winDrop.incrementAndGet()
                log("транскодер: очередь кормления полна (декодер не успевает), кадры до следующего IDR теряются")
                out.onNeedAaKeyFrame()
            }
            // Counted as a drop, but with no log line and no key-frame request.
            Offer.DROPPED_GATED -> winDrop.incrementAndGet()
        }
    }

    /** Итог кормления кадра; [report] пробрасывает его в out в том же потоке. */
    private sealed class Outcome {
        object None : Outcome(); object Skip : Outcome(); object NeedIdr : Outcome()
        class Error(val msg: String) : Outcome()
    }

    // Runs on the thread that produced the outcome; Skip and None need no action.
    private fun report(o: Outcome) = when (o) {
        is Outcome.NeedIdr -> out.onNeedAaKeyFrame()
        is Outcome.Error -> out.onTranscodeError(o.msg)
        Outcome.None, Outcome.Skip -> Unit
    }

    /** Кормит кадр декодеру (из потока вызывающего или из нити кормления). */
    private fun processFrame(f: FeedItem.Frame): Outcome {
        // Decides for each frame whether to recreate the decoder, drop the frame or queue it. The
        // whole path runs under lock, so processConfig, processReset and stop cannot swap the
        // decoder in the middle.
        synchronized(lock) {
            val annexB = f.annexB; val ptsUs = f.ptsUs; val idr = f.idr
            // Example: when the SPS changes, P-frames still go to the old decoder until the next
            // IDR recreates it with the new SPS/PPS.
            if (decoder == null || (cfgStale && idr)) {
                // Without a decoder a non-IDR frame cannot be decoded, so it is dropped without a
                // key-frame request until an IDR arrives.
                if (!idr) { winDrop.incrementAndGet(); return Outcome.Skip }
                val createOutcome = createDecoder(annexB)
                if (createOutcome != Outcome.None) return createOutcome
            }
            // After a loss or a new decoder, frames up to the next IDR would refer to missing
            // pictures, so they are dropped.
            if (needIdr && !idr) {
                winDrop.incrementAndGet(); return Outcome.Skip
            }

            val d = decoder ?: return Outcome.Skip
            // Waits up to 15 ms for a free input buffer; an exception becomes an Error outcome
            // instead of propagating.
            val inIdx = try { d.codec.dequeueInputBuffer(15_000) } catch (e: Exception) { return Outcome.Error("декодер: dequeueInputBuffer: ${e.message}") }
            // No buffer in time means the frame is lost, so frames are gated until a new IDR and
            // one is requested.
            if (inIdx < 0) {
                winDrop.incrementAndGet(); needIdr = true; return Outcome.NeedIdr
            }
            val buf = d.codec.getInputBuffer(inIdx)
            if (buf == null || buf.capacity() < annexB.size) {
                // The buffer index has to go back to the codec, so it is queued empty before the
                // frame is dropped.
                d.codec.queueInputBuffer(inIdx, 0, 0, ptsUs, 0)
                winDrop.incrementAndGet(); needIdr = true
                return Outcome.NeedIdr
            }
            buf.clear(); buf.put(annexB)
            // The entry time is keyed by PTS; decodeLoop removes it when the frame comes out and
            // uses it to measure decoder latency.
            inTimes[ptsUs] = f.atNs
            // Keeps the map bounded when frames never come out: past 256 entries, 128 keys are
            // removed.
            if (inTimes.size > 256) for (k in inTimes.keys.take(128)) inTimes.remove(k)
            return try {
                d.codec.queueInputBuffer(inIdx, 0, annexB.size, ptsUs, 0)
                // Only a successfully queued IDR clears the gate; createDecoder sets it, and the
                // IDR that created the decoder clears it right here.
                if (idr) needIdr = false
                Outcome.None
            } catch (e: Exception) { Outcome.Error("декодер: queueInputBuffer: ${e.message}") }
        }
    }

    // Runs until a Stop item arrives or an empty wait finds running false. It always releases the
    // decoder on exit, which is why stop skips that step when this thread finishes in time.
    private fun feedLoop() {
        try {
            while (true) {
                val item = queue.take(500)
                // take waits up to 500 ms; a null result re-checks running, so the loop ends even
                // if Stop never arrives.
                if (item == null) { if (!running) break else continue }
                if (item is FeedItem.Stop) break
                // Items still queued after stop began are discarded, not processed.
                if (!running) continue
                // An exception from one item is reported, and the loop goes on with the next.
                try {
                    when (item) {
                        is FeedItem.Frame -> report(processFrame(item))
                        is FeedItem.Config -> processConfig(item.annexB)
                        is FeedItem.Reset -> processReset()
                        is FeedItem.Stop -> Unit
                    }
                } catch (e: Exception) { out.onTranscodeError("нить кормления: ${e.javaClass.simpleName}: ${e.message}") }
            }
        } finally { synchronized(lock) { releaseDecoderLocked() } }
    }

    /** Поднимает декодер под SPS/PPS. Вызывающий держит [lock]. */
    private fun createDecoder(idrFrame: ByteArray): Outcome {
        // Any previous decoder is released first, so at most one decoder and one decode thread
        // exist at a time.
        releaseDecoderLocked()
        // Stored SPS/PPS take priority; if feedConfig supplied none, they are parsed from the IDR
        // frame itself.
        var s = sps; var pps = pps
        if (s == null || pps == null) {
            val (s1, p1) = H264Stream.spsPps(idrFrame); s = s1; pps = p1
        }
        // A Skip rather than an error: the decoder stays null, so the next IDR tries again.
        if (s == null || pps == null) { log("транскодер: нет SPS/PPS для декодера, жду"); return Outcome.Skip }
        // Output goes to the relay's input surface if there is one, and otherwise straight into
        // the encoder surface; with neither, the frame is skipped.
        val dSurface = relay?.getInputSurface() ?: surface ?: return Outcome.Skip
        return try {
            val f = MediaFormat.createVideoFormat(MIME, srcWidth, srcHeight)
            f.setByteBuffer("csd-0", ByteBuffer.wrap(s))
            f.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
            f.setInteger(MediaFormat.KEY_PRIORITY, 0)
            if (Build.VERSION.SDK_INT >= 30) f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            // Input buffers are sized for 512 KiB chunks; processFrame drops any frame larger than
            // the buffer it gets.
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512 * 1024)
            val codec = MediaCodec.createDecoderByType(MIME)
            try {
                // If configure throws, the codec is reset and configured once more with only size
                // and SPS/PPS; a second failure falls through to the release below.
                try {
                    codec.configure(f, dSurface, null, 0)
                } catch (e: Exception) {
                    // Повтор с минимальным форматом: только размер и SPS/PPS.
                    codec.reset()
                    val g = MediaFormat.createVideoFormat(MIME, srcWidth, srcHeight)
                    g.setByteBuffer("csd-0", ByteBuffer.wrap(s))
                    g.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                    codec.configure(g, dSurface, null, 0)
                }
                codec.start()
            } catch (e: Exception) {
                // Any failure here releases the new codec before the error turns into an Error
                // outcome.
                try { codec.release() } catch (_: Exception) {}
                throw e
            }
            val d = Dec(codec)
            // Each decoder gets its own output thread; releaseDecoderLocked ends it by clearing
            // alive.
            val t = Thread({
                runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY) }; decodeLoop(d) }, "aa-trans-dec")
            t.start(); d.thread = t
            decoder = d
            // The stored bytes are the SPS followed by the PPS.
            decoderCfg = s + pps // запоминаем, под какой SPS/PPS подняли
            cfgStale = false
            // Frames before the first queued IDR are dropped; the IDR that triggered creation
            // clears this flag in processFrame.
            needIdr = true
            log("транскодер: декодер ${codec.name} создан (SPS ${s.size} Б, PPS ${pps.size} Б)")
            Outcome.None
        } catch (e: Exception) { Outcome.Error("декодер не создан: ${e.javaClass.simpleName}: ${e.message}") }
    }

    // Drains decoded frames into the output surface until this decoder is retired or the
    // transcoder stops; the 20 ms timeout bounds how long noticing either can take.
    private fun decodeLoop(d: Dec) {
        val info = MediaCodec.BufferInfo()
        try {
            while (d.alive && running) {
                val idx = d.codec.dequeueOutputBuffer(info, 20_000)
                when {
                    idx >= 0 -> {
                        // Zero-size outputs are released without rendering and are not counted.
                        val rendered = info.size > 0
                        // Removed even when nothing is rendered, so the map does not keep the
                        // entry.
                        val inAt = inTimes.remove(info.presentationTimeUs)
                        d.codec.releaseOutputBuffer(idx, rendered) // отрендерить в выходную Surface декодера
                        if (rendered) {
                            winDecoded.incrementAndGet(); totalDecoded.incrementAndGet()
                            if (inAt != null) winDecLatUs.addAndGet((SystemClock.elapsedRealtimeNanos() - inAt) / 1000)
                        }
                    }
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> log("транскодер: формат вывода декодера ${d.codec.outputFormat}")
                }
            }
        } catch (e: Exception) {
            // Errors after retirement or stop come from teardown and are not reported.
            if (d.alive && running) out.onTranscodeError("цикл декодера: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // Routed like feedConfig: queued for the feed thread or run at once, and ignored in direct
    // mode.
    override fun resetDecoder() {
        if (directSurface) return
        if (threaded) { queue.post(FeedItem.Reset); return }
        processReset()
    }

    // Besides dropping the decoder, it forgets SPS/PPS and clears the relay. Decoding restarts
    // only from a fresh config or an IDR that carries its own SPS/PPS.
    private fun processReset() { synchronized(lock) { releaseDecoderLocked(); relay?.clear(); sps = null; pps = null; needIdr = true } }

    /** Останавливает и освобождает декодер. Вызывающий держит [lock]. */
    private fun releaseDecoderLocked() {
        // decoder is cleared first so processFrame sees no decoder, and alive is cleared before
        // the join so decodeLoop exits within one dequeue timeout. The join waits at most 500 ms,
        // after which the codec is stopped and released in any case.
        val x = decoder ?: return
    decoder = null
        x.alive = false
        try { x.thread?.join(500) } catch (_: InterruptedException) {}
        try { x.codec.stop() } catch (_: Exception) {}
        try { x.codec.release() } catch (_: Exception) {}
        // Entries for frames still inside the old decoder are discarded along with it.
        inTimes.clear()
    }

    // Drains encoded output until running is false, copying each buffer before returning it and
    // passing config data and frames to out separately.
    private fun encodeLoop(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                val idx = c.dequeueOutputBuffer(info, 50_000)
                when {
                    idx >= 0 -> {
                        val buf = c.getOutputBuffer(idx)
                        if (buf != null && info.size > 0) {
                            // A copy is needed because the codec reuses the buffer after
                            // releaseOutputBuffer below.
                            val data = ByteArray(info.size)
                            buf.position(info.offset); buf.limit(info.offset + info.size)
                            buf.get(data)
                            val norm = AnnexB.normalize(data)
                            // Codec config buffers carry SPS/PPS rather than a picture, so they
                            // are not counted as frames.
                            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                dump?.config(norm)
                                out.onEncoderConfig(norm)
                            } else {
                                // Latency is the monotonic clock now minus the frame PTS, so it is
                                // meaningful only if the PTS was stamped on that clock; values
                                // outside 0..2 s are ignored.
                                val lat = System.nanoTime() - info.presentationTimeUs * 1000
                                if (lat in 0..2_000_000_000) { winEncLatUs.addAndGet(lat / 1000); winEncLatN.incrementAndGet() }
                                winOut.incrementAndGet(); totalOut.incrementAndGet()
                                val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                dump?.frame(norm, info.presentationTimeUs, key)
                                // QP is logged only for key frames above QP_LOG_IDR_BYTES (450 000
                                // bytes) with iqpmin set, and only on API 33+.
                                if (key && iQpMin != null && norm.size > QP_LOG_IDR_BYTES) logIdrQp(c, idx, norm.size)
                                out.onEncoderFrame(norm, key, info.presentationTimeUs)
                            }
                        }
                        // Every dequeued buffer is returned, empty ones included.
                        c.releaseOutputBuffer(idx, false)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception after stop cleared running is part of teardown and is not reported.
            if (running) out.onTranscodeError("цикл энкодера: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Логирует средний QP крупного IDR (API 33+). */
    private fun logIdrQp(c: MediaCodec, idx: Int, size: Int) {
        if (Build.VERSION.SDK_INT < 33) return
        // The average QP is read per output buffer; if the key is missing, nothing is logged.
        val qp = runCatching { c.getOutputFormat(idx).getInteger("video-qp-average") }.getOrNull() ?: return
        log("транскодер: большой IDR $size Б, средний QP $qp")
    }

    /** Показать заставку через GL-реле. */
    override fun startIntro(banner: Bitmap) { relay?.startIntro(banner) }

    override fun requestSyncFrame() {
        dump?.event("requestSyncFrame")
        // Does nothing before start, when there is no encoder; a refusal is only logged.
        try { encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
        catch (e: Exception) { log("транскодер: requestSyncFrame: ${e.message}") }
    }

    // Builds one line for the window since the previous call and zeroes its counters, so each call
    // also starts a new window.
    override fun statsLine(): String {
        // The window length is floored at 1 ms, so the per-second rate never divides by zero.
        val now = SystemClock.elapsedRealtime(); val s = max((now - winStartMs) / 1000.0, 0.001); winStartMs = now
        val inN = winIn.getAndSet(0); val dec = winDecoded.getAndSet(0); val out = winOut.getAndSet(0)
        val drops = winDrop.getAndSet(0); val decLat = winDecLatUs.getAndSet(0)
        val encLat = winEncLatUs.getAndSet(0); val encLatN = winEncLatN.getAndSet(0)
        // Example: 10 frames decoded with 150 000 µs in total give 15 000 µs per frame, shown as
        // 15.0 ms.
        val decMs = if (dec > 0) decLat / dec / 1000.0 else 0.0
        val encMs = if (encLatN > 0) encLat / encLatN / 1000.0 else 0.0
        val g = relay
        val redraws = g?.redraws?.get() ?: 0L
        // With a relay, repeats are its redraws since the last call; without one, they are the
        // excess of encoded over decoded frames, floored at zero.
        val repeats = if (g != null) redraws - lastRedraws else max(out - dec, 0L)
        lastRedraws = redraws
        val gatedNow = g?.gated?.get() ?: 0L
        val gatedSkips = gatedNow - lastGated
        lastGated = gatedNow
        val queueMax = if (threaded) ", очередь кормления макс ${queue.resetMaxPending()}" else ""
        return if (directSurface)
            "Surface: одно кодирование за %.1f с, выход энкодера %d (%.1f fps), повторов GL %d, задержано гейтом fps %d, потеряно %d; задержка энкодера %.1f мс".format(
                s, out, out / s, repeats, gatedSkips, drops, encMs)
        else "транскод за %.1f с: вход AA %d, декодировано %d, выход энкодера %d (%.1f fps), повторов (перерисовка GL) %d, задержано гейтом fps %d, потеряно %d; задержка декодер %.1f мс + энкодер %.1f мс = %.1f мс".format(s, inN, dec, out, out / s, repeats, gatedSkips, drops, decMs, encMs, decMs + encMs) + queueMax
    }

    // Clears running first so every worker loop starts to exit; the codecs are released only after
    // the threads that use them have been joined or have timed out.
    @Synchronized
    override fun stop() {
        // Returns early only when the transcoder is both stopped and released. After the
        // direct-mode failure in start, running is false but encoder is set, so cleanup still
        // runs.
        if (!running && encoder == null) return
        running = false
        var feedFinished = false
        feedThread?.let { th ->
            feedThread = null
            queue.post(FeedItem.Stop)
            // The join is skipped when stop runs on the feed thread itself, since a thread cannot
            // wait for itself.
            if (th != Thread.currentThread()) try { th.join(1_500) } catch (_: InterruptedException) {}
            // feedFinished is true only if the thread has exited, meaning its finally already
            // released the decoder; otherwise the decoder is released here.
            feedFinished = !th.isAlive
            if (th.isAlive) log("транскодер: !!!!!! нить кормления не завершилась за 1,5 с, освобождаю декодер сама")
        }
        // Завершившаяся нить кормления уже освободила декодер в своём finally.
        if (!feedFinished) synchronized(lock) { releaseDecoderLocked() }
        // The relay is stopped before the encoder because it draws into the encoder's input
        // surface.
        try { relay?.stop() } catch (_: Exception) {}; relay = null
        // Waits up to 1 s for the encode thread to see running as false.
        try { encThread?.join(1_000) } catch (_: InterruptedException) {}
        try { dump?.close() } catch (_: Exception) {}; dump = null
        // The encoder is stopped and released before its input surface, which it created.
        try { encoder?.stop() } catch (_: Exception) {}
        try { encoder?.release() } catch (_: Exception) {}
        try { surface?.release() } catch (_: Exception) {}
        encoder = null; surface = null
    }

    // alive is volatile because releaseDecoderLocked clears it on one thread while decodeLoop
    // polls it on another.
    private class Dec(val codec: MediaCodec) { @Volatile var alive: Boolean = true; var thread: Thread? = null }

    companion object {
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val QP_LOG_IDR_BYTES = 450_000
        /**
         * Default for KEY_REPEAT_PREVIOUS_FRAME_AFTER, in microseconds, which is 100 ms.
         */
        const val REPEAT_AFTER_US = 100_000L
        const val REDRAW_IDLE_MS = 100L

        /**
         * Negative, so these markers never clash with the ordinary attempts 0, 1 and 2.
         */
        private const val BAIDU_WITH_LEVEL = -2
        private const val BAIDU_NO_LEVEL = -1
    }

    // Set by start from the chosen codec, and "?" until then.
    var encoderName: String = "?"
        private set
    // Describes the format attempt that configured, for the start log line.
    private var encoderNote: String = ""

    /** Минимальный QP I-кадра из tuning (iqpmin=N); null — не задан. */
    private val iQpMin = Regex("""iqpmin=(\d+)""").find(tuning)?.groupValues?.get(1)?.toInt()

    // Guards decoder, sps, pps, cfgStale and needIdr, which the feed path, processReset and stop
    // all touch.
    private val lock = Any()
    // Starts true, so the first frames are dropped until an IDR has been queued.
    private var needIdr = true
    /** Изменили SPS/PPS, а декодер еще на старом, нужно пере-открыть на IDR. */
    private var cfgStale = false
}
