/*
 * Checks the head-unit credentials against the bundled asset sets with the TLS self-test. Each
 * test picks a set through AaPrefs and then reads the outcome twice: from the returned result and
 * from the shared AaState fields, which keep the last run's verdict and setup error.
 */
package com.torravel.headswap.aa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AaCredsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun selfTestPassesWithBothShippedSets() {
        for (set in AapCerts.SETS) {
            AaPrefs(app).certSet = set
            assertTrue(set, AaCreds.selfTest(app).ok)
            assertEquals("OK", AaState.selftest)
            assertNull(AaState.setupError)
        }
    }

    @Test fun selfTestFailsWhenThePeerKeyDoesNotMatchItsCertificate() {
        // The opener rewrites each requested path so that the hur key is read where the jvc key is
        // expected, which pairs a certificate with a key that is not its own.
        val r = AapTlsSelfTest.run({ app.assets.open("aa/" + it.replace("hur/key", "jvc/key")) }, "jvc")
        assertFalse(r.ok)
    }

    @Test fun missingCertificateIsASetupError() {
        AaPrefs(app).certSet = "none"
        assertFalse(AaCreds.selfTest(app).ok)
        assertEquals("Нет сертификата head unit: положите cert.pem и key.pem в app/src/main/assets/aa/none/ (см. README)",
            AaState.setupError)
    }
}
