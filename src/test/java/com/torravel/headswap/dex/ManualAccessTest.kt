/*
 * Tests the manual access launcher's argument round trip and the parsing of its instrumentation
 * output. The first test builds the dispatch command, cuts out the arguments between the entry
 * name and the input redirect, parses them back and then runs the launcher in the test JVM,
 * expecting it to refuse. The second feeds status lines to ReadyOutput and checks the flags and
 * pids it keeps.
 */
package com.torravel.headswap.dex

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManualAccessTest {
    /**
     * Each test instance gets a fresh token, which must survive the command round trip unchanged.
     */
    private val token = ManualAccessPolicy.newToken()
    private val options = ManualAccessPolicy.Options(true, false, "com.torravel.headswap", token)

    @Test
    fun dispatchedLauncherParsesTheAppsOptionsAndRefusesOutsideTheShell() {
        val command = PhoneActivationPolicy.dispatchCommand("/data/app/~~a/base.apk", options, "0123456789abcdef")
        // The arguments sit between ENTRY and the first " <" and are split on single spaces, so no
        // argument may contain a space.
        val args = command.substringAfter(PhoneActivationPolicy.ENTRY + " ").substringBefore(" <").split(" ")
        val parsed = ManualAccessPolicy.Options.parse(args.toTypedArray())
        assertEquals(listOf("com.torravel.headswap", token, "true"), listOf(parsed.packageName, parsed.token, "${parsed.audio}"))

        val err = ByteArrayOutputStream()
        val saved = System.err
        // Stderr is captured so the refusal text can be checked, and it is restored in finally
        // even if run throws.
        System.setErr(PrintStream(err, true, "UTF-8"))
        val code = try { ManualAccessLauncher.run(args.toTypedArray()) } finally { System.setErr(saved) }
        // The test process is not running as UID 2000, so the launcher returns 1 and its failure
        // message names that UID.
        assertEquals(1, code)
        assertTrue(PhoneActivationPolicy.failureMessage(err.toString("UTF-8"))!!.contains("UID 2000"))
    }

    @Test
    fun readyNeedsTheInstrumentationsWholeBundle() {
        val out = ManualAccessPolicy.ReadyOutput()
        listOf(
            "HEADSWAP_ACCESS_LAUNCHER_PID=4242",
            "INSTRUMENTATION_STATUS: headswap_access=ready",
            "INSTRUMENTATION_STATUS_CODE: 0",
            "INSTRUMENTATION_STATUS: headswap_access=ready",
            "INSTRUMENTATION_STATUS: headswap_pid=5151",
            "INSTRUMENTATION_STATUS: headswap_playback_audio=true",
            "INSTRUMENTATION_STATUS_CODE: 0",
        ).forEach(out::feed)
        // Ready, the app pid and playback audio come from the final bundle; mediaControl is never
        // reported, so it stays false.
        assertTrue(out.ready && out.playbackAudio && !out.mediaControl)
        // The launcher pid comes from its own output line, and the app pid from the headswap_pid
        // status.
        assertEquals(listOf(4242, 5151), listOf(out.pid, out.appPid))
        // An access error status, even an empty one, clears ready.
        out.feed("INSTRUMENTATION_STATUS: headswap_access_error=")
        assertFalse(out.ready)
        // A second launcher pid line makes feed throw.
        assertTrue(runCatching { out.feed("HEADSWAP_ACCESS_LAUNCHER_PID=4243") }.isFailure)
    }
}
