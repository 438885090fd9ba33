/*
 * Finds ADB pairing and connect services advertised over DNS-SD that point at this device, and
 * reports the newest usable endpoint of each kind through onUpdate. start() launches one discovery
 * per AdbService entry and hands each found service to a resolver. Resolved addresses are filtered
 * to the device's own hosts by selectOwnEndpoint and stored in endpoints, and publish() then
 * reports them. On Android 14 and later, resolution uses long-lived service info callbacks;
 * earlier versions use one-shot resolves fed through AdbResolveQueue with a timeout. Platform
 * callbacks are handled on the main executor, and a generation counter bumped by close() turns
 * callbacks from an earlier session into no-ops.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.torravel.headswap.AppLog

/**
 * onUpdate gets null for a kind with no usable endpoint. start() can be called again to restart
 * from an empty state, and close() stops everything without a final update.
 */
internal class AdbDiscovery(
    context: Context,
    private val onUpdate: (pairing: AdbEndpoint?, connect: AdbEndpoint?) -> Unit,
) : AutoCloseable {
    private val manager = context.getSystemService(NsdManager::class.java)!!
    /**
     * Discovery callbacks hop onto this executor, so discoveries, endpoints and the resolvers'
     * state are only changed on the main thread.
     */
    private val executor = context.mainExecutor
    private val timer = Handler(Looper.getMainLooper())
    private val discoveries = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * Insertion order matters: publish() picks the last entry of each kind, so re-inserting a key
     * makes it the newest.
     */
    private val endpoints = linkedMapOf<String, Pair<AdbService, AdbEndpoint>>()
    /**
     * Created on first access, which can be the close() at the start of start().
     */
    private val resolver by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ModernResolver()
        } else {
            LegacyResolver()
        }
    }
    private var active = false
    /**
     * Each listener captures the generation current at start(); close() increments it, so late
     * callbacks from an older session fail current().
     */
    private var generation = 0

    fun start() {
        // Stops any earlier session and clears its endpoints before new listeners are registered.
        close()
        active = true
        val session = generation
        AdbService.entries.forEach { service ->
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) = Unit

                override fun onServiceFound(info: NsdServiceInfo) = executor.execute {
                    if (!current(session)) return@execute
                    AppLog.i("PHONE discovery found ${service.name.lowercase()} ${info.serviceName}")
                    resolver.track(service, info, session)
                }

                // Drops any pending or live resolution for the key, and publishes only if an
                // endpoint was actually removed.
                override fun onServiceLost(info: NsdServiceInfo) = executor.execute {
                    if (!current(session)) return@execute
                    val key = key(service, info)
                    resolver.remove(key)
                    if (endpoints.remove(key) != null) publish()
                }

                override fun onDiscoveryStopped(serviceType: String) = Unit

                // Removing the listener keeps close() from trying to stop a discovery that never
                // started.
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = executor.execute {
                    if (!current(session)) return@execute
                    discoveries.remove(this)
                    failed("start", errorCode)
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = executor.execute {
                    // Logged without a session check, since stop failures arise while closing,
                    // after the generation has already moved on.
                    AppLog.i("PHONE discovery stop failed code=$errorCode")
                }
            }
            discoveries += listener
            try {
                manager.discoverServices(service.type, NsdManager.PROTOCOL_DNS_SD, listener)
            } catch (e: RuntimeException) {
                discoveries -= listener
                AppLog.i("PHONE discovery start failed ${e.javaClass.simpleName}")
            }
        }
        // Right after close() the map is empty, so this reports (null, null) for the new session.
        publish()
    }

    private fun resolved(kind: AdbService, key: String, addresses: List<String>, port: Int) {
        // The device's own addresses are read again on every resolve, so address changes between
        // resolves are picked up.
        val endpoint = selectOwnEndpoint(addresses, port) {
            LocalAddressPolicy.accepts(it, LocalAddressPolicy.ownAddresses())
        }
        if (endpoint == null) {
            // A service that no longer resolves to one of our hosts withdraws any endpoint it had
            // published earlier.
            if (endpoints.remove(key) != null) publish()
            return
        }
        // An identical kind and endpoint pair means nothing changed, so no duplicate update is
        // sent.
        if (endpoints[key] == kind to endpoint) return
        // Removing before putting moves the key to the end of the linked map. For example, with
        // PAIRING:default:a then PAIRING:default:b stored, a re-resolve of a with a new port makes
        // a the one publish() reports.
        endpoints.remove(key)
        endpoints[key] = kind to endpoint
        AppLog.i("PHONE discovery local ${kind.name.lowercase()} port=${endpoint.port}")
        publish()
    }

    private fun resolveException(error: RuntimeException) {
        AppLog.i("PHONE discovery resolve failed ${error.javaClass.simpleName}")
    }

    private fun key(kind: AdbService, info: NsdServiceInfo): String {
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info.network?.networkHandle?.toString() ?: "default"
        } else {
            "legacy"
        }
        // For example, CONNECT with network handle 123 and service name x gives "CONNECT:123:x";
        // before Android 13 the middle part is always "legacy".
        return listOf(kind.name, network, info.serviceName).joinToString(":")
    }

    private fun current(session: Int): Boolean = active && generation == session

    private fun failed(stage: String, code: Int) {
        AppLog.i("PHONE discovery $stage failed code=$code")
    }

    private fun publish() {
        // After close() this is a no-op, so callbacks already posted to the executor cannot report
        // stale endpoints.
        if (!active) return
        onUpdate(
            endpoints.values.lastOrNull { it.first == AdbService.PAIRING }?.second,
            endpoints.values.lastOrNull { it.first == AdbService.CONNECT }?.second,
        )
    }

    override fun close() {
        active = false
        generation += 1
        // Iterates over a copy and swallows each failure, so one listener that fails to stop does
        // not prevent the rest from being stopped.
        discoveries.toList().forEach { listener -> runCatching { manager.stopServiceDiscovery(listener) } }
        discoveries.clear()
        resolver.close()
        endpoints.clear()
    }

    private interface Resolver {
        fun track(kind: AdbService, info: NsdServiceInfo, session: Int)
        fun remove(key: String)
        fun close()
    }

    private data class ResolveRequest(
        val kind: AdbService,
        val info: NsdServiceInfo,
        val session: Int,
    )

    private inner class LegacyResolver : Resolver {
        /**
         * Requests are keyed like endpoints, so a later offer and a remove for the same service
         * refer to the same pending entry.
         */
        private val queue = AdbResolveQueue<ResolveRequest>(16)

        override fun track(kind: AdbService, info: NsdServiceInfo, session: Int) {
            queue.offer(key(kind, info), ResolveRequest(kind, info, session))
            pump()
        }

        override fun remove(key: String) = queue.remove(key)

        override fun close() = queue.clear()

        private fun pump() {
            // A null ticket from the queue ends this chain; every completion path calls pump()
            // again to take the next request.
            val ticket = queue.take() ?: return
            val request = ticket.value
            // If neither callback arrives within RESOLVE_TIMEOUT_MS, the ticket is expired in the
            // queue.
            val timeout = Runnable { queue.expire(ticket) }
            timer.postDelayed(timeout, RESOLVE_TIMEOUT_MS)
            try {
                @Suppress("DEPRECATION")
                manager.resolveService(request.info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = executor.execute {
                        timer.removeCallbacks(timeout)
                        // Only a non-null result from complete() counts; an expired or removed
                        // ticket is ignored here but still advances the queue.
                        if (queue.complete(ticket) != null && current(request.session)) failed("resolve", errorCode)
                        pump()
                    }

                    override fun onServiceResolved(info: NsdServiceInfo) = executor.execute {
                        timer.removeCallbacks(timeout)
                        if (queue.complete(ticket) != null && current(request.session)) {
                            resolved(
                                request.kind,
                                ticket.key,
                                listOfNotNull(info.host?.hostAddress),
                                info.port,
                            )
                        }
                        pump()
                    }
                })
            } catch (e: RuntimeException) {
                timer.removeCallbacks(timeout)
                if (queue.complete(ticket) != null && current(request.session)) resolveException(e)
                // Posted rather than called directly, so a resolve that throws synchronously does
                // not recurse straight back into pump().
                executor.execute(::pump)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private inner class ModernResolver : Resolver {
        private val resolutions = mutableMapOf<String, NsdManager.ServiceInfoCallback>()

        override fun track(kind: AdbService, info: NsdServiceInfo, session: Int) {
            val key = key(kind, info)
            // A service already being watched is not registered twice, and at most MAX_RESOLUTIONS
            // callbacks are live at once; extra services are skipped.
            if (key in resolutions || resolutions.size >= MAX_RESOLUTIONS) return
            lateinit var callback: NsdManager.ServiceInfoCallback
            callback = object : NsdManager.ServiceInfoCallback {
                override fun onServiceUpdated(updated: NsdServiceInfo) {
                    // The identity check ignores a callback that was removed or replaced under the
                    // same key.
                    if (!current(session) || resolutions[key] !== callback) return
                    resolved(kind, key, updated.hostAddresses.mapNotNull { it.hostAddress }, updated.port)
                }

                override fun onServiceLost() {
                    if (current(session) && resolutions[key] === callback && endpoints.remove(key) != null) publish()
                }

                override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                    if (current(session) && resolutions[key] === callback) {
                        resolutions.remove(key)
                        failed("resolve", errorCode)
                    }
                }

                override fun onServiceInfoCallbackUnregistered() = Unit
            }
            // Stored before registering, because the callback's checks compare against
            // resolutions[key].
            resolutions[key] = callback
            try {
                manager.registerServiceInfoCallback(info, executor, callback)
            } catch (e: RuntimeException) {
                resolutions.remove(key)
                resolveException(e)
            }
        }

        override fun remove(key: String) {
            resolutions.remove(key)?.let { callback ->
                runCatching { manager.unregisterServiceInfoCallback(callback) }
            }
        }

        override fun close() {
            // The map is cleared first, so any callback still firing fails its identity check.
            val callbacks = resolutions.values.toList()
            resolutions.clear()
            callbacks.forEach { callback -> runCatching { manager.unregisterServiceInfoCallback(callback) } }
        }
    }

    private companion object {
        const val RESOLVE_TIMEOUT_MS = 10_000L
        const val MAX_RESOLUTIONS = 16
    }
}

internal fun selectOwnEndpoint(
    addresses: List<String>,
    port: Int,
    isOwnHost: (String) -> Boolean,
): AdbEndpoint? {
    // A port outside 1..65535 never yields an endpoint, whatever the addresses are.
    if (port !in 1..65535) return null
    // IPv4 addresses (no ':') are preferred over IPv6 ones
    val host = addresses.asSequence()
        .filter(isOwnHost)
        .sortedBy { if (':' in it) 1 else 0 }
        .firstOrNull()
        ?: return null
    return AdbEndpoint(host, port)
}
