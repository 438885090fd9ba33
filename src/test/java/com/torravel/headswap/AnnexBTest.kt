/*
 * Checks AnnexB's start-code widening, NAL type listing and level choice against small hand-built
 * byte arrays.
 */
package com.torravel.headswap

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AnnexBTest {
    /**
     * Builds a byte array from ints, so values above 127 such as 0x88 can be written plainly;
     * toByte keeps the low eight bits.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun normalizeWidensThreeByteStartCodesAndKeepsFourByteOnes() {
        val mixed = b(0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0, 0, 1, 0x65, 0x88)
        assertArrayEquals(b(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0, 0, 0, 1, 0x65, 0x88), AnnexB.normalize(mixed))
        val already = b(0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x65)
        // Input with only four-byte start codes comes back as the very same array object.
        assertSame(already, AnnexB.normalize(already))
        assertEquals(listOf(7, 8, 5), AnnexB.nalTypes(mixed))
    }

    @Test fun levelFollowsFrameSizeInMacroblocks() {
        assertEquals(31, AnnexB.levelFor(1280, 720))
        assertEquals(40, AnnexB.levelFor(1920, 1080))
    }
}
