// Stand-in for Android's app_process (the runtime and its libcore) under Robolectric: a process started from an APK
// loads the app's classes anew (statics of its own, as a new process has) and runs its entry's main. What the classes
// ask of the OS reaches the phone (PhoneAdbd): its processes (ProcessBuilder), its files (FileInputStream, Paths), the
// process's output (System.out and System.err, one stream) and exit, its uid and pid, a clock and a main looper of its
// own; the rest of Android is the host's. PhoneAdbd calls it.
package com.torravel.headswap.stubs

import adbd.PhoneAdbd
import android.os.Looper
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs each phone process on the calling thread: run binds a Context to the thread, loads the
 * entry class through a fresh Apk loader that rewrites OS calls to Libcore, and invokes main.
 * Libcore and the replacement classes find the process again through that thread-local.
 */
object AppProcessStandIn : PhoneAdbd.AppProcesses {
    /**
     * Per-process state that Libcore reads: the phone, the pid, the class path reported as
     * java.class.path, the one output stream, and the looper set by prepareMainLooper.
     */
    private class Context(val phone: PhoneAdbd, val pid: Int, val classPath: String, val out: PrintStream) {
        var main: Looper? = null
    }
    /**
     * An Error rather than an Exception, so catch (Exception) blocks in app code don't swallow an
     * exit; run turns it into the exit code.
     */
    private class Exit(val code: Int) : Error()
    /**
     * Inheritable, so threads the process starts see the same Context; context() throws outside
     * any process.
     */
    private val current = InheritableThreadLocal<Context>()
    private fun context() = checkNotNull(current.get()) { "not in a phone process" }

    override fun run(phone: PhoneAdbd, pid: Int, classPath: String, entry: String, args: List<String>, out: Appendable): Int {
        val stdout = PrintStream(object : OutputStream() {
            private val line = java.io.ByteArrayOutputStream()
            // Bytes are buffered until a newline, then flush passes the whole line on.
            override fun write(b: Int) { line.write(b); if (b == '\n'.code) flush() }
            override fun flush() {
                // Each line goes both to the caller's out and to the host's stdout prefixed with
                // the pid; an empty buffer adds nothing.
                line.toString(Charsets.UTF_8).takeIf { it.isNotEmpty() }?.let { out.append(it); print("app_process $pid: $it") }
                line.reset()
            }
        }, true, "UTF-8")
        current.set(Context(phone, pid, classPath, stdout))
        return try {
            // A new Apk loader per run gives the process its own copies of the app's classes and
            // their statics; main returning normally means exit code 0.
            Apk(javaClass.classLoader!!).loadClass(entry).getMethod("main", Array<String>::class.java).invoke(null, args.toTypedArray())
            0
        } catch (e: InvocationTargetException) {
            (e.cause as? Exit)?.code ?: 1.also { e.cause?.printStackTrace(stdout) }
        } finally {
            // Runs even when main throws, so the last partial line is written and the thread is
            // unbound.
            stdout.flush()
            current.remove()
        }
    }

    /** The APK's classes, loaded for this process; calls into the OS go to [Libcore]. */
    private class Apk(parent: ClassLoader) : ClassLoader(parent) {
        /**
         * Locks per class name, so two threads loading the same class define it only once.
         */
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            // Classes outside com.torravel.headswap, and those of this stubs package itself, come
            // from the parent unchanged, so Libcore and the replacements stay shared with the
            // host.
            if (!name.startsWith("com.torravel.headswap.") || name.startsWith(javaClass.packageName + ".")) return super.loadClass(name, resolve)
            findLoadedClass(name) ?: run {
                // Reads the class file through the parent's resources, rewrites it and defines it
                // in this loader.
                val bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() } ?: throw ClassNotFoundException(name)
                val writer = ClassWriter(0)
                // ClassRemapper swaps the ProcessBuilder and FileInputStream types for the nested
                // replacements, then Calls redirects the listed calls. ClassWriter(0) recomputes
                // no frames or max stack, which holds because each rewrite keeps its instruction's
                // stack effect: the listed calls are already static, and a field read becomes a
                // call returning the same type.
                ClassReader(bytes).accept(ClassRemapper(Calls(writer), SimpleRemapper(TYPES)), 0)
                writer.toByteArray().let { defineClass(name, it, 0, it.size) }
            }
        }
    }

    private class Calls(next: ClassVisitor) : ClassVisitor(Opcodes.ASM9, next) {
        override fun visitMethod(access: Int, name: String?, desc: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor =
            object : MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
                // Only owner.name pairs found in CALLS are redirected; the descriptor is kept, so
                // Libcore needs a static method of the same name and signature, e.g.
                // Paths.get(String, String...) becomes Libcore.get(String, String[]).
                override fun visitMethodInsn(op: Int, owner: String, name: String, desc: String, itf: Boolean) =
                    if ("$owner.$name" in CALLS) super.visitMethodInsn(Opcodes.INVOKESTATIC, LIBCORE, name, desc, false)
                    else super.visitMethodInsn(op, owner, name, desc, itf)
                override fun visitFieldInsn(op: Int, owner: String, name: String, desc: String) =
                    if (op == Opcodes.GETSTATIC && owner == "java/lang/System" && (name == "out" || name == "err"))
                        // A read of System.out or System.err becomes Libcore.out(), so both
                        // streams reach the one process stream.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, LIBCORE, "out", "()$desc", false)
                    else super.visitFieldInsn(op, owner, name, desc)
            }
    }

    /** The process's side of the OS. */
    object Libcore {
        /**
         * Throws instead of stopping the JVM; run maps the Exit to its code.
         */
        @JvmStatic fun exit(code: Int): Unit = throw Exit(code)
        @JvmStatic fun out(): PrintStream = context().out
        /**
         * Only java.class.path differs per process; other keys read the host's properties.
         */
        @JvmStatic fun getProperty(key: String): String? = if (key == "java.class.path") context().classPath else System.getProperty(key)
        @JvmStatic fun getProperty(key: String, default: String?): String? = getProperty(key) ?: default
        @JvmStatic fun myUid(): Int = context().phone.uid(context().pid)
        @JvmStatic fun myPid(): Int = context().pid
        /** The process's main thread has a looper of its own. */
        @JvmStatic fun prepareMainLooper() { Looper.prepare(); context().main = Looper.myLooper() }
        /**
         * Falls back to the host's main looper until prepareMainLooper runs in this process.
         */
        @JvmStatic fun getMainLooper(): Looper = context().main ?: Looper.getMainLooper()
        /**
         * Returns wall-clock epoch milliseconds, so differences between calls track elapsed time,
         * but the value itself is not time since boot.
         */
        @JvmStatic fun elapsedRealtime(): Long = Instant.now().toEpochMilli()
        @JvmStatic fun get(first: String, vararg more: String): Path = context().phone.path(first, *more)
    }

    /** A file of the phone, read whole. */
    class FileInputStream(path: String) :
        ByteArrayInputStream(context().phone.read(path) ?: throw FileNotFoundException("$path: No such file or directory")) {
        /**
         * Reads the same phone file as the path-string form.
         */
        constructor(file: File) : this(file.path)
    }

    /** A program of the phone started as a process: its output (both streams) is read from [getInputStream]. */
    class ProcessBuilder(private val command: List<String>) {
        constructor(vararg command: String) : this(command.toList())
        private val env = HashMap<String, String>()
        fun environment(): MutableMap<String, String> = env
        /**
         * Redirect settings are accepted and ignored: both streams' output always arrives through
         * getInputStream.
         */
        fun redirectErrorStream(merge: Boolean): ProcessBuilder = this
        fun redirectOutput(to: java.lang.ProcessBuilder.Redirect): ProcessBuilder = this
        fun redirectError(to: java.lang.ProcessBuilder.Redirect): ProcessBuilder = this
        /**
         * Entries added to the environment before start are passed to the program, which begins
         * running at once.
         */
        fun start(): Process = Running(context().phone, command, env)
    }

    /**
     * Runs the program on a daemon thread through phone.exec, queueing each non-empty append as
     * bytes; an empty array marks the end.
     */
    private class Running(phone: PhoneAdbd, argv: List<String>, env: Map<String, String>) : Process() {
        private val chunks = LinkedBlockingQueue<ByteArray>()
        @Volatile private var status: Int? = null
        private val thread = Thread {
            val out = object : Appendable {
                override fun append(c: Char) = append(c.toString())
                override fun append(t: CharSequence?, s: Int, e: Int) = append(t?.subSequence(s, e))
                override fun append(t: CharSequence?) = apply { t?.toString()?.toByteArray()?.takeIf { it.isNotEmpty() }?.let(chunks::put) }
            }
            // Any throwable from exec sets status to 137.
            status = runCatching { phone.exec(argv, env, out) }.getOrDefault(137)
            // append never queues an empty array, so this end marker can't be mistaken for output.
            chunks.put(ByteArray(0))
        }.apply { isDaemon = true; start() }
        private val input = object : InputStream() {
            private var chunk = ByteArray(1)
            // Starts with at equal to the chunk size, so the first read takes a chunk from the
            // queue.
            private var at = 1
            override fun read(): Int {
                while (at >= chunk.size) {
                    chunk = chunks.take()
                    at = 0
                    // The end marker is put back so every later read also sees end of stream
                    // instead of blocking.
                    if (chunk.isEmpty()) return (-1).also { chunks.put(chunk) }
                }
                return chunk[at++].toInt() and 0xff
            }
            // Blocks only for the first byte, then copies what is left of the current chunk,
            // returning fewer than len bytes rather than waiting for more output.
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                val first = read()
                if (first < 0) return -1
                b[off] = first.toByte()
                var n = 1
                while (n < len && at < chunk.size) b[off + n++] = chunk[at++]
                return n
            }
        }
        override fun getInputStream(): InputStream = input
        override fun getErrorStream(): InputStream = InputStream.nullInputStream()
        override fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()
        /**
         * After the join the runner has set status; 137 is the fallback.
         */
        override fun waitFor(): Int = thread.join().let { status ?: 137 }
        /**
         * True once the runner has ended within the timeout.
         */
        override fun waitFor(timeout: Long, unit: TimeUnit): Boolean = thread.join(unit.toMillis(timeout)).let { !thread.isAlive }
        override fun exitValue(): Int = status ?: throw IllegalThreadStateException("process hasn't exited")
        override fun destroy() = thread.interrupt()
        override fun destroyForcibly(): Process = apply { destroy() }
        override fun isAlive(): Boolean = thread.isAlive
    }

    /**
     * Names are in the slash-separated internal form that bytecode uses.
     */
    private val LIBCORE = Libcore::class.java.name.replace('.', '/')
    private val TYPES = mapOf(
        "java/lang/ProcessBuilder" to ProcessBuilder::class.java.name.replace('.', '/'),
        "java/io/FileInputStream" to FileInputStream::class.java.name.replace('.', '/'),
    )
    /**
     * Owner.name pairs in internal form; each one needs a matching static method in Libcore.
     */
    private val CALLS = setOf(
        "java/lang/System.exit", "java/lang/System.getProperty", "android/os/Process.myUid", "android/os/Process.myPid",
        "android/os/SystemClock.elapsedRealtime", "java/nio/file/Paths.get", "android/os/Looper.prepareMainLooper",
        "android/os/Looper.getMainLooper",
    )
}
