/*
 * Opens MainActivity under Robolectric and drives it as a user would, finding views by their text
 * and clicking the nearest clickable ancestor. It then checks preferences, started services, log
 * lines and served files. Every test starts with onboarding and the upgrade notices marked done,
 * and the onboarding test turns onboarding back off. Background work is awaited by polling with
 * short sleeps while idling the main looper.
 */
package com.torravel.headswap.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torravel.headswap.AppLog
import com.torravel.headswap.AppTheme
import com.torravel.headswap.BridgeService
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The phone's own screens, opened as a user opens them. */
@RunWith(RobolectricTestRunner::class)
class PhoneAppTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Marks first launch and every notice as seen so the activity opens on its home screen.
     */
    @Before fun firstLaunchIsBehind() {
        UiPrefs(app).apply { onboardingDone = true; a11yNoticeShown = true; v30NoticeShown = true; v40NoticeShown = true }
    }

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Depth-first list of a view and all its descendants, the view itself first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(a: Activity, text: String) {
        // Takes the first TextView whose text equals the string exactly; first() throws if none is
        // shown.
        var v: View? = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == text }
        // Walks up to the first clickable ancestor, since the label itself may not be clickable.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        // Idles the main looper so work posted by the click has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun homeShowsTheBridgeStateAndOpensSettings() {
        val a = open()
        // The shipped head unit certificates pass the launch's self-test, and the home shows no setup error.
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the self-test, then advances the main looper by one second so the
        // home can show the result.
        while (AaState.selftest != "OK" && System.currentTimeMillis() < end) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("OK", AaState.selftest)
        assertFalse(app.getString(R.string.home_title_no_bridge) in texts(a))
        // The settings entry is found by its content description, not its text.
        views(a.window.decorView).first { it.contentDescription == app.getString(R.string.home_settings) }.performClick()
        // The report row's note, even as wide as the row allows it, leaves its title a width.
        val (title, note) = listOf(R.string.set_report_title, R.string.set_report_note)
            .map { res -> views(a.window.decorView).first { (it as? TextView)?.text == app.getString(res) } as TextView }
        val row = generateSequence(title as View) { it.parent as? View }.first { it.isClickable }
        // The width is the row's padding, 36 dp, the note's full text width and one pixel. The row
        // is measured exactly at that width and 56 dp high, and the title must still get a
        // positive width.
        val w = row.paddingStart + row.paddingEnd + a.dp(22 + 14) + note.paint.measureText(note.text.toString()).toInt() + 1
        row.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(a.dp(56), View.MeasureSpec.EXACTLY))
        assertTrue(title.measuredWidth > 0)
        tap(a, app.getString(R.string.set_sec_appearance))
        // Opening the appearance section and tapping the dark theme must store dark.
        tap(a, app.getString(R.string.theme_dark))
        assertEquals("dark", AppTheme.get(app))
    }

    @Test fun usbAccessoryAskedForPermissionStartsTheBridge() {
        val acc = UsbAccessory("Baidu", "CarLife", "", "1.0", "", "0001")
        shadowOf(app.getSystemService(UsbManager::class.java)).setAttachedUsbAccessory(acc)
        // Opened with the attach action, as the system opens it when the accessory appears.
        open(Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClass(app, MainActivity::class.java))
        // The system answers on the PendingIntent the scan asked with.
        val pi = PendingIntent.getBroadcast(app, 0, Intent(MainActivity.ACTION_PERMISSION).setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result shows the
        // activity asked for permission with request code 0 and this intent.
        assertNotNull(pi)
        // Sending it with EXTRA_PERMISSION_GRANTED true plays the system's answer, and idling
        // delivers it.
        pi.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        // The grant must start BridgeService.
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun videoSectionSwitchesToDirect() {
        val a = open()
        a.showSettingsSection(SettingsSection.VIDEO)
        // Tapping the direct option in the video section turns transcoding off.
        tap(a, app.getString(R.string.set_direct_title))
        assertFalse(AaPrefs(app).transcode)
    }

    @Test fun soundShowsTheEqChosenInItsSection() {
        // USB audio is turned on before the activity opens.
        AaPrefs(app).usbAudio = true
        val a = open()
        a.showSettingsSection(SettingsSection.SOUND)
        // The EQ row's summary names the flat preset; tapping it lists presets, bass is picked and
        // back returns to the section, whose summary must now name bass.
        tap(a, app.getString(R.string.eq_sum, app.getString(R.string.eq_preset_flat)))
        tap(a, app.getString(R.string.eq_preset_bass))
        a.back()
        assertTrue(app.getString(R.string.eq_sum, app.getString(R.string.eq_preset_bass)) in texts(a))
    }

    @Test fun diagnosticsSayAHealthySessionWorksAndNoteAnOldVersion() {
        // A log file with one session line is written to the log directory before the activity
        // opens.
        java.io.File(LogShare.logDir(app), "headswap-20261217-080000.log").writeText("08:00:00.000 сессия: старт\n")
        val a = open()
        // Opens diagnostics, then polls up to 100 times, 50 ms apart and idling the main looper,
        // for the given text.
        fun diagShows(res: Int): Boolean {
            a.showDiag()
            for (i in 0 until 100) { if (app.getString(res) in texts(a)) return true; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            return false
        }
        assertTrue(diagShows(R.string.diag_works_title))
        assertFalse(app.getString(R.string.diag_old_version) in texts(a))
        // Setting versionName to 1.9.0 makes the reopened diagnostics show the old-version note.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.0"
        assertTrue(diagShows(R.string.diag_old_version))
    }

    @Test fun developerDiagnosticsAndAboutScreensOpen() {
        val a = open()
        a.showDev()
        assertTrue(app.getString(R.string.dev_title) in texts(a))
        a.showDiag()
        assertTrue(app.getString(R.string.diag_title) in texts(a))
        a.showAbout()
        // The about screen must show its author line.
        assertTrue(app.getString(R.string.about_author_yegor) in texts(a))
    }

    @Test fun firstLaunchStartsTheOnboarding() {
        UiPrefs(app).onboardingDone = false
        val a = open()
        // The first onboarding screen shows a text starting with Step 1.
        assertTrue(texts(a).any { it.startsWith("Step 1") })
        // onLaunch with true, true, true, false gives NOTICE_40; with true, false, false, false it
        // gives NOTICE_30.
        assertEquals(UpgradeNotice.Launch.NOTICE_40, UpgradeNotice.onLaunch(true, true, true, false))
        assertEquals(UpgradeNotice.Launch.NOTICE_30, UpgradeNotice.onLaunch(true, false, false, false))
    }

    @Test fun diagnosticsReadTheRulesAndLogsAndSharedLogsAreServedOnlyFromTheLogDirs() {
        val log = java.io.File(LogShare.logDir(app), "headswap-20261217-070000.log").apply { writeText("строка для отчёта\n") }
        var result: Result<com.torravel.headswap.diag.LogDiag.Result>? = null
        // DiagRunner reports a Result through its callback, and the loop below polls for it with
        // the main looper idling.
        com.torravel.headswap.diag.DiagRunner.run(app) { result = it }
        for (i in 0 until 100) { if (result != null) break; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(result!!.isSuccess)
        // LogProvider is registered under LogShare.AUTHORITY so the resolver can reach it.
        Robolectric.setupContentProvider(LogProvider::class.java, LogShare.AUTHORITY)
        // uriFor maps the log file to a content URI whose stream is the file's text.
        val text = app.contentResolver.openInputStream(LogShare.uriFor(log))!!.use { String(it.readBytes()) }
        assertTrue(text.contains("строка для отчёта"))
        // A path with an encoded parent-directory step must fail to open.
        assertTrue(runCatching { app.contentResolver.openInputStream(android.net.Uri.parse("content://${LogShare.AUTHORITY}/..%2Fx")) }.isFailure)
    }

    @Test fun commandsOutsideTheReleaseListAreRejected() {
        open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CMD, "front"))
        // front must be logged with the intent-command text.
        assertTrue(AppLog.lastLines().any { it.contains("команда из intent: front") })
        open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CMD, "aa_probe"))
        // aa_probe must be logged with the release rejection text.
        assertTrue(AppLog.lastLines().any { it.contains("отклонена (release): aa_probe") })
    }
}
