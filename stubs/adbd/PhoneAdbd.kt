// Stand-in for the phone's own adbd with Wireless debugging on (a device, not rebuilt): on loopback it
// takes a pairing (a plain code and key exchange in place of SPAKE2), authorizes paired keys by
// adb's AUTH token signature, serves shell (v2 and raw) and tcpip: streams, and answers shell
// commands as the phone's shell would, from a small model of the phone (installed packages, their APK paths and
// uids, the toolbox, its processes as /proc shows them, files under /data/local/tmp). `am instrument` hands the
// instrumentation it names to Android's part ([Instrumentations], which the host supplies) and prints its status as
// `-r` does; `app_process` hands the class it names to Android's app_process ([AppProcesses], from the host).
package adbd

import com.flyfishxu.kadb.Kadb
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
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
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher

class PhoneAdbd(
    private val pairingCode: String,
    /** Installed packages: name to APK path, as `pm path` lists them. */
    private val packages: Map<String, String>,
    /** Android's start of an instrumentation; without one, none is installed. */
    private val instrumentations: Instrumentations = Instrumentations { _, _, _ -> false },
    /** Android's app_process; without one, no class runs. */
    private val appProcesses: AppProcesses? = null,
) : Closeable {
    /** Android's app_process: runs [entry]'s main from the APK [classPath] in the phone's process [pid], its output to [out]. */
    fun interface AppProcesses {
        fun run(phone: PhoneAdbd, pid: Int, classPath: String, entry: String, args: List<String>, out: Appendable): Int
    }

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

    /** A process of the phone as /proc shows it (uid, argv, start time), with its thread for a kill. */
    class Proc(val uid: Int, @Volatile var argv: List<String>, val thread: Thread = Thread.currentThread()) {
        val start = ticks.incrementAndGet()
    }

    /** The phone's processes by pid; the host adds the app's own (see [started]). */
    private val procs = ConcurrentHashMap<Int, Proc>()
    private val uids = ConcurrentHashMap<String, Int>()
    /** The phone's files that programs open by path (under /data/local/tmp). */
    private val root: Path = Files.createTempDirectory("phone")

    /** Android started [packageName]'s process [pid] under its [uid]: zygote names it after the package. */
    fun started(pid: Int, uid: Int, packageName: String) {
        uids[packageName] = uid
        procs[pid] = Proc(uid, listOf(packageName))
    }

    fun uid(pid: Int): Int = procs[pid]?.uid ?: SHELL

    /** A path of the phone's file system. */
    fun path(first: String, vararg more: String): Path =
        root.resolve(Paths.get(first, *more).toString().removePrefix("/")).also { Files.createDirectories(it.parent) }

    /** A file as the phone reads it: /proc/PID/{status,cmdline,stat} of its processes, files under /data/local/tmp. */
    fun read(path: String): ByteArray? {
        val proc = Regex("/proc/(\\d+)/(status|cmdline|stat)").matchEntire(path)
            ?: return files[path]?.toByteArray() ?: path(path).takeIf { Files.isRegularFile(it) }?.let(Files::readAllBytes)
        val pid = proc.groupValues[1].toInt()
        val p = procs[pid] ?: return null
        val name = p.argv.first().substringAfterLast('/').take(15)
        return when (proc.groupValues[2]) {
            "status" -> "Name:\t$name\nState:\tS (sleeping)\nPid:\t$pid\nUid:\t${p.uid}\t${p.uid}\t${p.uid}\t${p.uid}\nGid:\t${p.uid}\t${p.uid}\t${p.uid}\t${p.uid}\n"
            "cmdline" -> p.argv.joinToString("") { "$it\u0000" }
            else -> "$pid ($name) S 1 $pid $pid 0 -1 4194560 0 0 0 0 0 0 0 0 20 0 1 0 ${p.start} 0 0\n"
        }.toByteArray()
    }

    /** A program started as a new process of the shell user (what ProcessBuilder starts on the phone). */
    fun exec(argv: List<String>, env: Map<String, String>, out: Appendable): Int {
        val pid = pids.incrementAndGet()
        procs[pid] = Proc(SHELL, argv)
        return try { Sh(pid).call(argv, env, out, null) } finally { procs.remove(pid) }
    }

    /** Runs a script as the shell does: `;`, newlines, `&&`, `||`, a trailing `&`, quotes, `$(...)`, `${...}`, `<`, `>`. */
    fun shell(script: String, out: Appendable = StringBuilder()): Pair<String, Int> {
        val pid = pids.incrementAndGet()
        procs[pid] = Proc(SHELL, listOf("sh"))
        return try { Sh(pid).run(script, out).let { out.toString() to it } } finally { procs.remove(pid) }
    }

    private class Exit(val code: Int) : RuntimeException()

    /** A file that a process writes as it goes. */
    private inner class FileOut(val path: String) : Appendable {
        init { files[path] = "" }
        override fun append(c: Char) = append(c.toString())
        override fun append(t: CharSequence?, start: Int, end: Int) = append(t?.subSequence(start, end))
        override fun append(t: CharSequence?) = apply { files.merge(path, t.toString(), String::plus) }
    }

    /** One shell process: its variables, positional parameters and last status. */
    private inner class Sh(val pid: Int, val vars: HashMap<String, String> = HashMap(), var params: List<String> = emptyList()) {
        var status = 0

        fun run(script: String, out: Appendable): Int = try {
            val tokens = lex(script)
            var i = 0
            var skip = false
            while (i < tokens.size) {
                val words = ArrayList<String>()
                val redirects = ArrayList<Pair<String, String>>()
                while (i < tokens.size && tokens[i] !in SEPARATORS) {
                    val t = tokens[i++]
                    if (t in REDIRECTS) { if (t != "2>&1") redirects += t to tokens[i++].drop(1) } else words += t.drop(1)
                }
                val op = tokens.getOrNull(i++)
                if (!skip && words.isNotEmpty()) {
                    if (op == "&") Thread { runCatching { command(words, redirects, StringBuilder()) } }.apply { isDaemon = true }.start()
                    else status = command(words, redirects, out)
                }
                skip = when (op) { "&&" -> (skip || status != 0); "||" -> (!skip && status == 0); else -> false }
            }
            status
        } catch (exit: Exit) { exit.code }

        private fun command(words: List<String>, redirects: List<Pair<String, String>>, out: Appendable): Int {
            val env = HashMap<String, String>()
            var at = 0
            while (at < words.size && Regex("[A-Za-z_][A-Za-z0-9_]*=.*", RegexOption.DOT_MATCHES_ALL).matches(words[at])) {
                val w = words[at++]
                env[w.substringBefore('=')] = expand(w.substringAfter('='), split = false).joinToString(" ")
            }
            // A word with * names the files it matches, if any.
            val argv = words.drop(at).flatMap(::expand).flatMap { w ->
                val glob = Regex(w.split('*').joinToString(".*") { Regex.escape(it) })
                files.keys.filter { '*' in w && glob.matches(it) }.sorted().ifEmpty { listOf(w) }
            }
            if (argv.isEmpty()) return status.also { vars.putAll(env) }
            fun target(kind: String) = redirects.lastOrNull { it.first == kind }?.second?.let { expand(it).joinToString(" ") }
            val into = target(">")
            val result = if (into == null) out else if (into == "/dev/null") StringBuilder() else FileOut(into)
            return call(argv, env, result, target("<")?.let { if (it == "/dev/null") "" else String(read(it) ?: return 1) })
        }

        fun call(argv: List<String>, env: Map<String, String>, out: Appendable, stdin: String?): Int {
            val args = argv.drop(1)
            return when (argv[0].removePrefix("/system/bin/")) {
                "setsid", "nohup" -> call(args, env, out, stdin)
                "exec" -> call(args, env, out, stdin).also { throw Exit(it) }
                "exit" -> throw Exit(args.firstOrNull()?.toInt() ?: status)
                "set" -> 0.also { params = args.dropWhile { it == "--" } }
                "sh" -> if (args.firstOrNull() == "-c") Sh(pid, HashMap(vars)).run(args[1], out) else 1
                "id" -> 0.also { out.append(if (args == listOf("-u")) "$SHELL\n" else "uid=$SHELL(shell) gid=$SHELL(shell)\n") }
                "echo" -> 0.also { out.append(args.joinToString(" ")).append('\n') }
                "test" -> when {
                    args.size == 2 && args[0] == "-x" -> if (args[1] in TOOLBOX) 0 else 1
                    args.size == 3 && args[1] == "=" -> if (args[0] == args[2]) 0 else 1
                    else -> 2
                }
                "pm" -> packages[args.getOrNull(1)]?.takeIf { args[0] == "path" }?.let { out.append("package:$it\n"); 0 } ?: 1
                "cmd" -> when (args.take(2)) {
                    listOf("package", "list") -> 0.also {
                        uids.filterKeys { it == args.last() }.forEach { (name, uid) -> out.append("package:$name uid:$uid\n") }
                    }
                    listOf("notification", "allow_listener") -> 0
                    else -> 1
                }
                "appops" -> if (args.firstOrNull() == "set") 0 else 1
                "rm" -> 0.also { files.keys.removeAll(args.filter { it != "-f" }.toSet()) }
                "tail" -> files[args.last()]?.let { out.append(it.takeLast(args[1].toInt())); 0 } ?: 1
                "cat" -> read(args.last())?.let { out.append(String(it)); 0 } ?: 1
                "tr" -> 0.also { out.append(stdin.orEmpty().replace(unescape(args[0]), unescape(args[1]))) }
                "awk" -> awk(args[0], String(read(args[1]) ?: return 2), out)
                "kill" -> procs.remove(args.last().toInt())?.let { it.thread.interrupt(); 0 } ?: 1
                "app_process" -> appProcess(env["CLASSPATH"], argv, out)
                "am" -> when (args.firstOrNull()) {
                    "instrument" -> {
                        procs[pid]?.argv = listOf("app_process", "/system/bin", AM) + args
                        instrument(args, out)
                    }
                    "start" -> 0.also { out.append("Starting: Intent { ${args.drop(1).joinToString(" ")} }\n") }
                    else -> 1
                }
                else -> 127
            }
        }

        /** A word's fields: quotes, `$(...)`, `${name}`, `${name##glob}`, `$name`, `$N`, `$$`; unquoted results split unless [split] is off. */
        fun expand(raw: String, split: Boolean = true): List<String> {
            val sb = StringBuilder()
            var quoted = false
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                when {
                    c == '\'' -> raw.indexOf('\'', i + 1).let { sb.append(raw, i + 1, it); i = it + 1; quoted = true }
                    c == '"' -> {
                        quoted = true
                        i++
                        while (raw[i] != '"') when {
                            raw[i] == '\\' && raw[i + 1] in "\"\\$`" -> { sb.append(raw[i + 1]); i += 2 }
                            raw[i] == '$' -> dollar(raw, i).let { (v, n) -> sb.append(v); i = n }
                            else -> sb.append(raw[i++])
                        }
                        i++
                    }
                    c == '$' -> dollar(raw, i).let { (v, n) -> sb.append(if (split) v.trim().replace(Regex("\\s+"), "\u0000") else v); i = n }
                    c == '\\' -> { sb.append(raw[i + 1]); i += 2 }
                    else -> sb.append(raw[i++])
                }
            }
            return sb.split('\u0000').filter { it.isNotEmpty() || quoted }
        }

        private fun dollar(raw: String, at: Int): Pair<String, Int> {
            val next = raw.getOrNull(at + 1)
            return when {
                next == '(' -> close(raw, at + 1).let { end ->
                    val sub = Sh(pid, HashMap(vars), params)
                    val captured = StringBuilder()
                    status = sub.run(raw.substring(at + 2, end - 1), captured)
                    captured.toString().trimEnd('\n') to end
                }
                next == '{' -> close(raw, at + 1).let { end ->
                    val body = raw.substring(at + 2, end - 1)
                    val name = body.takeWhile { it.isLetterOrDigit() || it == '_' }
                    val value = value(name)
                    val glob = body.removePrefix(name).takeIf { it.startsWith("##") }?.drop(2)?.let { g ->
                        Regex(g.split('*').joinToString(".*") { Regex.escape(it) })
                    }
                    // ##: the longest prefix that the glob matches goes.
                    value.substring(glob?.let { g -> (value.length downTo 0).firstOrNull { g.matches(value.substring(0, it)) } } ?: 0) to end
                }
                next == '$' -> "$pid" to at + 2
                next == '?' -> "$status" to at + 2
                next != null && next.isDigit() -> value("$next") to at + 2
                next != null && (next.isLetter() || next == '_') -> {
                    var end = at + 1
                    while (end < raw.length && (raw[end].isLetterOrDigit() || raw[end] == '_')) end++
                    value(raw.substring(at + 1, end)) to end
                }
                else -> "$" to at + 1
            }
        }

        private fun value(name: String): String =
            name.toIntOrNull()?.let { params.getOrNull(it - 1) } ?: vars[name].orEmpty()
    }

    /** A script's tokens: operators as they are, each word raw (quotes kept) after a \u0001. */
    private fun lex(s: String): List<String> {
        val tokens = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val op = OPERATORS.firstOrNull { s.startsWith(it, i) }
            when {
                s[i] == ' ' || s[i] == '\t' -> i++
                op != null -> { tokens += op; i += op.length }
                else -> {
                    val start = i
                    while (i < s.length && s[i] !in " \t\n;&|<>") i = when {
                        s[i] == '\'' || s[i] == '"' -> close(s, i)
                        s.startsWith("$(", i) || s.startsWith("\${", i) -> close(s, i + 1)
                        s[i] == '\\' -> i + 2
                        else -> i + 1
                    }
                    tokens += "\u0001" + s.substring(start, i)
                }
            }
        }
        return tokens
    }

    /** The index after the quote, `(...)` or `{...}` that opens at [from]. */
    private fun close(s: String, from: Int): Int = when (s[from]) {
        '\'' -> s.indexOf('\'', from + 1) + 1
        '{' -> s.indexOf('}', from) + 1
        else -> {
            val end = if (s[from] == '(') ')' else '"'
            var i = from + 1
            while (s[i] != end) i = when {
                s[i] == '\\' -> i + 2
                s.startsWith("$(", i) || s.startsWith("\${", i) -> close(s, i + 1)
                end == ')' && (s[i] == '\'' || s[i] == '"' || s[i] == '(') -> close(s, i)
                else -> i + 1
            }
            i + 1
        }
    }

    /** `awk '/RE/ {print F...}' file`: each matching line's fields ($N) and strings, joined. */
    private fun awk(program: String, text: String, out: Appendable): Int {
        val match = Regex(program.substringAfter('/').substringBefore('/'))
        val items = Regex("\\$(\\d+)|\"([^\"]*)\"").findAll(program.substringAfter("print")).toList()
        text.lines().filter { match.containsMatchIn(it) }.forEach { line ->
            val fields = line.trim().split(Regex("\\s+"))
            items.forEach { m -> out.append(m.groups[1]?.let { fields.getOrElse(it.value.toInt() - 1) { "" } } ?: m.groupValues[2]) }
            out.append('\n')
        }
        return 0
    }

    private fun unescape(set: String): String = when (set) { "\\000" -> "\u0000"; "\\n" -> "\n"; else -> set }

    /** `am instrument [-w] -r [-e key value]... component`: each bundle as raw lines; -w waits for the end or a kill. */
    private fun instrument(args: List<String>, out: Appendable): Int {
        val arguments = HashMap<String, String>()
        args.indices.filter { args[it] == "-e" && it + 2 < args.size }.forEach { arguments[args[it + 1]] = args[it + 2] }
        val component = args.last()
        val end = CountDownLatch(1)
        val started = instrumentations.start(component, arguments) { results, code, finished ->
            synchronized(out) {
                // A killed am has no output left.
                if (end.count == 0L) return@synchronized
                val kind = if (finished) "RESULT" else "STATUS"
                results.forEach { (key, value) -> out.append("INSTRUMENTATION_$kind: $key=$value\n") }
                out.append(if (finished) "INSTRUMENTATION_CODE: $code\n" else "INSTRUMENTATION_STATUS_CODE: $code\n")
            }
            if (finished) end.countDown()
        }
        if (!started) return 1.also { out.append("INSTRUMENTATION_FAILED: $component\n") }
        return runCatching { if ("-w" in args) end.await(); 0 }.getOrElse { synchronized(out) { end.countDown() }; 137 }
    }

    /** `app_process DIR CLASS args`: a process of the shell user running CLASS's main from the APK on CLASSPATH. */
    private fun appProcess(classPath: String?, argv: List<String>, out: Appendable): Int {
        if (classPath == null || classPath !in packages.values || appProcesses == null || argv.size < 3)
            return 1.also { out.append("Error: could not find class\n") }
        val pid = pids.incrementAndGet()
        procs[pid] = Proc(SHELL, argv)
        return try { appProcesses.run(this, pid, classPath, argv[2], argv.drop(3), out) } finally { procs.remove(pid) }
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
        const val SHELL = 2000
        const val AM = "com.android.commands.am.Am"
        val OPERATORS = listOf("2>&1", "2>", "&&", "||", ";", "\n", "&", "|", "<", ">")
        val SEPARATORS = setOf(";", "\n", "&", "&&", "||", "|")
        val REDIRECTS = setOf("2>&1", "2>", "<", ">")
        val ticks = AtomicLong(1000)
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
