package com.torravel.headswap.aa

class AaBridgeCore(private val log: (String, Boolean) -> Unit) : AaVideoSink, AaAudioSink, AaMicSink, AaMetaSink,
    TranscodeOutput, RefPictureSink {

    enum class Source { PLACEHOLDER, AA }

    companion object {
        val GEAR_IDR_DELAYS_MS: LongArray
        val HARD_KEY_TO_ANDROID: Map<Int, Int>
        val HARD_KEY_TO_ROTARY: Map<Int, Int>
        val TOYOTA_DESAY_CHANNELS: Set<String>
        val HONDA_CHANNEL_PREFIXES: List<String>
        @Volatile var hondaLearnedCeilingBps = 0
        val VW_ID_IDR_LIMIT_HUS: Map<String, String>

        // A second down at the same point within 30 ms of the held one counts as a duplicate.
        fun isDuplicateDown(held: Pair<Int, Int>?, sinceDownMs: Long, x: Int, y: Int): Boolean =
            held != null && held.first == x && held.second == y && sinceDownMs in 0L until 31L

        /**
         * Any mode other than 0, 1 or 2 is shown as "?".
         */
        fun themeName(mode: Int): String = when (mode) {
            0 -> "светлая"
            1 -> "тёмная"
            2 -> "авто"
            else -> "?"
        }

        // Honda channels are 8 characters long and start with one of the known prefixes.
        fun isHondaChannel(channel: String?): Boolean =
            channel != null && channel.length == 8 && HONDA_CHANNEL_PREFIXES.any { channel.startsWith(it) }

        // An own IDR is held back while the link has too much backlog or too many queued frames.
        internal fun ownIdrBlocked(stats: LinkVideoStats): Boolean =
            stats.backlogMs > 200L || stats.queueFrames > 10
    }

    private var desktopSurfaceGeneration = 0L
    private var desktopSurfaceStopped = false
    private var dropped = 0L
    private var sent = 0L
    private var transcoder: VideoTranscoder? = null
    private val guModel = GuQueueModel()

    private class Finger(val id: Int, var x: Int, var y: Int) {
        fun set(nx: Int, ny: Int) { x = nx; y = ny }
    }

    private inner class LatencyStats {
        private var aa = 0
        private var own = 0
        private var replaced = 0

        private var extraTotal = 0L
        private var dropped = 0
        private var droppedTotal = 0L
        /**
         * Left public so other code can count undone drops; it is cleared at each report.
         */
        var dropUndone = 0

        private var holds = 0
        private var holdSum = 0L
        private var holdMax = 0L
        private var heldMax = 0

        // Sentinel: the reporting period starts with the first logIfDue call.
        private var since = -2305843009213693952L

        fun sent(
            now: Long,
            own: Boolean,
            replaced: Boolean = false,
            holdMs: Long = -1L,
            held: Int = 0,
            dropped: Int = 0,
        ) {
            if (own) {
                this.own++
                if (replaced) this.replaced++ else extraTotal++
                this.dropped += dropped
                droppedTotal += dropped
                // A negative holdMs, the default, means no AA frames waited, so the hold
                // statistics are left untouched.
                if (holdMs >= 0) {
                    holds++
                    holdSum += holdMs
                    if (holdMs > holdMax) holdMax = holdMs
                    if (held > heldMax) heldMax = held
                }
            } else aa++
            guModel.onFrame(now)
        }

        fun logIfDue(now: Long) {
            if (since == -2305843009213693952L) since = now
            val spanMs = now - since
            // Counters keep accumulating until the period reaches 30 s; nothing is logged or reset
            // before then.
            if (spanMs < 30_000L) return
            // Fractional seconds keep the fps exact, e.g. 912 AA frames over 30.4 s give 30.0 fps.
            val dt = spanMs / 1000.0
            // Nothing is logged while a transcoder is set, but the period counters below are still
            // reset.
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
            // Period counters restart here, while extraTotal and droppedTotal stay until
            // resetSession.
            aa = 0; own = 0; replaced = 0
            holds = 0; holdSum = 0; holdMax = 0; heldMax = 0
            dropped = 0; dropUndone = 0
            guModel.resetMax()
            since = now
        }

        /**
         * Clears the session totals and the head-unit queue model, which logIfDue keeps across
         * periods.
         */
        fun resetSession() {
            extraTotal = 0; droppedTotal = 0
            guModel.reset()
        }
    }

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
        private var since = -2305843009213693952L

        /**
         * Each build time feeds the average and maximum shown in the next report.
         */
        fun build(ms: Long) { builds++; buildSum += ms; if (ms > buildMax) buildMax = ms }

        fun logIfDue(now: Long, qp: Int?) {
            if (since == -2305843009213693952L) since = now
            val spanMs = now - since
            if (spanMs < 30_000L) return
            // The report is written only if some own IDR outcome was recorded in the period, but
            // all counters reset either way.
            val total = sent + stale + big + holdTimeout + noPicture + deferred + sendFailed
            if (total > 0) {
                // Whole seconds via integer division, e.g. 45 500 ms is reported as 45 s.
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
        private inline fun current(block: () -> Unit) {
            synchronized(this@AaBridgeCore) {
                // The check and the forwarded call run under the bridge's lock, so a surface
                // change cannot slip in between them; output from an encoder whose generation has
                // been replaced is silently dropped.
                if (generation == desktopSurfaceGeneration && !desktopSurfaceStopped && desktopVideoError == null) block()
            }
        }
        override fun onEncoderConfig(csd: ByteArray) { current { this@AaBridgeCore.onEncoderConfig(csd) } }
        override fun onEncoderFrame(data: ByteArray, key: Boolean) { current { this@AaBridgeCore.onEncoderFrame(data, key) } }
        override fun onTranscodeError(msg: String) { current { this@AaBridgeCore.onTranscodeError(msg) } }
        /**
         * Key frame requests from the desktop encoder are deliberately ignored.
         */
        override fun onNeedAaKeyFrame() { Unit }
    }

    private data class RetiredSurfaceEncoder(val encoder: VideoTranscoder, val listener: DesktopSurfaceListener?)
}
