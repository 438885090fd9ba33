/*
 * Replays the largest recorded raw H.264 capture through an AaTranscoder for about ten seconds,
 * pacing input like a live stream, and logs how the encoder output behaves. runBlocking splits the
 * file into a config block and access units, starts the transcoder, feeds the config, then loops
 * over units starting at the first IDR and wrapping back to it. The Out callbacks count output
 * frames, measure gaps and dump output to enc-out.h264 from the first key frame on. A watcher
 * thread reports output silence, and an optional resetter thread resets the decoder. The feed loop
 * and Out share gotIdr: it is cleared on a decoder key-frame request or a reset, and the loop then
 * skips non-IDR units until the next IDR.
 */
package com.torravel.headswap.aa

import android.content.Context
import android.os.SystemClock
import com.torravel.headswap.AnnexB
import com.torravel.headswap.AppLog
import com.torravel.headswap.VideoSource
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * Отладочная проверка транскодера: берёт самый большой записанный файл `aa-*.h264`, ~10 с гонит его
 * через [AaTranscoder] и пишет статистику в лог, а выход энкодера — в `enc-out.h264`.
 *
 * Режимы в `tuning`:
 *   - `slowout=МС` — выход энкодера задерживается на МС мс на каждом кадре;
 *   - `resetevery=МС` — декодер сбрасывается каждые МС мс;
 *   - `burst` — вход пачками по [BURST_FRAMES] кадров с паузой [BURST_PAUSE_MS] вместо ровных 30 fps;
 *   - `nopause` — без паузы входа на [PAUSE_AT_FRAME]-м кадре;
 *   - `placeholder` — параллельно запускается заглушка [VideoSource];
 *   - `phonly` — только заглушка, без транскодера.
 * Строка без `slowout`, `resetevery` и `burst` уходит в транскодер как его tuning.
 */
object TranscodeSelfCheck {

    /**
     * Sleep between fed units outside burst mode, so the real pace is a little under 30 fps once
     * feeding time is added.
     */
    private const val FRAME_MS = 33L          // 30 fps
    private const val TOTAL_MS = 10_000L      // всего ~10 с
    /**
     * Measured from the latest of the last output frame, the test start and the end of the input
     * pause.
     */
    private const val SILENCE_MS = 3000L      // порог молчания выхода энкодера
    /**
     * Compared with sent, the count of units actually fed, so P-frames skipped while waiting for
     * an IDR do not bring the pause closer.
     */
    private const val PAUSE_AT_FRAME = 90     // на 90-м кадре входа — пауза на PAUSE_MS
    private const val PAUSE_MS = 3000L
    /**
     * Wait after transcoder.stop before listing live threads by name.
     */
    private const val THREAD_CHECK_DELAY_MS = 2000L

    /** Запускает проверку в фоновом потоке; [tuning] — режимы (см. описание объекта). */
    fun run(
        ctx: Context,
        tuning: String = "",
    ) = Thread({ runBlocking(ctx, tuning) }, "transcode-test").start()

    private fun runBlocking(ctx: Context, tuning: String) {
        // Falls back to internal storage when external files storage is unavailable; the input
        // search and the output dump both use this directory.
        val dir = ctx.getExternalFilesDir(null)
            ?: ctx.filesDir
        // Chooses the matching file with the most bytes; a null listing and an empty match both
        // end in the same early return.
        val file = dir.listFiles { f -> f.name.startsWith("aa-") && f.name.endsWith(".h264") }
            ?.maxByOrNull { it.length() }
            ?: run {
                AppLog.i("transcode_test: в $dir нет aa-*.h264")
                return
            }
        val (config, units) = H264Stream.split(file.readBytes())
        AppLog.i(
            "transcode_test: файл ${file.name} ${file.length() / 1024} КиБ, " +
                "access unit-ов ${units.size} (IDR ${units.count { it.idr }}), " +
                "config ${config?.size ?: 0} Б"
        )
        if (config == null || units.isEmpty()) {
            AppLog.i("transcode_test: нет SPS/PPS или кадров")
            return
        }
        // Feeding starts here and wraps back here, so units before the first IDR are never fed.
        val firstIdr = units.indexOfFirst { it.idr }
        if (firstIdr < 0) {
            AppLog.i("transcode_test: в файле нет IDR")
            return
        }
        // A missing, non-numeric or overflowing value gives 0, which turns the mode off; for
        // example, "slowout=50 burst" gives 50.
        val slowOutMs = Regex("""slowout=(\d+)""").find(tuning)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val resetEveryMs = Regex("""resetevery=(\d+)""").find(tuning)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val burst = Regex("""\bburst\b""").containsMatchIn(tuning)
        // Example: "slowout=50 foo burst" loses "slowout=50", then " burst", and trims to "foo";
        // placeholder, nopause and phonly stay in the string passed to the transcoder.
        val encoderTuning = tuning
            .replace(Regex("""\s*\b(?:slowout|resetevery)=\d+|\s*\bburst\b"""), "").trim()
        if (slowOutMs > 0 || resetEveryMs > 0 || burst) {
            AppLog.i("transcode_test: режим: slowout=$slowOutMs мс, resetevery=$resetEveryMs мс, burst=$burst; в транскодер tuning='$encoderTuning'")
        }
        val outFile = File(dir, "enc-out.h264")
        // Opened before the mode checks; every return after this point closes it.
        val dump = BufferedOutputStream(FileOutputStream(outFile))
        // Гейт дампа: файл выхода пишется начиная с первого ключевого кадра.
        var dumpGotIdr = false

        /** Приёмник выхода энкодера: считает кадры, меряет разрывы между ними и пишет поток в файл. */
        class Out : TranscodeOutput {
            /**
             * frames counts all encoder outputs, keys those flagged as key frames, and needKeys
             * the decoder's key-frame requests.
             */
            val frames = AtomicLong()
            val keys = AtomicLong()
            val needKeys = AtomicLong()
            // Сбрасывается, когда декодеру нужен новый IDR; пока false, фидер пропускает P-кадры.
            @Volatile var gotIdr = false

            /**
             * Kept so that the first frame's NAL list and the first dumped key frame can be
             * prefixed with the encoder config.
             */
            @Volatile var csd: ByteArray? = null
            @Volatile var firstNals: List<Int>? = null
            @Volatile var errors = 0
            @Volatile var lastFrameMs = 0L
            @Volatile var maxGapMs = 0L
            @Volatile var silentReported = false
            /**
             * Both stay -1 until the input pause starts or ends.
             */
            @Volatile var pauseStartFrames = -1L
            @Volatile var pauseEndFrames = -1L

            override fun onEncoderConfig(csd: ByteArray) {
                this.csd = csd
            }

            /**
             * lastFrameMs is set before the slowout sleep, so each gap includes the previous
             * frame's sleep; with slowout=100, maxGapMs is at least 100.
             */
            override fun onEncoderFrame(data: ByteArray, key: Boolean) {
                val now = SystemClock.elapsedRealtime()
                if (lastFrameMs > 0) maxGapMs = maxOf(maxGapMs, now - lastFrameMs)
                lastFrameMs = now
                // Lets the watcher report a new silence episode after output resumes.
                silentReported = false
                if (slowOutMs > 0) Thread.sleep(slowOutMs)  // режим slowout: искусственно тормозим выход энкодера
                val n = frames.incrementAndGet()
                if (n == 1L) {
                    // Taken only for the first output frame, with csd in front if it has already
                    // arrived, to show the NAL order a decoder sees at the start.
                    firstNals = AnnexB.nalTypes(if (csd != null) AnnexB.glue(csd!!, data) else data)
                }
                if (key) keys.incrementAndGet()
                // Дамп начинается с ключевого кадра; если в нём нет SPS/PPS, перед ним пишется csd.
                val c = csd
                // The same lock guards the closes on the failure path and at the end, so a write
                // never interleaves with close.
                synchronized(dump) {
                    // Frames before the first key frame are dropped, and after that the gate stays
                    // open; outputs P, P, K, P dump only K and P.
                    if (dumpGotIdr || key) {
                        // csd is prepended only to the first dumped key frame and only when that
                        // frame does not start with SPS.
                        if (!dumpGotIdr && c != null && !AnnexB.startsWithSps(data)) {
                            dump.write(AnnexB.glue(c, data))
                        } else {
                            dump.write(data)
                        }
                        dumpGotIdr = true
                    }
                }
            }

            override fun onTranscodeError(msg: String) {
                errors++
                AppLog.i("transcode_test: ОШИБКА $msg")
            }

            /**
             * The feed loop sees gotIdr false and skips units until an IDR, which it re-primes
             * with config.
             */
            override fun onNeedAaKeyFrame() {
                gotIdr = false
                needKeys.incrementAndGet()
                AppLog.i("transcode_test: декодер потерял кадр")
            }
        }

        val out = Out()
        var stillSource: VideoSource? = null
        // Substring checks: a placeholder that fails to start is logged and the test carries on
        // without it.
        if ("placeholder" in tuning) {
            try {
                stillSource = VideoSource(1280, 720, 30, 4_000_000, object : VideoSource.Listener {})
                stillSource.setBanner("test")
                stillSource.start()
                AppLog.i("transcode_test: заглушка ${stillSource.encoderName} запущена")
            } catch (e: Exception) {
                AppLog.e("transcode_test: заглушка не создана", e)
                stillSource = null
            }
        }
        // Without a placeholder this mode only sleeps and closes the dump.
        if ("phonly" in tuning) {
            Thread.sleep(TOTAL_MS)
            if (stillSource != null) {
                AppLog.i("transcode_test: только заглушка, отрисовала ${stillSource.framesRendered} кадров")
                stillSource.stop()
            }
            dump.close()
            return
        }
        val transcoder = try {
            AaTranscoder(
                1280,
                720,
                30,
                4_000_000,
                out,
                log = { AppLog.i("transcode_test: $it") },
                tuning = encoderTuning
            ).also {
                it.start()
            }
        } catch (e: Exception) {
            AppLog.e("transcode_test: транскодер не создан", e)
            synchronized(dump) { dump.close() }
            return
        }
        // Сумма «потеряно N» из строк статистики транскодера.
        val lostFrames = Ref.LongRef()
        // Config goes in before any frame, and a sync frame is requested before feeding.
        transcoder.feedConfig(config)
        transcoder.requestSyncFrame()
        val start = SystemClock.elapsedRealtime()
        // -1 until the first pause ends; maxOf with start makes the -1 harmless.
        val pauseEnd = AtomicLong(-1)
        val pausing = AtomicBoolean(false)
        val watching = AtomicBoolean(true)
        val reinitLogs = AtomicInteger()
        val resets = AtomicInteger()
        val silences = AtomicInteger()
        val maxSilenceMs = AtomicLong()
        // Сторож: ловит молчание выхода энкодера дольше SILENCE_MS (кроме паузы входа).
        val watcher = Thread({
            try {
                while (watching.get()) {
                    Thread.sleep(200)
                    if (pausing.get()) {
                        continue
                    }
                    // Example: last output at start+4000, pause ended at start+6000, now
                    // start+9500 gives 3500 > 3000, so one report is made and repeats wait until
                    // an output frame clears silentReported. Polling every 200 ms delays detection
                    // by up to that much.
                    val sinceOut = SystemClock.elapsedRealtime() - maxOf(out.lastFrameMs, start, pauseEnd.get())
                    if (sinceOut > SILENCE_MS && !out.silentReported) {
                        out.silentReported = true
                        silences.incrementAndGet()
                        AppLog.i("transcode_test: !!!!!! выход энкодера молчит ${sinceOut / 1000.0} с")
                    }
                    // Sampled every 200 ms, so the recorded maximum can fall short of the real
                    // silence by up to one poll.
                    if (sinceOut > SILENCE_MS && sinceOut > maxSilenceMs.get()) {
                        maxSilenceMs.set(sinceOut)
                    }
                }
            } catch (e: InterruptedException) {
            }
        }, "transcode-test-watch").apply { isDaemon = true }
        watcher.start()
        // Runs only when resetEveryMs > 0; the loop notices a reset through the resets counter.
        val resetter = if (resetEveryMs > 0) {
            Thread({
                try {
                    while (watching.get()) {
                        Thread.sleep(resetEveryMs)
                        if (!watching.get()) {
                            return@Thread
                        }
                        transcoder.resetDecoder()
                        resets.incrementAndGet()
                        // resets and reinitLogs both rise once per reset; the feed loop reads the
                        // first and the final summary prints the second.
                        AppLog.i("transcode_test: resetDecoder #${reinitLogs.incrementAndGet()}")
                    }
                } catch (e: InterruptedException) {
                }
            }, "transcode-test-reset").apply {
                isDaemon = true
                start()
            }
        } else null
        // Also drives timestamps: sent * 33_333 keeps them evenly spaced by feed count, not by
        // wall time, even across the pause.
        var sent = 0
        var idx = firstIdr
        var lastStats = start
        var seenResets = 0
        var skipped = 0
        var pauseStart = -1L
        var burstCount = 0
        while (SystemClock.elapsedRealtime() - start < TOTAL_MS) {
            // Пауза входа: сколько кадров энкодер выдаст, пока на вход ничего не идёт.
            if (sent == PAUSE_AT_FRAME && pauseStart < 0 && "nopause" !in tuning) {
                pauseStart = SystemClock.elapsedRealtime()
                out.pauseStartFrames = out.frames.get()
                AppLog.i("transcode_test: пауза входа 3 с (кадров на выходе до паузы ${out.pauseStartFrames})")
                pausing.set(true)
                Thread.sleep(PAUSE_MS)
                val end = SystemClock.elapsedRealtime()
                pauseEnd.set(end)
                pausing.set(false)
                out.pauseEndFrames = out.frames.get()
                // Example: 30 output frames over 3000 ms logs 10.0 fps.
                val gapMs = end - pauseStart
                AppLog.i(
                    "transcode_test: пауза кончилась: за ${gapMs / 1000.0} с энкодер выдал " +
                        "${out.pauseEndFrames - out.pauseStartFrames} кадров = %.1f fps".format(
                            (out.pauseEndFrames - out.pauseStartFrames) * 1000.0 / gapMs
                        )
                )
            }
            // После сброса декодера снова ждём IDR.
            val resetCount = resets.get()
            // Comparing counts means several resets between iterations cause a single wait for an
            // IDR.
            if (resetCount != seenResets) {
                out.gotIdr = false
                seenResets = resetCount
            }
            if (idx >= units.size) {
                idx = firstIdr
            }
            val unit = units[idx]
            // Once primed, every unit, IDR or not, is fed as it is.
            if (out.gotIdr) {
                transcoder.feedFrame(unit.data, sent * 33_333L)
                sent++
                idx++
            } else if (unit.idr) {
                // Если в IDR нет своих SPS/PPS, приклеиваем перед ним config из файла.
                val glued = if (
                    AnnexB.startsWithSps(unit.data) && 8 in AnnexB.nalTypes(unit.data)
                ) {
                    unit.data
                } else {
                    AnnexB.glue(config, unit.data)
                }
                // Set before feeding, and a sync frame is requested after each IDR that re-primes
                // the decoder. A unit is used bare only if it starts with SPS and contains NAL
                // type 8, which is PPS in H.264.
                out.gotIdr = true
                transcoder.feedFrame(glued, sent * 33_333L)
                sent++
                idx++
                transcoder.requestSyncFrame()
            } else {
                // No sleep on this path, so skipping up to the next IDR runs at full speed and
                // does not count toward sent.
                idx++
                skipped++
                continue  // P-кадры до первого IDR пропускаем
            }
            // A statistics line at most every 5 s of wall time; each one also adds to lostFrames.
            if (SystemClock.elapsedRealtime() - lastStats >= 5000) {
                AppLog.i("transcode_test: ${stats(transcoder, lostFrames)}")
                lastStats = SystemClock.elapsedRealtime()
            }
            // Ten units go back to back, then 330 ms of rest, which averages 33 ms a unit, close
            // to the steady pace.
            if (burst) {
                burstCount++
                if (burstCount >= BURST_FRAMES) {
                    burstCount = 0
                    Thread.sleep(BURST_PAUSE_MS)
                }
            } else Thread.sleep(FRAME_MS)
        }
        // Даём энкодеру выдать последние кадры.
        Thread.sleep(500)
        // Includes the input pause and the 500 ms tail; for example, 270 frames over 13500 ms logs
        // 20.0 fps.
        val wallMs = SystemClock.elapsedRealtime() - start
        AppLog.i("transcode_test: " + stats(transcoder, lostFrames))
        val outFrames = out.frames.get()
        AppLog.i(
            "transcode_test ИТОГ: вход AA=$sent кадров, на выходе энкодера=$outFrames кадров " +
                "(ключевых ${out.keys.get()}), %.1f fps за %.1f с, ".format(
                    outFrames * 1000.0 / wallMs, wallMs / 1000.0
                ) +
                "декодировано=${transcoder.totalDecoded.get()}, " +
                "первые NAL выхода (SPS+PPS склеены с первым кадром)=${out.firstNals}, " +
                "ошибок=${out.errors}, энкодер=${transcoder.encoderName}"
        )
        // The flag stops the loops, the interrupts cut their sleeps short, and the joins wait with
        // timeouts before the transcoder is stopped.
        watching.set(false)
        watcher.interrupt()
        resetter?.interrupt()
        try {
            watcher.join(1000)
            resetter?.join(2000)
        } catch (e: InterruptedException) {
        }
        AppLog.i(
            "transcode_test ИТОГ2: вход=$sent (P пропущено до IDR $skipped), " +
                "выход=$outFrames, потеряно транскодером=${lostFrames.element}, " +
                "запросов IDR (onNeedAaKeyFrame)=${out.needKeys.get()}, " +
                "макс. разрыв между кадрами выхода=${out.maxGapMs} мс, " +
                "эпизодов молчания>3 с=${silences.get()}" +
                (if (silences.get() > 0) " (!!!!!! макс. ${maxSilenceMs.get() / 1000.0} с)" else "") +
                ", reset-ов=${reinitLogs.get()}"
        )
        transcoder.stop()
        // Closed only after transcoder.stop.
        synchronized(dump) { dump.close() }  // дамп пишется из колбэка энкодера под тем же замком
        AppLog.i("transcode_test: выход энкодера записан в ${File(dir, "enc-out.h264")}")
        // Проверяем, что нити транскодера завершились.
        Thread.sleep(THREAD_CHECK_DELAY_MS)
        // Lists threads whose names carry the transcoder prefixes and are still alive after the
        // delay.
        val stuck = Thread.getAllStackTraces().keys.filter {
            it.isAlive && (it.name.startsWith("aa-trans-") || it.name.startsWith("aa-gl-relay"))
        }.map { it.name }
        if (stuck.isEmpty()) {
            AppLog.i("transcode_test: нити aa-trans-*/aa-gl-relay завершились")
        } else {
            AppLog.i("transcode_test: !!!!!! нити не завершились: ${stuck.joinToString(", ")}")
        }
        if (stillSource != null) {
            AppLog.i("transcode_test: заглушка отрисовала ${stillSource.framesRendered} кадров")
            stillSource.stop()
        }
    }

    /** Строка статистики транскодера; попутно прибавляет его «потеряно N» к [lost]. */
    private fun stats(
        t: AaTranscoder,
        lost: Ref.LongRef,
    ): String {
        // Only the first "потеряно N" match counts; a line without one adds 0. Example: "потеряно
        // 4" adds 4 to lost.
        val line = t.statsLine()
        lost.element += Regex("потеряно (\\d+)").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        return line
    }

    /**
     * Burst mode sizing: BURST_FRAMES units per burst, then BURST_PAUSE_MS of rest.
     */
    private const val BURST_FRAMES = 10
    private const val BURST_PAUSE_MS = 330L
}
