package com.torravel.headswap.link

import com.torravel.headswap.Ch
import com.torravel.headswap.Msg
import com.torravel.headswap.Wire
import com.torravel.headswap.link.diag.WLog
import java.io.DataInputStream

// Чтение inner-сообщений. Cmd-style каналы: 8-байтный заголовок (u16 длина по смещению 0,
// u32 тип по смещению 4); остальные: 12-байтный (u32 длина по смещению 0, u32 тип по смещению 8).
// Старшие 16 бит типа должны совпадать с каналом (кроме heartbeat на канале 1).
object InnerCodec {
    fun hdrLen(chan: Int) = if (Ch.isCmdStyle(chan)) 8 else 12

    fun read(chan: Int, din: DataInputStream): ByteArray? {
        val hl = hdrLen(chan)
        val hdr = ByteArray(hl)
        // A single read comes first, so EOF at a frame boundary returns null. EOF inside the
        // header makes readFully throw instead.
        val b0 = din.read()
        if (b0 < 0) return null
        hdr[0] = b0.toByte()
        din.readFully(hdr, 1, hl - 1)
        val cmdStyle = Ch.isCmdStyle(chan)
        val len = if (cmdStyle) Wire.u16(hdr, 0) else Wire.u32(hdr, 0)
        val type = Wire.u32(hdr, if (cmdStyle) 4 else 8)
        // This caps the allocation at 1 MiB plus the header, so a corrupt length cannot request a
        // huge buffer.
        if (len !in 0..1048576) {
            throw BadInnerHeader(
                "длина $len вне 0..1048576 (тип ${Msg.hex(type)}, заголовок ${hexBytes(hdr)})")
        }
        // Heartbeat: канал 1, тип 0x20002, пустое тело.
        val isHb = chan == Ch.CMD && type == Msg.VIDEO_HEARTBEAT && len == 0
        // The high 16 bits of the type must equal the channel; on channel 3, for example, only
        // 0x3xxxx types are accepted. Heartbeat 0x20002 on channel 1 is exempt.
        if (!isHb && type ushr 16 != chan) {
            throw BadInnerHeader(
                "тип ${Msg.hex(type)} не канала ${Ch.name(chan)}, длина $len, заголовок ${hexBytes(hdr)}")
        }
        // The returned frame includes its header. For example, a cmd-style length of 10 returns 18
        // bytes.
        val body = ByteArray(hl + len)
        System.arraycopy(hdr, 0, body, 0, hl)
        din.readFully(body, hl, len)
        if (isHb) skipHeartbeatTail(din)
        return body
    }

    // После heartbeat может идти лишний 4-байтный хвост: если в следующих 12 байтах слово
    // по смещению 4 не cmd-тип, а слово по смещению 8 — cmd-тип, пропускаем 4 байта.
    // Только для потоков с поддержкой mark().
    private fun skipHeartbeatTail(din: DataInputStream) {
        fun isCmdType(t: Int) = (t ushr 16) == 1 || t == Msg.VIDEO_HEARTBEAT

        // The tail is only peeked when 12 bytes are already buffered, so a tail that arrives later
        // is left in the stream.
        if (!din.markSupported() || din.available() < 12) return
        val t = ByteArray(12)
        din.mark(12); din.readFully(t); din.reset()
        // The 4 bytes are skipped only if the next cmd-style header appears 4 bytes late.
        if (isCmdType(Wire.u32(t, 4)) || !isCmdType(Wire.u32(t, 8))) return
        din.skipBytes(4)
        WLog.ev("tcp", "hb-cmd-tail", "skipped" to 4)
    }

    private fun hexBytes(b: ByteArray) = b.joinToString(" ") { "%02X".format(it) }
}
