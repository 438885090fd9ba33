package com.torravel.headswap.aa

import java.util.ArrayDeque

/**
 * Микрофонный аплинк: сессионная отправка PCM-кадров через колбэк [emit].
 *
 * Вход режется на кадры по 4096 байт; каждый кадр уходит с меткой времени своего начала.
 *
 * Окно (backpressure): в полёте не больше `window` неподтверждённых кадров; ack двигает окно.
 * Очередь ожидающих отправку ограничена [maxPending] — переполнение = [Feed.OVERFLOW]
 * (вызывающий зовёт [close]).
 *
 * Без Android-типов, потокобезопасен: все методы работают под общим lock.
 */
class AaMicUplink(
    private val emit: (session: Int, tsUs: Long, pcm: ByteArray) -> Unit,
    private val maxPending: Int = MAX_PENDING_CHUNKS,
) {
    /** Итог приёма в [feed]. */
    enum class Feed { OK, CLOSED, OVERFLOW }

    private class Chunk(val tsUs: Long, val pcm: ByteArray)

    /** Снимок сессии — для лога жизненного цикла. */
    class Summary(
        val sessionId: Int,
        val bytesIn: Long,
        val chunksSent: Long,
        val chunksAcked: Long,
        val discardedBytes: Long,
    ) {
        override fun toString(): String =
            "сессия $sessionId: принято $bytesIn Б, кадров отправлено $chunksSent, " +
                    "подтверждено $chunksAcked, отброшено $discardedBytes Б"
    }

    private val lock = Any()
    private var open = false
    private var ready = false
    private var sid = 0
    private var window = 0
    private var inFlight = 0
    private val pending = ArrayDeque<Chunk>()

    private val partial = ByteArray(AaMicFormat.CHUNK_BYTES)
    private var partialFill = 0
    private var partialTsUs = 0L

    private var bytesIn = 0L
    private var chunksSent = 0L
    private var chunksAcked = 0L
    private var discardedBytes = 0L

    /** Открыта ли сессия. Потокобезопасно. */
    val isOpen: Boolean get() = synchronized(lock) { open }

    /** Идентификатор текущей сессии. */
    val sessionId: Int get() = synchronized(lock) { sid }

    /**
     * Открывает сессию с окном [window] неподтверждённых кадров (1..4096) и сбрасывает
     * счётчики. Отправка начнётся только после [activate].
     */
    fun open(sessionId: Int, window: Int) {
        // Checked before taking the lock, so a bad window leaves all state untouched.
        require(window in 1..4096) { "maxUnacked $window вне 1..4096" }
        synchronized(lock) {
            check(!open) { "микрофонная сессия уже открыта" }
            open = true
            ready = false
            sid = sessionId
            this.window = window
            inFlight = 0
            pending.clear()
            partialFill = 0
            bytesIn = 0L; chunksSent = 0L; chunksAcked = 0L; discardedBytes = 0L
        }
    }

    /**
     * Разрешает отправку в открытой сессии: с этого момента [pump] шлёт накопленные кадры.
     */
    fun activate() {
        synchronized(lock) { if (open) { ready = true; pump() } }
    }

    /**
     * Принимает PCM и режет его на 4096-байтные кадры.
     * [capturedAtUs] — метка времени первого байта [pcm]; начало каждого кадра считается
     * от неё через [AaMicFormat.usForBytes]. Готовый кадр копируется в очередь и сразу
     * отправляется через [pump], если позволяет окно.
     */
    fun feed(pcm: ByteArray, capturedAtUs: Long): Feed = synchronized(lock) {
        if (!open) return Feed.CLOSED
        bytesIn += pcm.size
        var off = 0
        while (off < pcm.size) {
            // A frame begun in an earlier call keeps that call's timestamp.
            if (partialFill == 0) {
                // Метка кадра — момент его первого байта.
                partialTsUs = capturedAtUs + AaMicFormat.usForBytes(off)
            }
            val n = minOf(partial.size - partialFill, pcm.size - off)
            System.arraycopy(pcm, off, partial, partialFill, n)
            partialFill += n
            off += n
            if (partialFill == partial.size) {
                // Reset before the overflow check, so an overflowed frame is dropped too and the
                // next feed starts a fresh frame with a fresh timestamp.
                partialFill = 0
                if (pending.size >= maxPending) {
                    // Очередь переполнена: собранный кадр и необработанный остаток входа
                    // отбрасываются и учитываются как потерянные.
                    discardedBytes += (partial.size + (pcm.size - off))
                    return Feed.OVERFLOW
                }
                // Copied because partial is refilled by the next frame while this one waits in
                // pending.
                pending.addLast(Chunk(partialTsUs, partial.copyOf()))
                pump()
            }
        }
        return Feed.OK
    }

    /** Подтверждение [count] кадров: освобождает место в окне и досылает очередь. */
    fun ack(sessionId: Int, count: Int): Boolean = synchronized(lock) {
        // A count above inFlight or an ack from another session is refused, so inFlight never goes
        // negative.
        if (!open || sessionId != sid || count <= 0 || count > inFlight) return false
        inFlight -= count
        chunksAcked += count
        pump()
        return true
    }

    /**
     * Закрывает сессию. Возвращает итог (null, если уже закрыта) и сбрасывает состояние —
     * можно сразу заводить следующую сессию.
     */
    fun close(): Summary? = synchronized(lock) {
        if (!open) return@synchronized null
        open = false
        ready = false
        // Frames already in flight are not counted as discarded.
        discardedBytes += partialFill + pending.sumOf { it.pcm.size }
        pending.clear()
        partialFill = 0
        Summary(sid, bytesIn, chunksSent, chunksAcked, discardedBytes)
    }

    /** Выливает очередь в [emit], пока позволяет окно (вызывается под lock). */
    private fun pump() {
        // Before activate, ready is false, so frames only queue, up to maxPending, and go out on
        // activate.
        while (open && ready && inFlight < window && pending.isNotEmpty()) {
            // emit runs while lock is held, so other threads calling feed, ack or close wait until
            // it returns.
            val chunk = pending.removeFirst()
            inFlight++
            chunksSent++
            emit(sid, chunk.tsUs, chunk.pcm)
        }
    }

    companion object {
        /** Глубина очереди неотправленных кадров по умолчанию. */
        const val MAX_PENDING_CHUNKS = 4
    }
}
