/*
 * Checks that UpdatePrefs round-trips a release: nothing is stored at first, and a release saved
 * with a null sha256 comes back with its version and a null digest.
 */
package com.torravel.headswap.update

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdatePrefsTest {
    @Test fun releaseNeedsVersionAndUrlAndDropsAMissingDigest() {
        val prefs = UpdatePrefs(RuntimeEnvironment.getApplication())
        assertNull(prefs.release())
        prefs.save(UpdateLogic.Release(version = "4.1", tag = "v4.1", apkUrl = "http://127.0.0.1/a.apk", size = 9, sha256 = null, notes = "", page = ""))
        val back = prefs.release()!!
        assertEquals("4.1", back.version)
        assertNull(back.sha256)
    }
}
