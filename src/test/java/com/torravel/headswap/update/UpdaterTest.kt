/*
 * Exercises Updater against a local UpdateServer offering a 4096-byte APK as release 2.1.0,
 * pointing UpdatePrefs.server at it or at an unreachable address. check turns Updater's
 * asynchronous callback into a blocking call with a latch. The tests then read Updater's shared
 * state (error, step, banner, available) and UpdatePrefs.
 */
package com.torravel.headswap.update

import android.app.Activity
import com.torravel.headswap.R
import com.torravel.headswap.ui.UiText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.update.UpdateServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Bytes 0 to 255, repeated, give a known 4096-byte body that rel.size is later checked
     * against.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
    private val server = UpdateServer("2.1.0", apk, "Fixes").start()

    @After fun stop() { server.stop(); apk.delete() }

    private fun check(): UpdateLogic.Release? {
        val done = CountDownLatch(1)
        var rel: UpdateLogic.Release? = null
        // If the callback never comes within 10 seconds, rel stays null and the caller's !! fails.
        Updater.check(ctx, true) { rel = it; done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        return rel
    }

    @Test fun checkFindsTheNewerReleaseAndTheBannerHidesOnceDismissed() {
        UpdatePrefs(ctx).server = server.url
        val rel = check()!!
        assertEquals("2.1.0", rel.version)
        assertEquals(4096L, rel.size)
        // A hex SHA-256 digest has 64 characters.
        assertEquals(64, rel.sha256!!.length)
        assertEquals("2.1.0", Updater.banner(ctx)!!.version)
        Updater.dismiss(ctx, "2.1.0")
        // Dismissing 2.1.0 hides the banner for that version, while available below still reports
        // it.
        assertNull(Updater.banner(ctx))
        assertEquals("2.1.0", Updater.available(ctx)!!.version)
    }

    @Test fun withoutTheApiTheRedirectGivesTheTagAndAnUnreachableHostIsReported() {
        // With the server's API off, the release is found from the redirect alone, so only the tag
        // is known and there is no digest.
        server.apiUp = false
        UpdatePrefs(ctx).server = server.url
        val rel = check()!!
        assertEquals("v2.1.0", rel.tag)
        assertNull(rel.sha256)
        assertNull(Updater.error)
        UpdatePrefs(ctx).server = "http://127.0.0.1:1"
        check()
        assertEquals(UiText.res(R.string.upd_err_check), Updater.error)
    }

    @Test fun aFailedAutomaticCheckIsShownAndRetriedOnlyAfterTheRetryInterval() {
        UpdatePrefs(ctx).server = "http://127.0.0.1:1"
        val act = Robolectric.buildActivity(Activity::class.java).get()
        Updater.maybeCheck(act)
        // Polls up to 200 times at 50 ms, about 10 seconds, for the background check to return to
        // IDLE.
        for (i in 0 until 200) { if (Updater.step == Updater.Step.IDLE) break; Thread.sleep(50) }
        assertEquals(UiText.res(R.string.upd_err_check), Updater.error)
        // The failed check leaves lastCheck at 0, yet the second maybeCheck right after starts
        // nothing, so step stays IDLE.
        assertEquals(0L, UpdatePrefs(ctx).lastCheck)
        Updater.maybeCheck(act)
        assertEquals(Updater.Step.IDLE, Updater.step)
    }
}
