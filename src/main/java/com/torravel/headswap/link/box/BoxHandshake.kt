/*
 * Runs a binary handshake over a pair of streams and returns the address and Wi-Fi credentials the
 * peer reports. Each message has a 4-byte header, which holds the big-endian 16-bit payload length
 * and then the type. A small protobuf-style payload follows. run sends a start request and reads
 * frames until both a start response and an info response are parsed, then sends two status
 * frames.
 */
package com.torravel.headswap.link.box

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream

object BoxHandshake {
    const val SERVICE_UUID = ""
    const val T_START_RESPONSE = 1
    const val T_INFO_REQUEST = 2
    const val T_INFO_RESPONSE = 3
    const val T_VERSION_REQUEST = 4
    const val T_START_REQUEST = 5
    const val T_STATUS6 = 6
    const val T_STATUS7 = 7

    /**
     * Length and type are cut to 16 bits, so type 5 with a 3-byte payload gets header 00 03 00 05.
     */
    fun frame(type: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(4 + payload.size)
        out[0] = (payload.size ushr 8).toByte()
        out[1] = payload.size.toByte()
        out[2] = (type ushr 8).toByte()
        out[3] = type.toByte()
        payload.copyInto(out, 4)
        return out
    }

    // Only a failed length read ends the stream quietly; a cut-off frame body still throws.
    fun readFrame(input: DataInputStream): Pair<Int, ByteArray>? {
        val p = try {
            input.readUnsignedShort()
        } catch (e: Exception) {
            return null
        }
        val t = input.readUnsignedShort()
        val b = ByteArray(p); input.readFully(b)
        return t to b
    }

    fun startRequest(id: String): ByteArray {
        val body = id.toByteArray(Charsets.US_ASCII)
        val buf = ByteArray(6 + body.size)
        // Fields 1 and 2 go out as varint 0, and field 3 carries the id with a one-byte length, so
        // id "ab" encodes as 08 00 10 00 1A 02 61 62.
        buf[0] = (1 shl 3).toByte(); buf[1] = 0
        buf[2] = (2 shl 3).toByte(); buf[3] = 0
        buf[4] = (3 shl 3 or 2).toByte(); buf[5] = body.size.toByte()
        body.copyInto(buf, 6)
        return frame(T_START_REQUEST, buf + ByteArray(0))
    }

    fun infoRequest(): ByteArray = frame(T_INFO_REQUEST, ByteArray(0))
    fun status7(): ByteArray = frame(T_STATUS7, ByteArray(0))
    fun status6(): ByteArray = frame(T_STATUS6, ByteArray(0))

    data class Wifi(val ip: String, val port: Int)
    data class Creds(val ssid: String, val psk: String, val bssid: String, val security: Int) {
        override fun toString(): String = "Creds(ssid=$ssid$psk, bssid=$bssid, security=$security)"
    }
    data class Outcome(val wifi: Wifi, val creds: Creds)

    fun parseStartResponse(payload: ByteArray): Wifi {
        val f = readFields(payload)
        val ip = f[1]?.let { String(it, Charsets.US_ASCII) } ?: error("StartResponse без ip")
        val port = (f[2] ?: error("StartResponse без port")).let { varintOf(it) }.toInt()
        return Wifi(ip, port)
    }

    fun parseInfoResponse(payload: ByteArray): Creds {
        val f = readFields(payload)
        val ssid = f[1]?.let { String(it, Charsets.US_ASCII) } ?: error("InfoResponse без ssid")
        val psk = f[2]?.let { String(it, Charsets.US_ASCII) }.orEmpty()
        val bssid = f[3]?.let { String(it, Charsets.US_ASCII) }.orEmpty()
        // A missing psk or bssid becomes an empty string and a missing security becomes 0, so only
        // ssid is required.
        val security = f[4]?.let { varintOf(it).toInt() } ?: 0
        return Creds(ssid, psk, bssid, security)
    }

    fun run(input: InputStream, output: OutputStream, deviceId: String): Outcome {
        val din = DataInputStream(input)
        output.write(startRequest(deviceId)); output.flush()
        var wifi: Wifi? = null
        var infoAsked = false
        var creds: Creds? = null
        // Frames of any other type are skipped, and a stream that ends first raises an error.
        while (wifi == null || creds == null) {
            val (t, p) = readFrame(din) ?: error("рукопожатие: обрыв до конца")
            when (t) {
                T_START_RESPONSE -> {
                    wifi = parseStartResponse(p)
                    // If a second start response arrives, it replaces the address without sending
                    // another info request.
                    if (!infoAsked) {
                        output.write(infoRequest()); output.flush()
                        infoAsked = true
                    }
                }
                T_INFO_RESPONSE -> creds = parseInfoResponse(p)
            }
        }
        // Status 7 is written before status 6, and only after both results have been parsed.
        output.write(status7()); output.write(status6()); output.flush()
        return Outcome(wifi!!, creds!!)
    }

    // ---- минимальный разбор protobuf-полей ----
    private fun readFields(b: ByteArray): Map<Int, ByteArray> {
        val out = HashMap<Int, ByteArray>()
        var i = 0
        while (i < b.size) {
            // Each key takes one byte, and a repeated field keeps its last value.
            val key = b[i].toInt() and 0xFF; i++
            val field = key ushr 3
            when (key and 7) {
                // Stores the varint's raw bytes up to and including the first byte without the
                // continuation bit, for varintOf to decode.
                0 -> { val s = i; while (i < b.size && (b[i].toInt() and 0x80) != 0) i++; i++; out[field] = b.copyOfRange(s, i) }
                2 -> { val len = b[i].toInt() and 0xFF; i++; out[field] = b.copyOfRange(i, i + len); i += len }
                else -> error("неожиданный wire-type ${key and 7}")
            }
        }
        return out
    }

    /**
     * Joins 7-bit groups with the lowest group first, so bytes AC 02 give 0x2C plus 2 shl 7, which
     * is 300.
     */
    private fun varintOf(b: ByteArray): Long {
        var v = 0L; var shift = 0
        for (x in b) {
            v = v or ((x.toLong() and 0x7F) shl shift)
            if ((x.toInt() and 0x80) == 0) break
            shift += 7
        }
        return v
    }
}
