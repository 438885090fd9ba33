package com.torravel.headswap.aa

import android.content.Context
import android.view.Surface
import com.torravel.headswap.AppLog
import com.torravel.headswap.carapp.CarAppHost

/**
 * Теневая навигация Android Auto: отдельная AA-сессия к 127.0.0.1:5277,
 * которая пишет в лог навигационную мету и передаёт её в мост. С
 * [withVideo]=true ещё принимает видео: отдаёт его декодеру проекции
 * ([setSurface], касания через [touch]/[tap]) и по запросу пишет дамп H.264.
 */
object AaShadowNav {

    private fun log(s: String) = AppLog.i("SHADOWNAV $s", false)

    @Volatile
    private var wanted = false

    @Volatile
    private var video = false

    @Volatile
    private var generation = 0
    private var thread: Thread? = null

    /** Текущая сессия (чтобы tap/touch находить кому слать), активная в любой момент. */
    @Volatile
    private var session: AapSession? = null

    /** Признак проекции, задаётся снаружи. */
    @Volatile
    var projection = false

    // ========== живая проекция видео на экран ==========

    /** Размер проекции (1280x720). */
    const val PROJ_W = 1280
    const val PROJ_H = 720

    private val decoder = AaProjectionDecoder(PROJ_W, PROJ_H)

    /** Поверхность для вывода проекции; null — вывода нет. */
    fun setSurface(s: Surface?) {
        decoder.setSurface(s)
        // A new surface needs a key frame before the decoder can draw anything.
        if (s != null) session?.requestKeyFrame() // декодер с ключа
    }

    /**
     * Прокид касания AA (экранные координаты проекции). action как
     * MotionEvent: 0=DOWN 1=UP 2=MOVE 3=CANCEL (=UP).
     */
    fun touch(action: Int, index: Int, points: List<TouchPoint>) {
        // CANCEL is sent as UP, so the projection never sees a press left hanging.
        session?.sendTouch(if (action == 3) 1 else action, index, points)
    }

    /** Короткое касание: DOWN, 80 мс, UP. */
    fun tap(x: Int, y: Int) {
        val s = session
        if (s == null) {
            log("tap: нет сессии")
            return
        }
        log("tap $x,$y")
        // отдельный поток, чтобы sleep не блокировал вызывающий
        Thread {
            s.sendTouch(AapMessages.TOUCH_DOWN, x, y)
            Thread.sleep(80)
            s.sendTouch(AapMessages.TOUCH_UP, x, y)
        }.start()
    }

    @Synchronized
    fun start(ctx: Context, withVideo: Boolean = false) {
        if (wanted && video == withVideo) {
            log("уже запущен (video=$video)")
            return
        }
        if (wanted) stop() // смена режима: переподключаемся по новому
        wanted = true
        video = withVideo
        generation++
        val gen = generation
        val app = ctx.applicationContext
        dumpDir = java.io.File(app.getExternalFilesDir(null), "shadow")
        log("старт video=$withVideo")
        thread = Thread({ loop(app, gen, withVideo) }, "aa-shadow-nav").apply {
            isDaemon = true
            start()
        }
    }

    // ========== дамп видео сырым H.264 ==========

    private val DUMP_MS = 20_000L // окно записи дампа (20 с)
    private lateinit var dumpDir: java.io.File

    fun dump() {
        val s = session
        if (s == null || !video) {
            log("dump: нет сессии с видео")
            return
        }
        // The dump opens before the key frame is requested, so that frame is not missed.
        Sink.openDump(true) // ждём ключевой кадр
        s.requestKeyFrame()
    }

    @Synchronized
    fun stop() {
        if (!wanted) return
        wanted = false
        generation++
        session?.requestStop("теневая навигация выключена")
        Sink.closeDump()
        log("выключаю")
    }

    /** Защёлка, отпускаемая при завершении последней сессии. */
    @Volatile
    private var lastEnded: java.util.concurrent.CountDownLatch? = null

    private const val STOP_WAIT_MS = 10_000L
    private const val RETRY_MS = 10_000L

    /**
     * Ждёт не дольше [timeoutMs], пока прошлая сессия закончится.
     * false — не дождались.
     */
    @Throws(InterruptedException::class)
    fun awaitStopped(timeoutMs: Long = STOP_WAIT_MS): Boolean {
        // A new run has already begun, so there is nothing to wait for.
        if (wanted) return true // уже запустили заново, ждать нечего
        val l = lastEnded ?: return true // сессий ещё не было
        if (l.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) return true
        log("прошлая сессия не закрылась за ${timeoutMs} мс, иду дальше")
        return false
    }

    private fun loop(app: Context, gen: Int, withVideo: Boolean) {
        var n = 0
        // Every start() and stop() bumps generation, so a thread from an older run leaves at its
        // next check.
        while (generation == gen) {
            n++
            // ждём закрытия предыдущей сессии, если она была
            val prev = lastEnded
            // After a mode switch, the new loop waits up to 10 s for the old session to end before
            // it connects again.
            if (prev != null && !prev.await(STOP_WAIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                log("прошлая сессия не закрылась за 10000 мс, иду дальше")
            }
            // stop() пока ждали: не переподключаемся
            if (generation != gen) break
            val creds = try {
                AaCreds.load(app, AaPrefs(app).certSet).creds
            } catch (t: Throwable) {
                log("сертификаты не загрузились: ${t.javaClass.simpleName}: ${t.message}")
                // Failing to load credentials ends the shadow navigation until start() is called
                // again.
                stop(); return
            }
            val latch = java.util.concurrent.CountDownLatch(1)
            val mode = VideoMode.R720
            Sink.resetCounters()
            // With video, the dump opens at session start without waiting for a key frame, and the
            // codec config reaches it through onCodecConfig.
            if (withVideo) Sink.openDump(waitKey = false)
            // новая AA-сессия на каждой попытке
            val s = AapSession(
                creds, Sink,
                AapOptions(
                    preVideoTimeoutMs = Long.MAX_VALUE / 4,
                    sdProvider = { mode.sdOptions(false, carMake = AaPrefs(app).carMake).copy(fullAudio = false) },
                    videoFocus = withVideo,
                ),
                onLine = { line, _ -> log("| $line") },
                onClosed = { reason, _ ->
                    log("сессия #$n закончилась: $reason")
                    latch.countDown()
                },
            )
            // публикуем под lock, чтобы не разминуться со stop()
            synchronized(this) {
                // If stop() ran while this session was being built, the session is never published
                // or started, and the thread returns without its final log line.
                if (generation != gen) return // stop() успел
                // The latch is published only for a session that will start, so awaitStopped() and
                // the next loop pass wait only on a latch that onEnded will release.
                lastEnded = latch
                session = s
            }
            log("сессия #$n: подключаюсь к 127.0.0.1:5277 (video=$withVideo, ${mode.aaResolution})")
            s.start()
            latch.await()
            // сессия закончилась: закрываем дамп
            if (generation == gen) Sink.closeDump()
            // Clear only our own session, because a newer run may already have published another
            // one.
            synchronized(this) { if (session === s) session = null }
            // пауза перед переподключением
            var waited = 0L
            // Sleeps in 500 ms steps so that stop() is noticed within half a second rather than
            // after the full 10 s pause.
            while (generation == gen && waited < RETRY_MS) {
                Thread.sleep(500); waited += 500
            }
        }
        log("остановлен")
    }

    /** Приёмник видео и навигационной меты теневой сессии. */
    private object Sink : AaVideoSink, AaMetaSink {
        @Volatile
        var codecConfig: ByteArray? = null // кэш, чтобы новый дамп начинался с codec config

        @Volatile
        private var dump: java.io.FileOutputStream? = null

        @Volatile
        private var dumpUntilMs = 0L

        @Volatile
        private var dumpWaitKey = false

        private var frames = 0L
        override fun onCodecConfig(annexB: ByteArray) {
            codecConfig = annexB
            log("видео: codec config ${annexB.size} Б")
            decoder.config(annexB) // на живую проекцию
            write(annexB)
        }

        /**
         * Считает кадры, отдаёт их декодеру проекции и при открытом дампе
         * пишет в файл; в режиме ожидания ключа запись начинается с
         * ключевого кадра, перед которым пишется codec config.
         */
        override fun onFrame(annexB: ByteArray, ptsUs: Long) {
            frames++
            if (frames == 1L || frames % 600L == 0L) log("видео: кадров $frames")
            decoder.frame(annexB, ptsUs) // на живую проекцию
            if (dump == null) return
            if (dumpWaitKey) {
                // ждём ключ: перед ним пишем codec config
                if (!isKeyFrame(annexB)) return
                dumpWaitKey = false
                codecConfig?.let { write(it) }
            }
            write(annexB)
            // The window is checked only when a frame arrives, so if frames stop, the file stays
            // open until the next closeDump().
            if (System.currentTimeMillis() > dumpUntilMs) closeDump()
        }

        /** Открывает дамп на 20 с в dumpDir; waitKey — начинать с ключевого кадра. */
        @Synchronized
        fun openDump(waitKey: Boolean) {
            closeDump()
            dumpDir.mkdirs()
            val f = java.io.File(dumpDir, "shadow-${System.currentTimeMillis()}.h264")
            dump = f.outputStream()
            dumpUntilMs = System.currentTimeMillis() + DUMP_MS
            dumpWaitKey = waitKey
            log("видео: пишу 20 с в ${f.absolutePath}")
        }

        @Synchronized
        fun closeDump() {
            // The field is cleared before closing, so a failed close still leaves no stream
            // behind, and the close error is ignored.
            val s = dump ?: return
            dump = null
            runCatching { s.close() }
            log("видео: запись закрыта")
        }

        fun resetCounters() {
            frames = 0
            // In key-wait mode, a key frame that arrives before this session's config is written
            // without a config in front of it.
            codecConfig = null // для дампа в ЭТОЙ сессии нужен её SPS из потока
        }

        @Synchronized
        private fun write(b: ByteArray) {
            val s = dump ?: return
            try {
                s.write(b)
            } catch (t: Throwable) {
                // After a write error the dump is closed, and later writes do nothing.
                log("видео: запись упала ${t.message}"); closeDump()
            }
        }

        // ===== навигационная мета: в лог + мост в DesktopNavHints, если нет CarApp-хоста =====

        private inline fun forward(block: (AaMetaSink) -> Unit) {
            // Hints go to the bridge only when no CarApp host is set and a target exists.
            if (CarAppHost.pkg != null) return
            val target = DesktopNavHints.target ?: return
            try {
                block(target)
            } catch (t: Throwable) {
                log("в мост не ушло: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        override fun onNavTurn(t: AaNavTurn) {
            log("манёвр $t legacy=${t.legacy}")
            forward { it.onNavTurn(t) }
        }

        override fun onNavDistance(d: AaNavDistance) {
            log("дистанция $d legacy=${d.legacy}")
            forward { it.onNavDistance(d) }
        }

        override fun onNavStatus(status: Int) {
            log("статус $status (0 нет, 1 ведёт, 2 стоит, 3 перестроение)")
            forward { it.onNavStatus(status) }
        }

        override fun onNavCluster(start: Boolean) {
            log("кластер ${if (start) "START" else "STOP"}")
            forward { it.onNavCluster(start) }
        }
    }
}
