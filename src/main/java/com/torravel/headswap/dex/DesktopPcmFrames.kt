package com.torravel.headswap.dex

/** Собирает PCM до целых 16-bit stereo frames; неполный остаток хранится до следующего вызова. */
class DesktopPcmFrames {
    private val tail = ByteArray(4)
    private var tailBytes = 0

    fun append(input: ByteArray, length: Int): ByteArray {
        // A length beyond the buffer throws IllegalArgumentException.
        require(length in 0..input.size)
        val total = tailBytes + length
        // A frame is 4 bytes (2 channels × 2 bytes). A 3-byte tail plus 6 new bytes gives 8 out
        // and 1 kept.
        val frameBytes = total - total % 4
        val joined = ByteArray(total)
        tail.copyInto(joined, 0, 0, tailBytes)
        input.copyInto(joined, tailBytes, 0, length)
        tailBytes = total - frameBytes
        joined.copyInto(tail, 0, frameBytes)
        return joined.copyOf(frameBytes)
    }
}
