package com.torravel.headswap

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.torravel.headswap.dex.DesktopBridgeTest
import com.torravel.headswap.diag.DiagRunner
import com.torravel.headswap.diag.LogDiag
import com.torravel.headswap.stubs.AaServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Diagnostics read the log that the bridge's sessions write (its own class: the log file is the test's). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DesktopBridgeTest.UsbStream::class])
class BridgeDiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls f every 50 ms and fails with what, through check's IllegalStateException, once 10 s
     * have passed.
     */
    private fun until(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    @Test fun aWorkingUsbSessionReadsAsWorking() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val aa = AaServerStandIn()
        val hu = DesktopBridgeTest.plugIn()
        val svc = Robolectric.buildService(BridgeService::class.java, Intent()).create().startCommand(0, 1)
        hu.start()
        try {
            hu.await("video \\d{5} B nal=\\[7, 8, 5]", "nal=\\[1]")
            svc.withIntent(Intent(BridgeService.ACTION_STOP)).startCommand(0, 2)
            // Waits for the session's summary line, so the diagnosis reads a finished session
            // rather than one still running.
            until("Android Auto's session ended") { AppLog.lastLines().any { it.contains("AA итог") } }
        } finally {
            hu.close(); aa.close()
        }
        var result: Result<LogDiag.Result>? = null
        DiagRunner.run(app) { result = it }
        // Idles the main looper on each pass, since Robolectric runs tasks posted there only when
        // it is idled; a callback posted to it can then set result.
        until("diagnosed") { shadowOf(Looper.getMainLooper()).idle(); result != null }
        val causes = result!!.getOrThrow().causes
        // Nothing to fix, and the note that everything works: the screen's verdict.
        assertEquals(listOf("works"), causes.filter { it.id == "works" || it in LogDiag.top(causes) }.map { it.id })
    }
}
