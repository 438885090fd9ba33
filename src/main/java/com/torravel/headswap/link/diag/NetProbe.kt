/*
 * Runs a timed UDP discovery check on a background thread and logs each step through WLog. probe
 * collects the directed broadcast address of every up, non-loopback IPv4 interface plus an
 * optional unicast host. It then starts a listener thread on REPLY_PORT and sends the beacon to
 * every target on BEACON_PORT in rounds two seconds apart. The listener answers any datagram whose
 * text holds the lowercase marker with the READY JSON until the same deadline, and probe joins it
 * before finishing.
 */
package com.torravel.headswap.link.diag

import android.content.Context
import android.os.Build
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlin.math.max

/** Discovery diagnostic: beacon the host + answer its UDP "carlifehost" with "ready". */
object NetProbe {

    const val BEACON_PORT = 7999
    const val REPLY_PORT = 8999

    private val BEACON = "CarlifeHost".toByteArray(Charsets.UTF_8)
    private val READY = """{"carlifehost":"carlife","status":"ready"}""".toByteArray(Charsets.UTF_8)

    fun localNetworkGranted(ctx: Context): String {
        // Below SDK 37 the permission is not checked, and the result reports the API level instead
        // of granted or denied.
        if (Build.VERSION.SDK_INT < 37) return "n/a(api ${Build.VERSION.SDK_INT})"
        val granted = ctx.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        return if (granted) "granted" else "denied"
    }

    fun run(ctx: Context, seconds: Int, unicast: String?) {
        // Returns at once, because probe sleeps between rounds and joins the listener, which would
        // otherwise block the caller.
        Thread({ probe(ctx, seconds, unicast) }, "net-probe").start()
    }

    private fun probe(ctx: Context, seconds: Int, unicast: String?) {
        WLog.begin(
            "net-probe",
            "api" to Build.VERSION.SDK_INT,
            "targetSdk" to ctx.applicationInfo.targetSdkVersion,
            "ACCESS_LOCAL_NETWORK" to localNetworkGranted(ctx)
        )

        // Every IPv4 iface's directed broadcast + (optionally) the head unit's unicast.
        val targets = mutableListOf<Pair<String, InetAddress>>()
        try {
            // If enumeration throws, targets found so far are kept and beaconing still goes ahead.
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.interfaceAddresses) {
                    val addr = ia.address
                    if (addr is Inet4Address) {
                        val bcast = ia.broadcast
                        WLog.ev("net", "iface", "name" to ni.name, "ip" to addr.hostAddress,
                            "bcast" to bcast?.hostAddress)
                        // Interfaces without a broadcast address are logged but never become
                        // targets.
                        if (bcast != null) targets += "bcast:${ni.name}" to bcast
                    }
                }
            }
        } catch (e: Exception) { WLog.ev("net", "iface-fail", "err" to e.javaClass.simpleName, "msg" to e.message) }
        // A host that fails to resolve is only logged, and the broadcast targets still get
        // beacons.
        if (unicast != null) try {
            targets += "unicast" to InetAddress.getByName(unicast)
        } catch (e: Exception) { WLog.ev("net", "unicast-fail", "err" to e.javaClass.simpleName, "msg" to e.message) }

        // Listener on :8999, running for the probe's duration.
        val listener = Thread({ listen(seconds) }, "net-probe-8999").also { it.start() }

        // Beacon loop.
        try {
            DatagramSocket().use { s ->
                s.broadcast = true
                // For example, seconds=10 gives 5 rounds of about 2 s each, and seconds of 0 or 1
                // still gives one round.
                val rounds = max(1, seconds / 2)
                repeat(rounds) { round ->
                    for ((label, addr) in targets) {
                        // Each send is caught on its own, so one failing target does not stop the
                        // rest of the round.
                        val res = try {
                            s.send(DatagramPacket(BEACON, BEACON.size, addr, BEACON_PORT))
                            "ok"
                        } catch (e: Exception) { "${e.javaClass.simpleName}: ${e.message}" }
                        // Every target is logged on the first round; later rounds only log failures.
                        if (round == 0 || res != "ok")
                            WLog.ev("udp", "beacon", "to" to label, "addr" to addr.hostAddress,
                                "round" to round + 1, "res" to res)
                    }
                    // The sleep follows every round, including the last, so the loop lasts about
                    // rounds × 2 s, close to the listener's deadline.
                    Thread.sleep(2000)
                }
                WLog.ev("udp", "beacon-done", "rounds" to rounds, "targets" to targets.size)
            }
        } catch (e: Exception) { WLog.ev("udp", "beacon-fail", "err" to e.javaClass.simpleName, "msg" to e.message) }

        // If the listener failed to bind, it has already finished and this returns immediately.
        listener.join()
    }

    private fun listen(seconds: Int) {
        // The multiplication uses a Long so that large second counts do not overflow Int.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        var rx = 0
        try {
            // The socket is created unbound so that reuseAddress can be set before bind takes
            // effect.
            DatagramSocket(null).use { s ->
                s.reuseAddress = true
                s.bind(InetSocketAddress(REPLY_PORT))
                WLog.ev("udp", "listen", "port" to REPLY_PORT)
                val buf = ByteArray(1500)
                while (System.currentTimeMillis() < deadline) {
                    // The timeout is reset to the remaining time on each pass, with a minimum of 1
                    // because a timeout of 0 would block with no limit.
                    s.soTimeout = max(1, (deadline - System.currentTimeMillis()).toInt())
                    val pkt = DatagramPacket(buf, buf.size)
                    // A timeout means the deadline has passed, so the loop ends.
                    try { s.receive(pkt) } catch (_: SocketTimeoutException) { break }
                    rx++
                    val txt = String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1)
                    // ISO_8859_1 maps every byte to one char, so decoding cannot fail. The match
                    // is case-sensitive, so the mixed-case BEACON text would not match.
                    val isHost = txt.contains("carlifehost")
                    val res = if (!isHost) "skip" else try {
                        // The reply goes from port 8999 back to the sender's own address and port.
                        s.send(DatagramPacket(READY, READY.size, pkt.socketAddress)); "replied"
                    } catch (e: Exception) { "${e.javaClass.simpleName}: ${e.message}" }
                    WLog.ev("udp", "rx", "port" to REPLY_PORT, "from" to pkt.address.hostAddress,
                        "len" to pkt.length, "carlifehost" to isHost, "res" to res)
                }
            }
        } catch (e: Exception) {
            WLog.ev("udp", "listen-fail", "port" to REPLY_PORT,
                "err" to e.javaClass.simpleName, "msg" to e.message)
        }
        // This is logged even after listen-fail, and rx counts skipped packets as well as answered
        // ones.
        WLog.ev("udp", "listen-done", "rx" to rx)
    }
}
