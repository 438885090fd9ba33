package com.torravel.headswap.dex

import adbd.PhoneAdbd
import android.net.ConnectivityManager
import android.app.RemoteInput
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import java.net.InetAddress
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
    fun activateFindsThePhonesAdbdPairsWithTheRepliedCodeAndDispatchesTheLauncher() {
        Security.addProvider(TestAndroidKeyStore())
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.sourceDir = "/data/app/~~x1/${app.packageName}-1/base.apk"
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java)!!)
        val main = shadowOf(Looper.getMainLooper())
        PhoneAdbd("482916", mapOf(app.packageName to app.applicationInfo.sourceDir)).use { adbd ->
            // The phone announces its pairing and connect services over mDNS on its own address.
            fun announce(service: AdbService, port: Int) {
                await { main.idle(); nsd.getDiscoveryListeners(service.type).orEmpty().isNotEmpty() }
                val found = NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = service.type }
                nsd.getDiscoveryListeners(service.type).orEmpty().forEach { it.onServiceFound(found) }
                main.idle()
                val resolved = NsdServiceInfo().apply {
                    serviceName = "adb-phone"; serviceType = service.type; this.port = port
                    hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
                }
                nsd.getServiceInfoCallbacks(found).orEmpty().forEach { it.onServiceUpdated(resolved) }
                main.idle()
            }
            PhoneActivation.start(app)
            val service = Robolectric.buildService(PhoneActivationService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            announce(AdbService.PAIRING, adbd.pairingPort)
            await { PhoneActivation.status.step == PhoneActivation.Step.WAIT_CODE }
            // The user types the code into the notification's reply field.
            val reply = PhoneActivationService.intent(app, PhoneActivationService.ACTION_CODE)
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder("pairing_code").build()), reply,
                Bundle().apply { putCharSequence("pairing_code", "482916") },
            )
            service.withIntent(reply).startCommand(0, 2)
            announce(AdbService.CONNECT, adbd.connectPort)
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
        main.idle()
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
