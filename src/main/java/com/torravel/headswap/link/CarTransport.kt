package com.torravel.headswap.link

/** Transport carrying inner messages between the phone and the dongle. */
interface CarTransport {
    /** Human-readable identity of the link. */
    val label: String
    val caps: TransportCaps

    /**
     * @param sink  called with every decoded inner frame.
     * @param onWritten  called with each payload once it has been written.
     * @param onClosed  called with the reason once the transport is dead.
     */
    fun start(
        sink: (chan: Int, inner: ByteArray) -> Unit,
        onWritten: (chan: Int, inner: ByteArray) -> Unit,
        onClosed: (reason: String) -> Unit,
    )

    /** Frame and enqueue one inner message. */
    fun send(chan: Int, inner: ByteArray)

    /**
     * The default setWholeWrites and dropQueued do nothing, so an implementation that does not
     * override them ignores whole-write mode and reports 0 dropped frames.
     */
    fun queueSize(chan: Int): Int

    /** Скорость дрейна выхода, байт/с. */
    val drainBytesPerSec: Double
    /** Число видео-кадров в очереди. */
    val queuedVideoFrames: Int
    /** Сумма байтов видео-кадров в очереди. */
    val queuedVideoBytes: Long

    /** Turn whole-payload writes on or off. */
    fun setWholeWrites(on: Boolean) {}

    /**
     * Убрать все ещё не отправленные фреймы канала [chan], для которых [pred]
     * (по проводному payload) вернул true. Возвращает число выброшенных.
     * По умолчанию не поддерживается (0).
     */
    fun dropQueued(chan: Int, pred: (ByteArray) -> Boolean): Int = 0

    /** Суммарно принятые байты. */
    val rxBytes: Long

    fun close()
}
