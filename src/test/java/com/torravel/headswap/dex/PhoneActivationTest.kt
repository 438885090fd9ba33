/*
 * Runs phone activation end to end inside Robolectric. PhoneAdbd serves pairing and connect ports
 * on loopback, and the test announces each port through the shadow NsdManager. It sends the
 * pairing code through the service's reply intent and polls PhoneActivation.status until the step
 * returns to IDLE. It then checks the delegated access and the saved PhoneActivationState, and
 * reads the launcher's log through the adbd shell. The order matters: the service must run before
 * the pairing announcement, and the code is sent only after the step reaches WAIT_CODE.
 */
package com.torravel.headswap.dex

import adbd.PhoneAdbd
import com.torravel.headswap.stubs.AndroidKeyStoreStandIn
import com.torravel.headswap.stubs.AppProcessStandIn
import com.torravel.headswap.stubs.InstrumentationStandIn
import android.net.ConnectivityManager
import android.app.RemoteInput
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import java.net.InetAddress
import java.security.Security
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstrumentationStandIn.ShellPermissions::class])
class PhoneActivationTest {
    @Test
    fun activateFindsThePhonesAdbdPairsWithTheRepliedCodeAndTheLaunchersInstrumentationMakesAccessReady() {
        ShadowProcess.setPid(4321) // the app's main process
        // The provider added here is removed by the name AndroidKeyStore after the test.
        Security.addProvider(AndroidKeyStoreStandIn())
        val app = RuntimeEnvironment.getApplication()
        // The same source path is passed to PhoneAdbd as this package's APK, so the dispatched
        // command and the adbd agree on its location.
        app.applicationInfo.sourceDir = "/data/app/~~x1/${app.packageName}-1/base.apk"
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java)!!)
        val main = shadowOf(Looper.getMainLooper())
        // The code given to adbd must match the one replied below; use closes adbd when the block
        // ends, including on failure.
        PhoneAdbd("482916", mapOf(app.packageName to app.applicationInfo.sourceDir), InstrumentationStandIn, AppProcessStandIn).use { adbd ->
            adbd.started(android.os.Process.myPid(), app.applicationInfo.uid, app.packageName)
            // The phone announces its pairing and connect services over mDNS on its own address.
            fun announce(service: AdbService, port: Int) {
                // Discovery is registered from main-looper work, so the looper is idled until a
                // listener for this type exists; an earlier announcement would reach no one.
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
            // The service is built from the intent PhoneActivation.start sent and gets start id 1;
            // the code reply is delivered later as id 2.
            val service = Robolectric.buildService(PhoneActivationService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            announce(AdbService.PAIRING, adbd.pairingPort)
            // The code is sent only once activation is waiting for it.
            await { PhoneActivation.status.step == PhoneActivation.Step.WAIT_CODE }
            // The user types the code into the notification's reply field.
            val reply = PhoneActivationService.intent(app, PhoneActivationService.ACTION_CODE)
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder("pairing_code").build()), reply,
                Bundle().apply { putCharSequence("pairing_code", "482916") },
            )
            service.withIntent(reply).startCommand(0, 2)
            announce(AdbService.CONNECT, adbd.connectPort)
            // The dispatched launcher has Android start the app's instrumentation with the activation token; it adopts
            // the shell's permissions and takes the access lease, and the service sees access ready.
            await { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); main.idle(); PhoneActivation.status.step == PhoneActivation.Step.IDLE }
            assertTrue(DelegatedDesktopAccess.isReady(app))
            val state = PhoneActivationState(app)
            assertTrue(state.paired)
            // A successful activation clears the nonce and saves the connect port that adbd
            // announced.
            assertNull(state.nonce)
            assertEquals(adbd.connectPort, state.connectPort)
            // The app's own launcher ran in the phone's app_process: it killed its am after the guarded checks, saw the
            // app's process survive it and reported ready.
            await { "HEADSWAP_READY" in adbd.shell("cat /data/local/tmp/headswap-phone-*.log").first }
            assertTrue(adbd.shell("cat /data/local/tmp/headswap-phone-*.log").first.contains("Проверяю доступ после завершения"))
            // Access is asked to stop while adbd is still open, and the looper is idled after the
            // block so the stop work runs.
            DelegatedDesktopAccess.requestStop()
        }
        main.idle()
        Security.removeProvider("AndroidKeyStore")
    }

    /**
     * Polls every 50 ms on real time for up to 20 seconds, failing with the current step, reason
     * and detail so a stall shows where activation stopped.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "status ${PhoneActivation.status.step} ${PhoneActivation.status.reason} ${PhoneActivation.status.detail}" }
            Thread.sleep(50)
        }
    }
}
