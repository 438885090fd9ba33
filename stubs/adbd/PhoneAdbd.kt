// Stand-in for the phone's own adbd with Wireless debugging on (a device, not rebuilt): on loopback it
// takes a pairing (a plain code and key exchange in place of SPAKE2), authorizes paired keys by
// adb's AUTH token signature, serves shell (v2 and raw) and tcpip: streams, and answers shell
// commands as the phone's shell would, from a small model of the phone (installed packages and
// their APK paths, the toolbox, files under /data/local/tmp). `am instrument` hands the instrumentation it names to
// Android's part ([Instrumentations], which the host supplies) and prints its status as `-r` does. An app_process
// of the activation launchers does the launcher's work on the phone with the app's own classes where they run off
// a phone (its options, its launch command through this shell, its reading of the instrumentation's status): the
// launcher's own entry needs the phone's toolbox, /data/local/tmp and /proc.
package adbd

import com.flyfishxu.kadb.Kadb
import com.torravel.headswap.dex.ManualAccessPolicy
import com.torravel.headswap.dex.PhoneActivationPolicy
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher

class PhoneAdbd(
    private val pairingCode: String,
    /** Installed packages: name to APK path, as `pm path` lists them. */
    private val packages: Map<String, String>,
    /** Android's start of an instrumentation; without one, none is installed. */
    private val instrumentations: Instrumentations = Instrumentations { _, _, _ -> false },
) : Closeable {
    /**
     * Android's part of `am instrument`: starts the instrumentation `component` names in its app's process with the
     * `-e` arguments; the watcher gets each status bundle, then the result (finished). False if there is none such.
     */
    fun interface Instrumentations {
        fun start(component: String, arguments: Map<String, String>, watcher: (Map<String, String>, Int, Boolean) -> Unit): Boolean
    }

    private val loopback = InetAddress.getByName("127.0.0.1")
    private val pairServer = ServerSocket(0, 50, loopback)
    private val connectServer = ServerSocket(0, 50, loopback)
    private val authorized = CopyOnWriteArrayList<PublicKey>()
    private val files = ConcurrentHashMap<String, String>()
    private val pids = AtomicInteger(4000)
    val pairingPort: Int = pairServer.localPort
    val connectPort: Int = connectServer.localPort

    init {
        serve(pairServer, ::pairing)
        serve(connectServer, ::session)
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = Thread {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            Thread { socket.use { runCatching { handle(it) } } }.apply { isDaemon = true }.start()
        }
    }.apply { isDaemon = true }.start()

    private fun pairing(socket: Socket) {
        val lines = socket.getInputStream().bufferedReader()
        val code = lines.readLine()
        val key = lines.readLine()
        val ok = code == pairingCode && key != null && runCatching { authorized += decodeKey(key) }.isSuccess
        socket.getOutputStream().write((if (ok) "OK\n" else "FAIL\n").toByteArray())
    }

    private fun session(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = socket.getOutputStream()
        val hello = Kadb.readMessage(input)
        if (hello.command != CNXN) return
        var token = ByteArray(20).also(SecureRandom()::nextBytes)
        send(out, AUTH, 1, 0, token)
        var connected = false
        var nextId = 1
        val pending = HashMap<Int, Pair<Int, ArrayDeque<ByteArray>>>()
        fun next(id: Int) {
            val (hostId, chunks) = pending[id] ?: return
            val chunk = chunks.removeFirstOrNull()
            if (chunk == null) {
                pending.remove(id)
                send(out, CLSE, id, hostId)
            } else {
                send(out, WRTE, id, hostId, chunk)
            }
        }
        while (true) {
            val m = Kadb.readMessage(input)
            when {
                m.command == AUTH && m.arg0 == 2 && !connected -> {
                    if (authorized.any { signedBy(it, token, m.data) }) {
                        connected = true
                        send(out, CNXN, 0x01000001, MAX_DATA, "device::ro.product.name=phone;features=shell_v2\u0000".toByteArray())
                    } else {
                        token = ByteArray(20).also(SecureRandom()::nextBytes)
                        send(out, AUTH, 1, 0, token)
                    }
                }
                // A new key offered over Wi-Fi is not prompted for: only paired keys connect.
                m.command == AUTH -> return
                m.command == OPEN && connected -> {
                    val reply = service(String(m.data).trimEnd('\u0000'))
                    if (reply == null) {
                        send(out, CLSE, 0, m.arg0)
                    } else {
                        val id = nextId++
                        val chunks = ArrayDeque((0 until reply.size step MAX_DATA).map {
                            reply.copyOfRange(it, minOf(reply.size, it + MAX_DATA))
                        })
                        pending[id] = m.arg0 to chunks
                        send(out, OKAY, id, m.arg0)
                        next(id)
                    }
                }
                m.command == OKAY -> next(m.arg1)
                m.command == CLSE -> pending.remove(m.arg1)
                else -> return
            }
        }
    }

    private fun service(destination: String): ByteArray? = when {
        destination.startsWith("shell,v2") -> {
            val (output, status) = shell(destination.substringAfter(':'))
            val body = output.toByteArray()
            ByteBuffer.allocate(body.size + 11).order(ByteOrder.LITTLE_ENDIAN)
                .put(1).putInt(body.size).put(body).put(3).putInt(1).put(status.toByte()).array()
        }
        destination.startsWith("shell:") -> shell(destination.substringAfter(':')).first.toByteArray()
        destination.startsWith("tcpip:") -> "restarting in TCP mode port: ${destination.substringAfter(':')}\n".toByteArray()
        else -> null
    }

    /** Runs a script: lines and `;` in sequence, `&&` chains, a trailing `&` runs in the background. */
    fun shell(script: String, out: Appendable = StringBuilder()): Pair<String, Int> {
        val pid = pids.incrementAndGet()
        var status = 0
        for (raw in script.split('\n', ';')) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val background = line.endsWith("&") && !line.endsWith("&&")
            val chain = {
                var last = 0
                for (part in line.removeSuffix("&").split("&&")) {
                    last = command(part.trim(), pid, if (background) StringBuilder() else out)
                    if (last != 0) break
                }
                last
            }
            status = if (background) 0.also { Thread { chain() }.apply { isDaemon = true }.start() } else chain()
        }
        return out.toString() to status
    }

    private fun command(text: String, pid: Int, out: Appendable): Int {
        val env = HashMap<String, String>()
        var redirect: String? = null
        val argv = ArrayList<String>()
        for (word in Regex("(?:[^\\s']+|'[^']*')+").findAll(text).map { it.value.replace("'", "").replace("$$", "$pid") }) {
            when {
                argv.isEmpty() && Regex("[A-Z_]+=.*").matches(word) -> env[word.substringBefore('=')] = word.substringAfter('=')
                word.startsWith(">") -> redirect = word.removePrefix(">")
                word.startsWith("<") || word.startsWith("2>") -> Unit
                else -> argv += word
            }
        }
        while (argv.firstOrNull()?.removePrefix("/system/bin/") in setOf("setsid", "nohup", "exec")) argv.removeAt(0)
        val result = if (redirect == null) out else StringBuilder()
        val name = argv.firstOrNull()?.removePrefix("/system/bin/") ?: return 0
        val args = argv.drop(1)
        val status = when (name) {
            "id" -> 0.also { result.append(if (args == listOf("-u")) "2000\n" else "uid=2000(shell) gid=2000(shell)\n") }
            "echo" -> 0.also { result.append(args.joinToString(" ")).append('\n') }
            "test" -> if (args.size == 2 && args[0] == "-x" && args[1] in TOOLBOX) 0 else 1
            "pm" -> packages[args.getOrNull(1)]?.takeIf { args[0] == "path" }
                ?.let { result.append("package:$it\n"); 0 } ?: 1
            "rm" -> 0.also {
                args.filter { it != "-f" }.forEach { glob ->
                    val pattern = Regex(glob.split('*').joinToString(".*") { Regex.escape(it) })
                    files.keys.removeIf(pattern::matches)
                }
            }
            "tail" -> files[args.last()]?.let { result.append(it.takeLast(args[1].toInt())); 0 } ?: 1
            "app_process" -> appProcess(env["CLASSPATH"], args.drop(1), result)
            "am" -> if (args.firstOrNull() == "instrument") instrument(args, result) else 1
            else -> 127
        }
        if (redirect != null) files[redirect!!] = result.toString()
        return status
    }

    /** `am instrument [-w] -r [-e key value]... component`: each bundle as raw lines; -w waits for the end or a kill. */
    private fun instrument(args: List<String>, out: Appendable): Int {
        val arguments = HashMap<String, String>()
        args.indices.filter { args[it] == "-e" && it + 2 < args.size }.forEach { arguments[args[it + 1]] = args[it + 2] }
        val component = args.last()
        val end = CountDownLatch(1)
        val started = instrumentations.start(component, arguments) { results, code, finished ->
            synchronized(out) {
                val kind = if (finished) "RESULT" else "STATUS"
                results.forEach { (key, value) -> out.append("INSTRUMENTATION_$kind: $key=$value\n") }
                out.append(if (finished) "INSTRUMENTATION_CODE: $code\n" else "INSTRUMENTATION_STATUS_CODE: $code\n")
            }
            if (finished) end.countDown()
        }
        if (!started) return 1.also { out.append("INSTRUMENTATION_FAILED: $component\n") }
        return runCatching { if ("-w" in args) end.await(); 0 }.getOrDefault(137)
    }

    /** An app process from an installed APK: the activation launchers start the app's instrumentation. */
    private fun appProcess(classPath: String?, args: List<String>, out: Appendable): Int {
        if (classPath == null || classPath !in packages.values) return 1.also { out.append("Error: could not find class\n") }
        val entry = args.firstOrNull() ?: return 1
        if (entry != PhoneActivationPolicy.ENTRY && entry != ManualAccessPolicy.ENTRY) return 0
        return try {
            launcher(ManualAccessPolicy.Options.parse(args.drop(1).toTypedArray()))
            out.append("HEADSWAP_READY\n")
            0
        } catch (failure: Exception) {
            out.append("${PhoneActivationPolicy.FAILURE_PREFIX} ${failure.message}\n")
            1
        }
    }

    /** Runs the launch command in a shell of its own until the app's instrumentation reports ready, then kills it. */
    private fun launcher(options: ManualAccessPolicy.Options) {
        check(options.packageName in packages) { "package ${options.packageName} not installed" }
        val lines = Lines()
        val am = Thread {
            shell(ManualAccessPolicy.launchCommand(options), lines)
            lines.queue.put(END)
        }.apply { isDaemon = true; start() }
        try {
            val ready = ManualAccessPolicy.ReadyOutput()
            val deadline = System.currentTimeMillis() + 30_000
            while (!ready.ready) {
                val line = lines.queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                check(line != null && line != END) { "no READY from the app" }
                ready.feed(line)
                check(ready.failure == null) { ready.failure }
            }
        } finally {
            am.interrupt()
        }
    }

    /** A process's output as the lines that a reader of its pipe gets. */
    private class Lines : Appendable {
        val queue = LinkedBlockingQueue<String>()
        private val line = StringBuilder()

        @Synchronized override fun append(c: Char): Appendable = apply {
            if (c == '\n') queue.put(line.toString()).also { line.setLength(0) } else line.append(c)
        }
        @Synchronized override fun append(text: CharSequence?): Appendable = apply { text?.forEach { append(it) } }
        override fun append(text: CharSequence?, start: Int, end: Int): Appendable = append(text?.subSequence(start, end))
    }

    private fun send(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
            .putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        out.write(header.array() + data)
        out.flush()
    }

    private fun signedBy(key: PublicKey, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        cipher.doFinal(signature).contentEquals(SHA1_INFO + token)
    }.getOrDefault(false)

    /** adb's public key form: base64 of (words, n0inv, n, R^2 mod n, e), little-endian, then a name. */
    private fun decodeKey(line: String): PublicKey {
        val buf = ByteBuffer.wrap(Base64.getDecoder().decode(line.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
        val size = buf.int * 4
        buf.int
        val n = ByteArray(size).also { buf.get(it) }.reversedArray()
        buf.position(buf.position() + size)
        val e = buf.int.toLong()
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(e)))
    }

    override fun close() {
        pairServer.close()
        connectServer.close()
    }

    private companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val MAX_DATA = 256 * 1024
        const val END = "\u0000"
        val TOOLBOX = setOf("/system/bin/sh", "/system/bin/setsid", "/system/bin/nohup", "/system/bin/app_process")
        val SHA1_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
    }
}

/** Starts the stand-in: `PhoneAdbdKt <pairing code> <package>=<apk path>...`; prints both ports. */
fun main(args: Array<String>) {
    val adbd = PhoneAdbd(args[0], args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
    println("pairing port ${adbd.pairingPort}, connect port ${adbd.connectPort}")
    Thread.currentThread().join()
}
