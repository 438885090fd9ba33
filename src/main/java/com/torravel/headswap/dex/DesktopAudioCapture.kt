/*
 * Streams the phone's playback audio, and optionally a separate navigation-voice mix, to the head
 * unit as PCM over a USB connection, holding the audio only in memory. A 250 ms main-thread tick
 * runs reconcile, which weighs the preferences, permissions, link state and the caller's capture
 * callback, then starts or cancels one worker thread per Capture. The worker opens an AudioMix
 * loopback, or REMOTE_SUBMIX when that fails, and passes each frame-aligned buffer through a
 * silence gate and a volume gain before handing it to the core as media-channel data. Core
 * callbacks go through the session gate with the generation taken at attach. Results return to the
 * main thread by posting.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.torravel.headswap.AppLog
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AapMessages
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Desktop-owned playback capture for USB playback audio.
 *
 * Capture is accessory-generation scoped and never creates or writes an MP4/WAV/PCM file.
 */
class DesktopAudioCapture(context: Context) {
    /**
     * One worker's run, bound to the core and generation that were current when it started;
     * cancelled is its only stop signal, set from the main thread and polled by the worker
     * threads.
     */
    private class Capture(val core: AaBridgeCore, val generation: Long) {
        val cancelled = AtomicBoolean()
    }

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Its next() value is taken as the generation in attach, and it is advanced again in detach;
     * every core callback from the workers runs through runIfCurrent with the generation stored in
     * its Capture.
     */
    private val sessions = DesktopAudioSessionGate()
    private val audioManager = this.context.getSystemService(AudioManager::class.java)!!
    /**
     * Written on the main thread by updateGain and read by the capture thread for each forwarded
     * buffer, so it is volatile.
     */
    @Volatile private var gain = 1f
    /**
     * Every field from here down to canCaptureOutput is read and written only on the main thread;
     * worker threads change them solely by posting to main.
     */
    private var core: AaBridgeCore? = null
    private var usb = false
    /**
     * Set after a capture fails on its own; while it is true reconcile starts no new worker, until
     * the policy check fails once or a new attach clears it.
     */
    private var failed = false
    private var worker: Capture? = null
    private var generation = 0L
    private var canCaptureOutput: (() -> Boolean)? = null

    /**
     * Must be called on the main thread. It runs detach first, so a previous core's worker is
     * cancelled and its USB audio turned off before the new core is stored.
     */
    fun attach(value: AaBridgeCore, isUsb: Boolean, canCapture: () -> Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        detach()
        generation = sessions.next()
        core = value; usb = isUsb; canCaptureOutput = canCapture; failed = false
        // Removing the callback first keeps a single tick chain alive; running it at once
        // reconciles now rather than 250 ms later.
        main.removeCallbacks(tick); tick.run()
    }

    fun detach() {
        check(Looper.myLooper() == Looper.getMainLooper())
        main.removeCallbacks(tick)
        // Only marks the worker as cancelled. The worker field stays set until that thread's
        // finally posts back and clears it.
        worker?.cancelled?.set(true)
        sessions.next()
        core?.setUsbAudioEnabled(false)
        core = null
        canCaptureOutput = null
        usb = false
        // The status text depends only on the usbPlaybackAudio preference, because no core is
        // attached after this point.
        DesktopAudioState.running = false
        DesktopAudioState.status = if (DexPrefs(context).usbPlaybackAudio)
            "Звук: ожидаю подключение CarLife по USB" else "Звук по USB выключен"
    }

    /**
     * After close the tick returns early and stops reposting itself, so a later attach starts no
     * periodic reconcile.
     */
    fun close() { detach(); closed = true }

    private var closed = false

    private val tick = object : Runnable {
        override fun run() {
            if (closed) return
            reconcile()
            // Reposting from inside run keeps reconcile running every 250 ms until close, or until
            // detach removes the callback.
            main.postDelayed(this, 250)
        }
    }

    /**
     * Called from each tick. USB audio is enabled only when all four local conditions hold. A
     * worker starts only when the capture callback also returns true and
     * DesktopAudioPolicy.mayCapture agrees. Otherwise any worker is cancelled and the status names
     * the first condition that is not met.
     */
    private fun reconcile() {
        val c = core ?: return
        updateGain(c)
        val requested = DexPrefs(context).usbPlaybackAudio
        val delegated = DelegatedDesktopAccess.isReady(context)
        val permitted = DesktopAudioAccess.hasPermission(context)
        c.setUsbAudioEnabled(requested && delegated && permitted && usb)
        // If the callback throws, or none is set, the result counts as false, which cancels
        // capture instead of letting the exception escape the tick.
        val canCapture = runCatching { canCaptureOutput?.invoke() == true }.getOrDefault(false)
        if (canCapture && DesktopAudioPolicy.mayCapture(
                requested,
                true,
                delegated,
                permitted,
                usb,
                c.isCarlifeStarted && c.hasCarlifeLink,
                c.audioViaUsb
            )
        ) {
            // At most one worker at a time: a cancelled worker still blocks a new one until its
            // thread posts worker = null, so a restart waits for the next tick after that.
            if (worker == null && !failed) {
                val current = Capture(c, generation)
                worker = current
                DesktopAudioState.error = null
                DesktopAudioState.pcmBytes = 0
                DesktopAudioState.nonSilentBuffers = 0
                DesktopAudioState.status = "Подключаю звук по USB…"
                // A plain thread is used because runCapture blocks on opening the record, on retry
                // sleeps and on its read loop.
                Thread({ runCapture(current) }, "headswap-playback-audio").start()
            }
        } else {
            // compareAndSet logs the lease message only once, for the tick that first cancels this
            // worker; the set on the next line still covers every other cause.
            if (!canCapture) {
                worker?.cancelled?.let { cancelled ->
                    if (cancelled.compareAndSet(false, true)) {
                        AppLog.i("DESKTOP AUDIO: USB write lease expired; releasing playback capture", false)
                    }
                }
            }
            worker?.cancelled?.set(true)
            // Clearing failed here lets capture retry after any break in the conditions, such as
            // the link dropping and coming back.
            failed = false
            DesktopAudioState.running = false
            DesktopAudioState.status = when {
                !requested -> "Звук по USB выключен"
                !delegated -> "Для звука активируйте доступ HeadSwap"
                !permitted -> "Для звука повторно активируйте доступ с параметром --audio"
                !usb -> "Звук: ожидаю подключение CarLife по USB"
                !c.isCarlifeStarted -> "Звук: ожидаю запуск CarLife"
                !c.audioViaUsb -> "Магнитола запросила звук по Bluetooth"
                !canCapture -> "Звук приостановлен: магнитола не принимает USB"
                else -> "Звук: соединение закрыто"
            }
        }
    }

    /**
     * Uses 1f when gain is disabled or when reading the STREAM_MUSIC volume throws, and logs only
     * when the value changes, so the 250 ms tick does not flood the log.
     */
    private fun updateGain(current: AaBridgeCore) {
        val value = if (!current.volumeGainEnabled) 1f else runCatching {
            DesktopVolumeGain.forIndex(
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            )
        }.getOrDefault(1f)
        if (value != gain) {
            gain = value
            val text = String.format("%.3f", value)
            AppLog.i("DESKTOP AUDIO: громкость по USB x$text", false)
        }
    }

    /**
     * Fallback source when no AudioMix loopback is available. It records REMOTE_SUBMIX as 16-bit
     * stereo at DesktopAudioPolicy.SAMPLE_RATE and throws if the size query or the initialisation
     * fails, releasing the half-built record first.
     */
    private fun openRecord(): AudioRecord {
        val minimum = AudioRecord.getMinBufferSize(
            DesktopAudioPolicy.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minimum <= 0) throw IllegalStateException("Android не поддерживает PCM 48 кГц, стерео")
        // The buffer is at least 15360 bytes: with a minimum of 3840, 3840 * 2 = 7680, so 15360 is
        // used, which is 3840 four-byte frames, or 80 ms at 48000 Hz.
        val builder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(DesktopAudioPolicy.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minimum * 2, 15360))
        // setContext exists only from Android 12 (S), so older releases build without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setContext(context)
        val record = builder.build()
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Android не создал источник звука")
        }
        return record
    }

    // Peak of the first 16-bit sample of every second stereo frame, scaled to 0..1.
    private fun peak(value: ByteArray): Float {
        var maximum = 0
        var i = 0
        while (i + 1 < value.size) {
            // The high byte is signed, so the result is a signed little-endian sample: bytes 0x00
            // 0x80 give -32768, whose absolute value 32768 yields 1.0, while 0xFF 0x7F give 32767.
            var sample = (value[i].toInt() and 0xff) or (value[i + 1].toInt() shl 8)
            if (sample < 0) sample = -sample
            if (sample > maximum) maximum = sample
            // A step of 8 bytes spans two 4-byte stereo frames, so only the left sample of every
            // second frame is examined.
            i += 8
        }
        return maximum / 32768f
    }

    /**
     * Runs on the worker thread. Every exit, including the early returns on cancel, passes through
     * finally. There the navigation thread is stopped, the records are released, a started media
     * stream is closed and the main thread is told to clear worker.
     */
    private fun runCapture(capture: Capture) {
        var loopback: DesktopAudioLoopback? = null
        var record: AudioRecord? = null
        var navRecord: AudioRecord? = null
        var navThread: Thread? = null
        val navStop = AtomicBoolean()
        val navError = AtomicReference<Throwable?>()
        var started = false
        var failure: Throwable? = null
        try {
            if (context.checkSelfPermission("android.permission.MODIFY_AUDIO_ROUTING") !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Without MODIFY_AUDIO_ROUTING no AudioMix loopback can be opened.
                AppLog.i("DESKTOP AUDIO: нет MODIFY_AUDIO_ROUTING (активация без нового --audio), беру REMOTE_SUBMIX", false)
            } else try {
                // With separateNavMix the loopback may also return navRecord, a second mix that
                // runNav forwards on the speech channel.
                val separateNavMix = AaPrefs(context).navChannel.separateNavMix
                if (!separateNavMix) {
                    AppLog.i("DESKTOP: подсказки как в 4.3 (MIX), голос навигатора в MEDIA", false)
                }
                loopback = DesktopAudioLoopback.open(context, DesktopAudioPolicy.SAMPLE_RATE, separateNavMix)
                record = loopback.record
                navRecord = loopback.navRecord
                if (navRecord != null && !startNav(navRecord)) {
                    AppLog.i("DESKTOP h1318: микс навигации не стартовал, голос в MEDIA", false)
                    // Reopen the loopback without a separate navigation mix.
                    val previous = loopback
                    // The locals are cleared before release so that, if the reopen below throws,
                    // finally finds nothing left to release a second time.
                    loopback = null
                    record = null
                    navRecord = null
                    previous.release()
                    loopback = DesktopAudioLoopback.open(context, DesktopAudioPolicy.SAMPLE_RATE, false)
                    record = loopback.record
                }
            } catch (throwable: Throwable) {
                AppLog.i("DESKTOP AUDIO: AudioMix loopback недоступен " +
                    "(${throwable.javaClass.simpleName}: ${throwable.message}), беру REMOTE_SUBMIX", false)
            }
            // Up to three tries with 150 ms between them; the third failure is rethrown and
            // becomes the capture failure.
            if (record == null) for (attempt in 0..2) {
                if (capture.cancelled.get()) return
                try { record = openRecord(); break } catch (error: Exception) {
                    if (attempt == 2) throw error
                    Thread.sleep(150)
                }
            }
            val active = checkNotNull(record)
            if (capture.cancelled.get()) return
            active.startRecording()
            if (active.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("Android не запустил передачу звука")
            }
            started = true
            // onAudioStart goes to the core only while this capture's generation is passed to the
            // gate and the capture is not cancelled; the same guard wraps each data and stop call
            // below.
            sessions.runIfCurrent(capture.generation) {
                if (!capture.cancelled.get()) capture.core.onAudioStart(DesktopAudioPolicy.MEDIA_CHANNEL)
            }
            // The status is posted to the main thread and applied only if this capture is still
            // the current worker, so a late start cannot overwrite a newer session's state.
            main.post { if (worker === capture && !capture.cancelled.get()) { DesktopAudioState.running = true; DesktopAudioState.status = "Звук передаётся по USB" } }
            AppLog.i("DESKTOP AUDIO: ${if (loopback != null) "AudioMix loopback (media/game/unknown)" else "REMOTE_SUBMIX"} PCM 48000 Hz stereo16 started (memory only)")
            run {
                val navSource = navRecord
                if (navSource != null) {
                    val thread = Thread(
                        { runNav(capture, navSource, navStop, navError) },
                        "headswap-nav-audio"
                    )
                    thread.start()
                    navThread = thread
                }
            }
            val buffer = ByteArray(DesktopAudioPolicy.READ_BYTES)
            val frames = DesktopPcmFrames()
            val gate = DesktopSilenceGate()
            var statsAt = SystemClock.elapsedRealtime()
            // Reads without blocking and sleeps 5 ms when no bytes are ready, so cancellation is
            // seen within a few milliseconds.
            while (!capture.cancelled.get()) {
                // A failure of the navigation reader ends the capture as well.
                navError.get()?.let { throw it }
                val now = SystemClock.elapsedRealtime()
                if (now - statsAt >= STATS_MS) {
                    AppLog.i("DESKTOP AUDIO: PCM bytes=${DesktopAudioState.pcmBytes}, non-silent buffers=${DesktopAudioState.nonSilentBuffers}", false)
                    statsAt = now
                }
                val read = active.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                if (read < 0) throw IllegalStateException("Ошибка чтения звука Android: $read")
                if (read == 0) { Thread.sleep(5); continue }
                // The returned bytes can be empty; an empty result is skipped without touching
                // stats, level or gate.
                val bytes = frames.append(buffer, read)
                if (bytes.isEmpty()) continue
                if (capture.cancelled.get()) continue
                DesktopAudioState.pcmBytes += bytes.size
                if (bytes.any { it.toInt() != 0 }) DesktopAudioState.nonSilentBuffers += 1
                DesktopAudioState.level = peak(bytes)
                // The gate decides per buffer whether to drop, start, send or stop. The STOP log
                // names 5000 ms of silence; the main capture uses the gate's default hold.
                val decision = gate.step(DesktopSilenceGate.audible(bytes), SystemClock.elapsedRealtime())
                if (decision == DesktopSilenceGate.Step.DROP) continue
                if (decision == DesktopSilenceGate.Step.START) AppLog.i("DESKTOP AUDIO: звук пошёл, открываю MEDIA на ГУ", false)
                if (decision == DesktopSilenceGate.Step.STOP) AppLog.i("DESKTOP AUDIO: тишина 5000 мс, закрываю MEDIA на ГУ", false)
                // The gain is applied only to buffers that will be forwarded, after the level and
                // statistics were taken from the unscaled bytes.
                DesktopVolumeGain.apply(bytes, gain)
                sessions.runIfCurrent(capture.generation) {
                    if (!capture.cancelled.get()) when (decision) {
                        // Timestamps are elapsedRealtimeNanos divided by 1000, that is,
                        // microseconds.
                        DesktopSilenceGate.Step.START, DesktopSilenceGate.Step.SEND -> capture.core.onAudioData(
                            DesktopAudioPolicy.MEDIA_CHANNEL,
                            bytes,
                            SystemClock.elapsedRealtimeNanos() / 1_000
                        )
                        DesktopSilenceGate.Step.STOP -> capture.core.onAudioStop(DesktopAudioPolicy.MEDIA_CHANNEL)
                        DesktopSilenceGate.Step.DROP -> Unit
                    }
                }
            }
        } catch (error: Exception) {
            // Errors raised after cancellation are dropped, so only an unrequested failure is
            // reported and can set failed.
            if (!capture.cancelled.get()) {
                failure = error
                AppLog.e("DESKTOP AUDIO: playback unavailable; desktop remains active", error)
            }
        } finally {
            navStop.set(true)
            // Waits at most NAV_JOIN_MS for the navigation thread; a thread still blocked after
            // that is left running.
            runCatching { navThread?.join(NAV_JOIN_MS) }
            runCatching { navRecord?.stop() }
            if (started) runCatching { record?.stop() }
            // A loopback owns its records and releases them; only a REMOTE_SUBMIX record is
            // released directly.
            if (loopback != null) loopback.release() else runCatching { record?.release() }
            if (started) runCatching {
                sessions.runIfCurrent(capture.generation) { capture.core.onAudioStop(DesktopAudioPolicy.MEDIA_CHANNEL) }
            }
            val result = failure
            // Clears worker only if it is still this capture. failed is set only on a real failure
            // of the still-attached core, which halts automatic restarts until reconcile or attach
            // clears the flag.
            main.post { if (worker === capture) { worker = null; DesktopAudioState.running = false; if (result != null && core === capture.core && !capture.cancelled.get()) { failed = true; DesktopAudioState.error = "${result.javaClass.simpleName}: ${result.message}"; DesktopAudioState.status = "Звук по USB недоступен; рабочий стол продолжает работать" } } }
            AppLog.i("DESKTOP AUDIO: stopped; PCM bytes=${DesktopAudioState.pcmBytes}, non-silent buffers=${DesktopAudioState.nonSilentBuffers}", false)
        }
    }

    private companion object {
        /**
         * NAV_HOLD_MS is the silence hold for the navigation gate, much shorter than the media
         * gate's 5000 ms, so voice prompts close quickly.
         */
        const val NAV_HOLD_MS = 400L
        const val NAV_JOIN_MS = 1_000L
        const val STATS_MS = 5_000L
    }

    /**
     * Returns false rather than throwing if startRecording fails or the record does not reach
     * RECORDSTATE_RECORDING, so the caller can fall back to a loopback without the navigation mix.
     */
    private fun startNav(nav: AudioRecord): Boolean = runCatching {
        nav.startRecording()
        nav.recordingState == AudioRecord.RECORDSTATE_RECORDING
    }.getOrDefault(false)

    // Reads the separate navigation mix and forwards it, downmixed, as stream 4.
    private fun runNav(
        capture: Capture,
        nav: AudioRecord,
        stop: AtomicBoolean,
        failure: AtomicReference<Throwable?>
    ) {
        val buffer = ByteArray(DesktopAudioPolicy.READ_BYTES)
        val frames = DesktopPcmFrames()
        val downmix = NavPcmDownmix()
        val gate = DesktopSilenceGate(NAV_HOLD_MS)
        // Tracks whether a speech START went out without a matching STOP, so that finally sends
        // exactly one closing STOP.
        var speechOpen = false
        try {
            while (!capture.cancelled.get() && !stop.get()) {
                val read = nav.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                if (read < 0) {
                    throw IllegalStateException("Ошибка чтения звука навигации Android: $read")
                }
                if (read == 0) {
                    Thread.sleep(5)
                    continue
                }
                val bytes = frames.append(buffer, read)
                if (bytes.isEmpty() || capture.cancelled.get()) continue
                val decision = gate.step(
                    DesktopSilenceGate.audible(bytes),
                    SystemClock.elapsedRealtime()
                )
                if (decision == DesktopSilenceGate.Step.DROP) continue
                // The downmix runs only on buffers the gate keeps, because each one is forwarded.
                val mono = downmix.process(bytes)
                if (decision == DesktopSilenceGate.Step.START) {
                    AppLog.i("DESKTOP h1318: голос навигатора пошёл, SPEECH START", false)
                }
                if (decision == DesktopSilenceGate.Step.STOP) {
                    AppLog.i("DESKTOP h1318: голос навигатора затих ${NAV_HOLD_MS} мс, SPEECH STOP", false)
                }
                sessions.runIfCurrent(capture.generation) {
                    if (!capture.cancelled.get()) when (decision) {
                        DesktopSilenceGate.Step.START -> {
                            speechOpen = true
                            capture.core.onAudioStart(AapMessages.CH_AUDIO_SPEECH)
                            capture.core.onAudioData(
                                AapMessages.CH_AUDIO_SPEECH,
                                mono,
                                SystemClock.elapsedRealtimeNanos() / 1_000
                            )
                        }
                        DesktopSilenceGate.Step.SEND -> capture.core.onAudioData(
                            AapMessages.CH_AUDIO_SPEECH,
                            mono,
                            SystemClock.elapsedRealtimeNanos() / 1_000
                        )
                        DesktopSilenceGate.Step.STOP -> {
                            speechOpen = false
                            capture.core.onAudioStop(AapMessages.CH_AUDIO_SPEECH)
                        }
                        DesktopSilenceGate.Step.DROP -> Unit
                    }
                }
            }
        } catch (throwable: Throwable) {
            // A failure is handed to the media loop through the shared reference; that loop
            // rethrows it, so a navigation error ends the whole capture.
            if (!capture.cancelled.get() && !stop.get()) {
                AppLog.e("DESKTOP h1318: чтение голоса навигатора оборвалось", throwable)
                failure.set(throwable)
            }
        } finally {
            // Close a speech stream that is still open.
            if (speechOpen) runCatching {
                sessions.runIfCurrent(capture.generation) {
                    capture.core.onAudioStop(AapMessages.CH_AUDIO_SPEECH)
                }
            }
        }
    }
}
