package com.torravel.headswap.aa

/**
 * Роутер AA-микрофона: решает, откуда брать PCM — с ГУ (CarLife) или с микрофона телефона.
 *   * режим PHONE  -> микрофон телефона.
 *   * режим CAR    -> запись с ГУ, без отката на телефон.
 *   * режим AUTO   -> запись с ГУ; если ГУ недоступен, молчит или отключился —
 *                     микрофон телефона.
 *
 * Все сайд-эффекты — замыкания.
 */
class AaMicRouter(
    private val log: (String, Boolean) -> Unit,
    private val mode: () -> MicMode,
    private val huLinkUp: () -> Boolean,
    private val huRecord: (Boolean) -> Boolean,
    private val phone: () -> PhoneMic?,
    private val toAa: (pcm: ByteArray, tsUs: Long) -> Unit,
    private val schedule: (delayMs: Long, task: Runnable) -> MicTimerHandle,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val nowUs: () -> Long = { System.nanoTime() / 1_000L },
    private val huTimeoutMs: Long = HU_TIMEOUT_MS,
    private val huSkipPackets: Int = HU_SKIP_PACKETS,
) {
    enum class State { IDLE, HU_WAIT, HU, PHONE }

    companion object {
        /** Сколько ждём первых данных от Гу после запроса записи, прежде чем
         *  откатиться на микрофон телефона (только в режиме авто). */
        const val HU_TIMEOUT_MS = 2_000L
        /** Сколько стартовых пакетов от Гу отбросить (по умолчанию ни одного). */
        const val HU_SKIP_PACKETS = 0
    }

    // All mutable fields are read and written only under this lock. Every injected callback except
    // toAa is also called while holding it.
    private val lock = Any()

    private var state = State.IDLE
    private var openMode = MicMode.AUTO
    private var openedAt = 0L
    // Every open and every stop bumps this, so a timeout scheduled for an earlier session sees a
    // different value and does nothing.
    private var gen = 0                     // поколение сессии: протухшие колбэки отбрасываются
    private var timer: MicTimerHandle? = null
    private var phoneStarted = false

    // счётчики сессии (диагностика + сводка в close)
    private var huBytes = 0L
    private var huPackets = 0L
    private var phoneBytes = 0L
    private var huSkipped = 0
    private var huReqAt = 0L
    private var huLastLogAt = 0L
    private var huLastLogBytes = 0L
    private var fellBack = false
    private var huIgnoredLogged = false
    private var huSilentLogged = false

    val current: State get() = synchronized(lock) { state }
    val bytesFromHu: Long get() = synchronized(lock) { huBytes }
    val bytesFromPhone: Long get() = synchronized(lock) { phoneBytes }

    /**
     * Открытие микрофона от AA. @return true — микрофон будет (запущен или Гу дёрнут),
     * false — не из чего писать.
     */
    fun open(): Boolean = synchronized(lock) {
        if (state != State.IDLE) {
            // перестраховка: закрываем прошлый
            log("MIC open при уже открытом ($state): закрываю прошлый", true)
            stopLocked("повторный open")
        }
        val m = mode()
        openMode = m
        // This is bumped before requestHuLocked so that the timer it schedules captures the new
        // generation.
        gen++
        openedAt = nowMs()
        huBytes = 0; huPackets = 0; huSkipped = 0; huIgnoredLogged = false
        huLastLogAt = 0; huLastLogBytes = 0; phoneBytes = 0; phoneStarted = false
        fellBack = false; huSilentLogged = false
        val linkUp = huLinkUp()
        log("MIC open от AA: режим=${m.label}, CarLife ${if (linkUp) "жив" else "не готов"}", true)
        when (m) {
            MicMode.PHONE -> return startPhoneLocked("режим «телефон»")
            MicMode.CAR -> {
                // без CarLife-сессии писать с Гу не с чего
                if (!linkUp) {
                    log("MIC отказ: режим «машина», а CarLife-сессии нет", true)
                    return false
                }
                if (!requestHuLocked()) {
                    log("MIC отказ: запрос записи к ГУ не ушёл", true)
                    return false
                }
            }
            MicMode.AUTO -> {
                // сначала пробуем Гу, иначе сразу микрофон телефона
                if (!linkUp || !requestHuLocked()) {                return startPhoneLocked("авто: ГУ недоступен") }
            }
        }
        // Reaching here means a HU recording was requested and the state is HU_WAIT. The result
        // does not depend on data actually arriving.
        return true
    }

    /** Закрытие микрофона. Идемпотентно. */
    fun close(why: String): Unit = synchronized(lock) {
        if (state == State.IDLE) return
        stopLocked(why)
    }

    /** Сокет CarLife закрылся во время записи с Гу: запись умерла вместе с ним.
     *  В авто откатываемся на микрофон телефона. */
    fun onCarlifeLost(): Unit = synchronized(lock) {
        if (state != State.HU_WAIT && state != State.HU) return
        log("MIC: CarLife закрыт во время записи с ГУ (получено $huBytes Б)", true)
        // The HU recording is not stopped here because it ended with the socket. In CAR mode the
        // state is left as it is.
        timer?.cancel(); timer = null
        if (openMode == MicMode.AUTO) {
            fellBack = true
            // The state is reset first, so if the phone mic is missing or fails, the router stays
            // IDLE rather than HU.
            state = State.IDLE
            startPhoneLocked("ГУ отключился")
        }
    }

    /** Голосовые данные от Гу Head Unit. Может прийти на любом потоке. */
    fun onHuData(pcm: ByteArray) {
        val tsUs: Long
        synchronized(lock) {
            when (state) {
                State.HU_WAIT -> {
                    state = State.HU
                    timer?.cancel(); timer = null
                    // Setting this at the first packet makes the first rate line appear about a
                    // second after data starts.
                    huLastLogAt = nowMs()
                    log("MIC: ГУ прислал первые данные: ${pcm.size} Б спустя ${nowMs() - huReqAt} мс после запроса", true)
                }
                State.HU -> {}
                else -> {
                    // поздний пакет после close() или запись идёт не с Гу
                    if (!huIgnoredLogged) {
                        huIgnoredLogged = true
                        log("MIC: данные ГУ (${pcm.size} Б) при состоянии $state игнорирую", false)
                    }
                    return
                }
            }
            // Skipped packets still count towards huPackets, but never towards huBytes.
            huPackets++
            if (huSkipped < huSkipPackets) { huSkipped++; return }
            huBytes += pcm.size
            val nowMs = nowMs()
            // At most one rate line per second. For example, 32000 bytes over 1000 ms logs +32000
            // B/s.
            if (nowMs - huLastLogAt >= 1_000L) {
                log("MIC: с ГУ ${huBytes} Б (+%.0f Б/с, ждём ${AaMicFormat.BYTES_PER_SEC}), пакетов $huPackets, последний ${pcm.size} Б"
                    .format((huBytes - huLastLogBytes) / ((nowMs - huLastLogAt) / 1000.0)), true)
                huLastLogAt = nowMs; huLastLogBytes = huBytes
            }
            // This stamps the start of the chunk: a 4096-byte chunk is dated 128000 µs before now.
            // The send happens outside the lock.
            tsUs = nowUs() - AaMicFormat.usForBytes(pcm.size)
        }
        toAa(pcm, tsUs)
    }

    private fun onPhoneData(pcm: ByteArray) {
        val tsUs: Long
        synchronized(lock) {
            // Late phone data after a close or a switch to HU is dropped.
            if (state != State.PHONE) return
            phoneBytes += pcm.size
            tsUs = nowUs() - AaMicFormat.usForBytes(pcm.size)
        }
        toAa(pcm, tsUs)
    }

    private fun requestHuLocked(): Boolean {
        if (!huRecord(true)) return false
        state = State.HU_WAIT
        huReqAt = nowMs()
        val g = gen
        log("MIC: запросила запись у ГУ (MIC_RECORD_RECOG_START), жду данные $huTimeoutMs мс", true)
        timer = schedule(huTimeoutMs) { onHuTimeout(g) }
        return true
    }

    private fun onHuTimeout(g: Int): Unit = synchronized(lock) {
        // Both checks are needed. A new session changes gen, and receiving data moves the state
        // out of HU_WAIT.
        if (g != gen || state != State.HU_WAIT) return          // сессия уже сменилась
        if (openMode == MicMode.AUTO) {
            log("MIC: ГУ молчит ${huTimeoutMs} мс (данных 0 Б, пакетов $huPackets): fallback на микрофон телефона", true)
            // Recording on the HU is stopped before switching, so it doesn't keep running
            // alongside the phone mic.
            huRecord(false)
            fellBack = true
            state = State.IDLE
            startPhoneLocked("fallback: ГУ не прислал данных")
        } else if (!huSilentLogged) {
            // вне авто отката нет: только фиксируем один раз и ждём дальше
            huSilentLogged = true
            log("MIC: ГУ молчит ${huTimeoutMs} мс, режим «машина»: fallback выключен, жду дальше", true)
        }
    }

    private fun startPhoneLocked(reason: String): Boolean {
        val src = phone()
        if (src == null) {
            log("MIC: микрофон телефона недоступен ($reason)", true)
            return false
        }
        // The state and flag are set before start so that data accepted after start can pass the
        // PHONE check. Both are reset if start fails or throws.
        state = State.PHONE
        phoneStarted = true
        val ok = try {
            src.start { onPhoneData(it) }
        } catch (e: Exception) {
            log("MIC: микрофон телефона не запустился: ${e.javaClass.simpleName}: ${e.message}", true)
            false
        }
        if (!ok) {
            state = State.IDLE
            phoneStarted = false
            log("MIC: микрофон телефона не запустился ($reason)", true)
            return false
        }
        log("MIC: источник = микрофон телефона ($reason)", true)
        return true
    }

    private fun stopLocked(why: String) {
        val wasState = state
        timer?.cancel(); timer = null
        gen++                                   // протухшие таймеры/колбэки отбрасываются
        if (wasState == State.HU_WAIT || wasState == State.HU) {
            log("MIC: останавливаю запись на ГУ (MIC_RECORD_END)", true)
            huRecord(false)
        }
        if (phoneStarted) {
            try { phone()?.stop() } catch (_: Exception) { /* ошибка остановки не мешает закрытию */ }
            phoneStarted = false
        }
        state = State.IDLE
        log("MIC close ($why): был $wasState, с ГУ $huBytes Б ($huPackets пакетов), " +
            "с телефона $phoneBytes Б, длительность ${nowMs() - openedAt} мс" +
            if (fellBack) ", был fallback" else "", true)
    }
}
