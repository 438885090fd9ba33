package com.torravel.headswap

/**
 * Разбирает поток внешних кадров Carlife `u32 chan | u32 len | body`.
 *
 * Один `feed` может принести несколько кадров и начало следующего: докладываю данные в буфер,
 * отдаю все полностью пришедшие кадры, неполный держу до следующего вызова.
 *
 * Проверка заголовка ловит десинк/мусор на границе (chan > 0xFF или len > 64 МиБ → [ProtocolDesync]).
 */
class FrameParser {
    // буфер переиспользуется между вызовами feed; данные лежат в [start, end)
    private var end = 0
    private var start = 0
    private var buf = ByteArray(32 * 1024)

    /** Сколько байт уже накоплено, но ещё не разобрано (неполный кадр в хвосте). */
    fun pending(): Int = end - start

    /** [sink] вызывается для каждого кадра, целиком лежащего в буфере. */
    @Throws(ProtocolDesync::class)
    fun feed(data: ByteArray, off: Int, n: Int, sink: (chan: Int, body: ByteArray) -> Unit) {
        // Room must exist before the copy. ensure may shift the unparsed tail to index 0 or swap
        // in a larger array.
        ensure(n)
        System.arraycopy(data, off, buf, end, n)
        end += n

        // Прохожу каждый полностью лежащий кадр, неполный оставляю в хвосте до следующего feed.
        while (true) {
            val avail = end - start
            if (avail < 8) break
            val chan = Wire.u32(buf, start)
            val len = Wire.u32(buf, start + 4)
            // A bad header throws as soon as its 8 bytes are in, without waiting for a body.
            if (chan !in 0..0xFF || len !in 0..64 * 1024 * 1024) {
                throw ProtocolDesync(
                    "плохой внешний заголовок: chan=$chan len=$len, " +
                        Hex.compact(buf.copyOfRange(start, start + minOf(avail, 16)), 16)
                )
            }
            // Example: len = 100 means the frame takes 108 bytes and start moves by 108.
            val total = 8 + len
            if (avail < total) break // неполный кадр
            val msg = buf.copyOfRange(start + 8, start + total)
            // start moves before sink runs, so the frame counts as consumed even if sink throws.
            start += total
            sink(chan, msg)
        }
        // Сбрасываю индексы, когда всё разобрано.
        if (start == end) {
            start = 0
            end = 0
        }
    }

    // освобождает место под [n] байт: сдвигает хвост к началу или растит буфер
    private fun ensure(n: Int) {
        if (end + n <= buf.size) return
        val live = end - start
        // Example: size 32768, live 30000, n 10000 does not fit, so a new array of 65536 bytes is
        // made.
        if (live + n <= buf.size) {
            // Подтягиваю [start, end) к нулю в том же массиве, места хватает.
            System.arraycopy(buf, start, buf, 0, live)
        } else {
            val grown = ByteArray(maxOf(buf.size * 2, live + n))
            System.arraycopy(buf, start, grown, 0, live)
            buf = grown
        }
        start = 0
        end = live
    }
}
