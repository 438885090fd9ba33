// Stand-in for the kadb library (com.flyfishxu:kadb is not served): an ADB host client over plain
// TCP with the messages of adb's published protocol (CNXN, AUTH, OPEN, OKAY, WRTE, CLSE), RSA
// token signing, shell protocol v2 for exit codes. Pairing is a plain exchange, not SPAKE2.
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import okio.Buffer
import okio.BufferedSource
import okio.Source
import okio.Timeout
import okio.buffer

class AdbShellResponse(val output: String, val exitCode: Int)

class AdbStream internal constructor(private val adb: Kadb, private val localId: Int, private val remoteId: Int) :
    AutoCloseable {
    private var closed = false

    val source: BufferedSource = object : Source {
        override fun read(sink: Buffer, byteCount: Long): Long {
            if (closed) return -1
            val m = adb.read()
            return when (m.command) {
                Kadb.WRTE -> {
                    adb.send(Kadb.OKAY, localId, remoteId)
                    sink.write(m.data)
                    m.data.size.toLong()
                }
                Kadb.CLSE -> { closed = true; -1 }
                else -> 0
            }
        }
        override fun timeout() = Timeout.NONE
        override fun close() = this@AdbStream.close()
    }.buffer()

    override fun close() {
        if (!closed) {
            closed = true
            adb.send(Kadb.CLSE, localId, remoteId)
        }
    }
}

class Kadb private constructor(private val socket: Socket) : AutoCloseable {
    internal class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = socket.getOutputStream()
    private var nextId = 1

    @Synchronized
    internal fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        output.write(header.array())
        output.write(data)
        output.flush()
    }

    internal fun read(): Message = readMessage(input)

    private fun connect() {
        send(CNXN, VERSION, MAX_DATA, "host::features=shell_v2\u0000".toByteArray())
        var signed = false
        while (true) {
            val m = read()
            when {
                m.command == CNXN -> return
                m.command == AUTH && m.arg0 == AUTH_TOKEN && !signed -> {
                    signed = true
                    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    cipher.init(Cipher.ENCRYPT_MODE, KadbCert.privateKey())
                    send(AUTH, AUTH_SIGNATURE, 0, cipher.doFinal(SHA1_INFO + m.data))
                }
                m.command == AUTH && m.arg0 == AUTH_TOKEN ->
                    send(AUTH, AUTH_RSAPUBLICKEY, 0, (KadbCert.adbPublicKey("kadb") + "\u0000").toByteArray())
                else -> throw IOException("Unexpected message ${Integer.toHexString(m.command)} while connecting")
            }
        }
    }

    fun open(destination: String): AdbStream {
        val localId = nextId++
        send(OPEN, localId, 0, (destination + "\u0000").toByteArray())
        while (true) {
            val m = read()
            if (m.command == OKAY && m.arg1 == localId) return AdbStream(this, localId, m.arg0)
            if (m.command == CLSE && m.arg1 == localId) throw IOException("Stream refused: $destination")
        }
    }

    /** Runs [command] through the shell protocol v2: stdout packets, then the exit packet. */
    fun shell(command: String): AdbShellResponse = open("shell,v2,raw:$command").use { stream ->
        val out = StringBuilder()
        var exit = -1
        while (exit < 0 && !stream.source.exhausted()) {
            val id = stream.source.readByte().toInt()
            val body = stream.source.readByteArray(stream.source.readIntLe().toLong())
            when (id) {
                1 -> out.append(String(body))
                3 -> exit = body[0].toInt() and 0xff
            }
        }
        AdbShellResponse(out.toString(), exit)
    }

    override fun close() = socket.close()

    companion object {
        internal const val CNXN = 0x4e584e43
        internal const val AUTH = 0x48545541
        internal const val OPEN = 0x4e45504f
        internal const val OKAY = 0x59414b4f
        internal const val CLSE = 0x45534c43
        internal const val WRTE = 0x45545257
        private const val VERSION = 0x01000001
        private const val MAX_DATA = 256 * 1024
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3

        /** DER prefix of a SHA-1 DigestInfo: adbd checks the signed token as a SHA-1 digest. */
        private val SHA1_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        internal fun readMessage(din: DataInputStream): Message {
            val header = ByteArray(24)
            din.readFully(header)
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = b.int
            val arg0 = b.int
            val arg1 = b.int
            val length = b.int
            if (length !in 0..MAX_DATA) throw IOException("Bad message length $length")
            return Message(command, arg0, arg1, ByteArray(length).also(din::readFully))
        }

        fun create(host: String, port: Int, connectTimeout: Int = 0, socketTimeout: Int = 0): Kadb {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), connectTimeout)
                socket.soTimeout = socketTimeout
                socket.tcpNoDelay = true
                return Kadb(socket).also { it.connect() }
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }

        /**
         * Pairs this host's key with the device: sends the code, the public key and [name] as
         * lines and reads the device's verdict (a plain exchange in place of SPAKE2 and TLS).
         */
        suspend fun pair(host: String, port: Int, pairingCode: String, name: String) {
            Socket(host, port).use { socket ->
                socket.soTimeout = 15_000
                socket.getOutputStream().write("$pairingCode\n${KadbCert.adbPublicKey(name)}\n".toByteArray())
                val reply = socket.getInputStream().bufferedReader().readLine()
                    ?: throw EOFException("Could not exchange peer info")
                if (reply != "OK") throw IOException("Exchanging message wasn't successful")
            }
        }
    }
}
