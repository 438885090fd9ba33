package com.torravel.headswap.link.bt

import com.torravel.headswap.Wire

/**
 * Разбор байтового потока BT-канала в BT-фреймы `[len u16][0x00,0x00][type u32][body]`
 * (см. [BtMsg]).
 *
 * Состояние едино на сессию: буфер хранится в parser'е, остаток неполного фрейма ждёт следующего [feed];
 * несколько фреймов в одном куске разбираются за один вызов.
 */
class BtFrameParser {
    private var buf = ByteArray(0)

    /** Сколько байт пропущено в поиске старта фрейма (диагностика). */
    var skipped = 0L
        private set

    /** Принять [n] байт [chunk], вернуть разобранные фреймы; остаток держится в буфере. */
    fun feed(chunk: ByteArray, n: Int = chunk.size): List<BtFrame> {
        // Only the first n bytes are appended, so a reused read buffer can be passed together with
        // the read count.
        buf += chunk.copyOf(n)
        val out = ArrayList<BtFrame>()
        var i = 0
        while (buf.size - i >= BtMsg.HDR) {
            val len = Wire.u16(buf, i)
            // start-check — защита от рассинхрона: len неправдоподобен ИЛИ байты 2-3 не нулевые →
            // это не старт фрейма (мусор/дыра): ищем следующий фрейм byte-by-byte вместо того, чтобы
            // зависнуть ждать тело на невалидном len. Все валидные фреймы (0x0000 + разумный len) проходят.
            if (len > BtMsg.MAX_BODY || Wire.u16(buf, i + 2) != 0) {
                i++
                skipped++
                continue
            }
            // Break rather than skip: i stays at this frame's start, so it is retried once more
            // bytes arrive. For example, len 5 needs 13 bytes from i.
            if (buf.size - i < BtMsg.HDR + len) break      // тело ещё не доехало — ждём
            // The body is copied out, so a frame never shares memory with buf, which is replaced
            // below.
            out += BtFrame(Wire.u32(buf, i + 4), buf.copyOfRange(i + BtMsg.HDR, i + BtMsg.HDR + len))
            i += BtMsg.HDR + len
        }
        // Keeps only the unconsumed tail: a partial frame or fewer than HDR bytes.
        buf = buf.copyOfRange(i, buf.size)
        return out
    }
}
