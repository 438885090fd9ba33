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

    @Test fun selfTestPassesWithBothSets() {
        AaTestCerts.install(app)
        assertTrue(AaCreds.selfTest(app).ok)
        assertEquals("OK", AaState.selftest)
        assertNull(AaState.setupError)
    }

    @Test fun selfTestFailsWhenThePeerKeyDoesNotMatchItsCertificate() {
        AaTestCerts.install(app) { if (it == "hur") "other" else it }
        val r = AaCreds.selfTest(app)
        assertFalse(r.ok)
        assertEquals("FAIL", AaState.selftest)
    }

    @Test fun missingCertificateIsASetupError() {
        assertFalse(AaCreds.selfTest(app).ok)
        assertEquals("Нет сертификата head unit: положите cert.pem и key.pem в app/src/main/assets/aa/jvc/ (см. README)",
            AaState.setupError)
    }
}
