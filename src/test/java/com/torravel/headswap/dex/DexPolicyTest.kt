/*
 * Unit tests for pure desktop-mode helpers: the local address filter, PCM downmix, ADB failure
 * classification, parsing of activation output and the auto-retry timing, recovery attempts, the
 * silence gate, the audio output lease, volume gain and task identity parsing. Each test calls a
 * helper directly with hand-built input and checks exact values, so no Android runtime is
 * involved.
 */
package com.torravel.headswap.dex

import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DexPolicyTest {
    @Test
    fun localAddressesAreThisDeviceOnly() {
        // Loopback addresses in either family pass with an empty interface list; any other address
        // passes only if it appears in the given list.
        assertTrue(LocalAddressPolicy.accepts("127.0.0.1", emptyList()))
        assertTrue(LocalAddressPolicy.accepts("[::1]", emptyList()))
        assertTrue(LocalAddressPolicy.accepts("192.168.43.7", listOf("10.0.0.2", "192.168.43.7")))
        assertFalse(LocalAddressPolicy.accepts("192.168.43.8", listOf("192.168.43.7")))
        // A zero-padded octet and a host name both normalise to null, while a short IPv6 form is
        // expanded to all eight groups.
        assertNull(LocalAddressPolicy.normalizeOrNull("192.168.043.7"))
        assertNull(LocalAddressPolicy.normalizeOrNull("phone.local"))
        assertEquals("fd00:0:0:0:0:0:0:1", LocalAddressPolicy.normalizeOrNull("fd00::1"))
    }

    @Test
    fun downmixAveragesFiltersAndDecimatesByThree() {
        // Little-endian 0xb8, 0x0b is 0x0bb8 = 3000, so each 4-byte frame is a stereo pair of
        // equal 16-bit samples.
        val frame = byteArrayOf(0xb8.toByte(), 0x0b, 0xb8.toByte(), 0x0b) // 3000, 3000
        // The input is 12 stereo frames; decimating by three leaves 4 mono samples of 2 bytes
        // each, which gives the 8 bytes checked below.
        val mono = NavPcmDownmix().process(ByteArray(12 * 4) { frame[it % 4] })
        assertEquals(8, mono.size)
        val samples = (0 until 4).map { (mono[it * 2].toInt() and 0xff) or (mono[it * 2 + 1].toInt() shl 8) }
        // The first output is 1500, half the steady level, so the filter starts from zeroed
        // history; once it settles, the output equals the average of the two equal channels, 3000.
        assertEquals(listOf(1500, 3000, 3000, 3000), samples)
        // Six bytes is not a whole number of 4-byte stereo frames, so the call must fail.
        assertTrue(runCatching { NavPcmDownmix().process(ByteArray(6)) }.isFailure)
    }

    @Test
    fun adbFailuresAreClassifiedInOrder() {
        // A timeout wrapped inside an SSL exception still counts as TIMEOUT, so the classification
        // looks through the cause and not only at the outer type.
        assertEquals(AdbReason.TIMEOUT, AdbDiagnostics.classify(SSLException(SocketTimeoutException())))
        // The same EOF gives NOT_PAIRED at CONNECT but CONNECTION_CLOSED during the pairing
        // handshake, so the stage decides the reason.
        assertEquals(AdbReason.NOT_PAIRED, AdbDiagnostics.classify(EOFException(), AdbStage.CONNECT))
        assertEquals(AdbReason.CONNECTION_CLOSED, AdbDiagnostics.classify(EOFException(), AdbStage.PAIR_HANDSHAKE))
        assertEquals(
            AdbReason.PAIR_REJECTED,
            AdbDiagnostics.classify(IOException("Exchanging message wasn't successful"), AdbStage.PAIR_HANDSHAKE),
        )
    }

    @Test
    fun activationDispatchPortsAndAutoRetry() {
        val nonce = "0123456789abcdef"
        // Surrounding text, leading spaces and CRLF line endings are tolerated, but the marker
        // must carry the exact nonce and the exit code must be 0.
        assertTrue(PhoneActivationPolicy.dispatchAccepted(0, "x\r\n HEADSWAP_PHONE_DISPATCHED=$nonce\r\n", nonce))
        assertFalse(PhoneActivationPolicy.dispatchAccepted(0, "HEADSWAP_PHONE_DISPATCHED=fedcba9876543210", nonce))
        assertFalse(PhoneActivationPolicy.dispatchAccepted(1, "HEADSWAP_PHONE_DISPATCHED=$nonce", nonce))
        // With 40000 and 0, the ports tried are the given one first and then 5555.
        assertArrayEquals(intArrayOf(40000, 5555), PhoneActivationPolicy.autoPorts(40000, 0))
        // With the same flags, a check at 299,999 ms after the 1,000,000 mark is refused and one
        // at 300,000 ms is allowed, so a retry needs at least 300,000 ms.
        assertFalse(PhoneActivationPolicy.shouldAutoReactivate(true, true, false, true, false, false, 1_000_000, 1_299_999))
        assertTrue(PhoneActivationPolicy.shouldAutoReactivate(true, true, false, true, false, false, 1_000_000, 1_300_000))
        // Only the text after the marker's colon is kept, with the space runs and the tab
        // collapsed into single spaces and the line break dropped.
        assertEquals("нет доступа", PhoneActivationPolicy.failureMessage("log\nАктивация не завершена:  нет\tдоступа\n"))
    }

    @Test
    fun recoveryAllowsTwoAttemptsPerConnection() {
        val policy = DesktopRecoveryPolicy()
        // The first attempt waits 1,000 ms; a second begin while that attempt is still pending
        // returns null.
        val first = policy.begin(true)!!
        assertEquals(1_000L, first.delayMs)
        assertNull(policy.begin(true))
        assertTrue(policy.consume(first))
        // After the first attempt is consumed, the second waits 3,000 ms; once it is cancelled a
        // third begin is refused, which caps attempts at two.
        assertEquals(3_000L, policy.begin(true)!!.delayMs.also { policy.cancel() })
        assertNull(policy.begin(true))
        policy.newConnection()
        // newConnection resets the count, so numbering starts at 1 again.
        assertEquals(1, policy.begin(true)!!.number)
    }

    @Test
    fun silenceGateHoldsFiveSecondsWriteLeaseThreeAndGainCuts() {
        val gate = DesktopSilenceGate()
        // Silence with nothing started is dropped; audio at 1,000 ms starts the stream, and
        // silence keeps it sending until 6,000 ms, 5,000 ms after the audible step, where it
        // stops.
        assertEquals(DesktopSilenceGate.Step.DROP, gate.step(false, 0))
        assertEquals(DesktopSilenceGate.Step.START, gate.step(true, 1_000))
        assertEquals(DesktopSilenceGate.Step.SEND, gate.step(false, 5_999))
        assertEquals(DesktopSilenceGate.Step.STOP, gate.step(false, 6_000))
        // The samples 16 and -16 (bytes 0xf0, 0xff) are treated as inaudible.
        assertFalse(DesktopSilenceGate.audible(byteArrayOf(16, 0, -16, -1)))
        // The writes end at 2,000 and then at 1,500, yet capture is still allowed at 5,000 and
        // refused at 5,001, so the window runs 3,000 ms from the latest completion and an earlier
        // one does not shorten it.
        val lease = DesktopAudioOutputLease(1_000).apply { writeCompleted(2_000); writeCompleted(1_500) }
        assertTrue(lease.canCapture(5_000))
        assertFalse(lease.canCapture(5_001))
        lease.close()
        // After close, capture is refused even inside the window.
        assertFalse(lease.canCapture(2_000))
        // Index 5 of 10 gives a gain of 0.1, not 0.5, so the gain is not linear in the index.
        assertEquals(0.1f, DesktopVolumeGain.forIndex(5, 10), 1e-4f)
        // 0x2710 is 10000; a gain of 0.5 writes 5000 back into the same array.
        val pcm = byteArrayOf(0x10, 0x27) // 10000
        DesktopVolumeGain.apply(pcm, 0.5f)
        assertEquals(5000, (pcm[0].toInt() and 0xff) or (pcm[1].toInt() shl 8))
        assertTrue(DesktopAudioPolicy.mayCapture(true, true, true, true, true, true, true))
        // Turning off only the fifth flag is enough to refuse capture.
        assertFalse(DesktopAudioPolicy.mayCapture(true, true, true, true, false, true, true))
    }

    @Test
    fun taskIdentityComesOnlyFromTheExpectedTask() {
        val text = "TaskInfo{userId=0 taskId=42 effectiveUid=10123 displayId=7 isRunning=true baseIntent=…" +
            " requestedVisibleTypes=1 requestedVisibleTypes=3}"
        // displayId, userId and taskId are read only when the taskId equals the expected one; with
        // two requestedVisibleTypes entries the later value, 3, is returned.
        assertEquals(FrameworkTaskIdentityPolicy.Identity(7, 0, 42), FrameworkTaskIdentityPolicy.fromFrameworkPrefix(text, 42))
        assertNull(FrameworkTaskIdentityPolicy.fromFrameworkPrefix(text, 43))
        assertEquals(3, FrameworkTaskIdentityPolicy.requestedVisibleTypes(text))
    }
}
