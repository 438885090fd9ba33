package com.torravel.headswap.dex

import adbd.PhoneAdbd
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PhoneActivationTest {
    @Test
    fun manualActivationPairsChecksTheShellAndDispatchesTheLauncher() {
        Security.addProvider(TestAndroidKeyStore())
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.sourceDir = "/data/app/~~x1/${app.packageName}-1/base.apk"
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        PhoneAdbd("482916", mapOf(app.packageName to app.applicationInfo.sourceDir)).use { adbd ->
            PhoneActivation.start(app, adbd.pairingPort, "482916", adbd.connectPort)
            Robolectric.buildService(PhoneActivationService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            val state = PhoneActivationState(app)
            await { PhoneActivation.status.step == PhoneActivation.Step.STARTING && state.nonce != null }
            assertTrue(state.paired)
            // The launcher is dispatched; the service waits out its survival window, then reads the launcher's log.
            await { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); PhoneActivation.status.step != PhoneActivation.Step.STARTING }
            assertEquals(PhoneActivation.Step.IDLE, PhoneActivation.status.step)
            assertTrue(state.failureChecked)
            assertNull(state.failure)
            assertEquals(adbd.connectPort, state.connectPort)
        }
        shadowOf(Looper.getMainLooper()).idle()
        Security.removeProvider("AndroidKeyStore")
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "status ${PhoneActivation.status.step} ${PhoneActivation.status.reason}" }
            Thread.sleep(50)
        }
    }

    /** The phone's key store is part of the device: AES keys kept in memory under the platform's provider name. */
    class TestAndroidKeyStore : Provider("AndroidKeyStore", "1", "test") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = error("unused")
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = error("unused")
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = error("needs a spec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = error("needs a spec")
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }

    companion object {
        val keys = HashMap<String, Key>()
    }
}
