package com.torravel.headswap.link.wifi

import android.net.Network
import android.os.SystemClock
import com.torravel.headswap.link.diag.WLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Раздача факта «телефон в сети» по UDP, двумя независимыми потоками со своими сокетами:
 * · {@code sendLoop()} — каждые {@code intervalMs} бикон на broadcast каждого LAN-iface в
 *   {@code beaconPort}; без {@code bindNetwork} раз в {@code sweepMs} ещё и по всем хостам
 *   подходящих iface.
 * · {@code probeLoop()} — слушает {@code probePort} и отвечает {@code READY} на пробы,
 *   распознанные {@code BeaconCodec}.
 */
class HotspotBeacon(
    private val ifaces: () -> List<LanIface> = { LanIface.scan() },
    private val intervalMs: Long = 2_000,
    private val sweepMs: Long = 12_000,
    private val beaconPort: Int = BeaconCodec.BEACON_PORT,
    private val probePort: Int   = BeaconCodec.PROBE_PORT,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val onIfaces: (List<LanIface>) -> Unit = {},
    private val bindNetwork: Network? = null,
) {
    @Volatile var sent: Long = 0;      private set
    @Volatile var failed: Long = 0;    private set
    /** Число UDP-пакетов, принятых на порту проб. */
    @Volatile var probes: Long = 0;    private set
    /** Фактически слушаемый порт проб; -1, пока сокета нет. */
    val probePortBound: Int get() = probeSocket?.localPort ?: -1

    @Volatile private var known: Set<String>? = null
    /** Закрывается в [stop], чтобы прервать блокирующий receive() в probeLoop(). */
    @Volatile private var probeSocket: DatagramSocket? = null
    private var responder: Thread? = null

    private val running = AtomicBoolean(false)
    private var sender: Thread? = null

    /** Список LAN-iface из последнего refresh() (пусто = LAN нет). */
    @Volatile var current: List<LanIface> = emptyList(); private set

    fun start() {
        // A repeated start() while running starts no extra threads.
        if (!running.compareAndSet(false, true)) return
        sender = Thread({ sendLoop() }, "wl-beacon").apply {
            isDaemon = true
            start()
        }
        responder = Thread({ probeLoop() }, "wl-probe-8999").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * @param why причина для WLog; попадает в строку {@code udp beacon-stop}.
     */
    fun stop(why: String) {
        if (!running.compareAndSet(true, false)) return
        // Закрытие сокета проб прерывает receive(), прерывание потока — sleep() в sendLoop().
        probeSocket?.close()
        // The probe thread is not interrupted. It ends via the socket close above.
        sender?.interrupt()
        WLog.ev("udp", "beacon-stop", "why" to why, "sent" to sent, "failed" to failed,
            "probes" to probes)
    }

    private fun refresh(): List<LanIface> {
        // If the scan throws, the previous list is reused and beaconing continues on it.
        val list = try { ifaces() } catch (e: Exception) {
            WLog.ev("net", "iface-fail", "err" to e.javaClass.simpleName); current
        }
        val now = list.map { it.toString() }.toSet()
        if (now != known) {
            // known is null until the first refresh, so every iface is logged as up then, and an
            // empty first list still logs no-lan.
            val was = known ?: emptySet()
            for (added in (now - was)) WLog.ev("net", "iface-up",   "iface" to added)
            for (gone in (was - now)) WLog.ev("net", "iface-down", "iface" to gone)
            if (now.isEmpty()) WLog.ev("net", "no-lan", "hint" to "хотспот выключен или нет подходящего интерфейса")
            known = now
            // Only called when the set changes. A throwing callback must not end the sender
            // thread.
            try { onIfaces(list) } catch (_: Exception) {}
        }
        current = list
        return list
    }

    private fun sendLoop() {
        // Первый успешный пакет и первая ошибка логируются один раз на iface.
        val sentOnce    = HashSet<String>()
        val failOnce    = HashSet<String>()
        // Свип по хостам логируется один раз на iface.
        val sweeped     = HashSet<String>()
        var lastSummary = clock()
        try {
            openSender().use { sock ->
                sock.broadcast = true

                // Время последнего свипа; начальное значение гарантирует свип на первом проходе.
                var lastSweep = Long.MIN_VALUE / 2
                while (running.get()) {
                    val t = clock()
                    val list = refresh()
                    // Свип по всем хостам только без привязки к сети и не чаще раза в sweepMs.
                    val doSweep = bindNetwork == null && (t - lastSweep) >= sweepMs
                    // lastSweep starts at Long.MIN_VALUE / 2, so the first pass always sweeps and
                    // t - lastSweep cannot overflow for a non-negative clock. With sweepMs 12000
                    // and intervalMs 2000, roughly every sixth pass sweeps.
                    if (doSweep) lastSweep = t
                    for (i in list) {
                        // broadcast каждым проходом, плюс хосты подсети при свипе.
                        val targets = mutableListOf(i.broadcast)
                        if (doSweep && LanIface.sweepName(i.name)) targets.addAll(i.hosts())
                        for (tgt in targets) {
                            // Checked per target so stop() does not wait for a full host sweep.
                            if (!running.get()) return
                            try {
                                sock.send(DatagramPacket(BeaconCodec.BEACON, BeaconCodec.BEACON.size, tgt, beaconPort))
                                // Only the sender thread writes sent and failed, so the increments
                                // are not lost.
                                sent++
                                if (sentOnce.add(i.name))
                                    WLog.ev("udp", "beacon-first", "iface" to i.toString(), "to" to tgt.hostAddress)
                            } catch (e: Exception) {
                                // Ошибка по одной цели не прерывает рассылку остальным.
                                failed++
                                if (failOnce.add(i.name))
                                    WLog.ev("udp", "beacon-fail", "iface" to i.toString(),
                                        "err" to "${e.javaClass.simpleName}: ${e.message}")
                            }
                        }
                        if (doSweep && LanIface.sweepName(i.name) && i.hosts().isNotEmpty()
                            && sweeped.add(i.name))
                            WLog.ev("udp", "sweep", "iface" to i.name, "hosts" to i.hosts().size)
                    }
                    // lastSummary starts at loop entry, so the first summary comes about 30 s later.
                    if (t - lastSummary >= SUMMARY_MS) {
                        WLog.ev("udp", "beacon", "sent" to sent, "failed" to failed,
                            "probes" to probes, "ifaces" to list.joinToString(",") { it.name })
                        lastSummary = t
                    }
                    // The period is intervalMs plus the time spent sending.
                    Thread.sleep(intervalMs)
                }
            }
        } catch (_: InterruptedException) {
            // Прерван из stop().
        } catch (e: Exception) {
            // The sender ends for good here while running stays true, so start() does nothing
            // until stop().
            WLog.ev("udp", "beacon-dead", "err" to "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Слушает [probePort] и отвечает [BeaconCodec.READY] на распознанные пробы;
     * первые пять пакетов и далее каждый 50-й пишутся в WLog.
     */
    private fun probeLoop() {
        try {
            // Published before binding so stop() can close the socket at any point after this.
            val socket = DatagramSocket(null).also { probeSocket = it }.apply {
                bindNetwork?.let { bindToNetwork(this, it, "probe") }
                // SO_REUSEADDR has to be set before bind() to take effect.
                reuseAddress = true
                bind(InetSocketAddress(probePort))
                WLog.ev("udp", "probe-listen", "port" to localPort)
            }
            // Longer datagrams are truncated to 1500 bytes, so isProbe only sees the first 1500.
            val buf = ByteArray(1500)
            socket.use { sock ->
                while (running.get()) {
                    // A fresh packet each pass, because receive() shrinks the packet length to the
                    // last datagram's size.
                    val pkt = DatagramPacket(buf, buf.size)
                    try { sock.receive(pkt) }                 // stop() прерывает через close()
                    catch (_: SocketTimeoutException) { continue }
                    // ISO_8859_1 maps every byte to one char, so any payload decodes. The
                    // "carlifehost" match is case-sensitive.
                    val isProbe = BeaconCodec.isProbe(pkt.data, pkt.length)
                    probes++
                    var res = "skip"
                    if (isProbe) {
                        res = try {
                            // The reply goes from the probe port to the sender's address and port.
                            sock.send(DatagramPacket(BeaconCodec.READY, BeaconCodec.READY.size, pkt.socketAddress))
                            "replied"
                        } catch (e: Exception) { e.javaClass.simpleName }
                    }
                    // Counts every datagram, probe or not: packets 1–5, then 50, 100, and so on.
                    if (probes <= 5 || probes % 50 == 0L)
                        WLog.ev("udp", "probe",
                            "from" to pkt.address.hostAddress, "len" to pkt.length,
                            "carlifehost" to isProbe, "res" to res, "n" to probes)
                }
            }
        } catch (e: Exception) {
            // Closing the socket in stop() makes receive() throw, so nothing is logged once
            // running is false.
            if (running.get()) WLog.ev("udp", "probe-fail", "port" to probePort,
                "err" to "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Исходящий сокет бикона: без [bindNetwork] — обычный, иначе привязанный к этой сети
     * и на эфемерном порту.
     */
    private fun openSender(): DatagramSocket {
        val net = bindNetwork ?: return DatagramSocket()
        val sock = DatagramSocket(null)
        bindToNetwork(sock, net, "beacon")
        sock.bind(InetSocketAddress(0))
        return sock
    }

    /** Привязка сокета к сети; ошибка только логируется. */
    private fun bindToNetwork(s: DatagramSocket, net: Network, what: String) {
        try { net.bindSocket(s) }
        catch (e: Exception) { WLog.ev("udp", "bind-net-fail", "sock" to what, "err" to e.javaClass.simpleName) }
    }

    companion object {
        /** Период сводки в WLog. */
        private const val SUMMARY_MS = 30_000L
    }
}
