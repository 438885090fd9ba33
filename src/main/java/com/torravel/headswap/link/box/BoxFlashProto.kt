/*
 * Holds the constants and helpers for uploading a firmware image to the box over HTTP. The file is
 * cut into CHUNK-sized pieces. Each piece is sent as a multipart body whose filename encodes its
 * position, and the last piece also carries the MD5. The box's version text is parsed and matched
 * against PLATFORM and CUSTOM before flashing, and replies are judged by case-insensitive
 * substrings.
 */
package com.torravel.headswap.link.box

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object BoxFlashProto {
    const val HOST = "http://192.168.1.101"
    const val CUSTOM = "suding"
    const val PLATFORM = "ak3918an"
    const val BOUNDARY = "----HeadswapBoxFlash"
    const val CONTENT_TYPE = "multipart/form-data; boundary=$BOUNDARY"
    const val CHUNK = 10 * 1024

    const val FW_BASE = "https://fw.example/headswap/releases/download/smartbox-fw-1/"
    val STOCK = BoxFw("ak_202610081659.swu", 1507328L, "f386cccb861dd4b8b1662be35acba904")
    val HEADSWAP = BoxFw("hs-aaonly6.swu", 1515520L, "85882ad12d98642b7b503018f321be22")

    /**
     * Rounds up, so a size of 1507328 gives 147 full pieces plus 2048 bytes, which makes 148; a
     * size of 10240 or less, including 0, throws.
     */
    fun chunks(size: Long): Int = ((size + CHUNK - 1) / CHUNK).toInt().also {
        if (it < 2) throw IllegalArgumentException("файл меньше двух кусков")
    }

    /**
     * For n = 148, index 0 gives "name.0", index 147 gives "name:md5.2" and every index in between
     * gives "name.1"; chunks() guarantees n ≥ 2, so the first and last never coincide.
     */
    fun chunkName(i: Int, n: Int, name: String, md5: String): String = when (i) {
        0 -> "$name.0"
        n - 1 -> "$name:$md5.2"
        else -> "$name.1"
    }

    /**
     * Wraps one slice in a single form part named "chunk"; off and len let a caller send a piece
     * of a whole-file buffer without copying it first.
     */
    fun multipart(filename: String, data: ByteArray, off: Int = 0, len: Int = data.size): ByteArray {
        val out = ByteArrayOutputStream(len + 256)
        val head = "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"chunk\"; " +
            "filename=\"$filename\"\r\nContent-Type: application/octet-stream\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(data, off, len)
        out.write("\r\n--$BOUNDARY--\r\n".toByteArray(Charsets.ISO_8859_1))
        return out.toByteArray()
    }

    /**
     * Splits each line at its first colon, so values may contain colons; keys are trimmed and
     * lowercased, lines with no colon or a leading colon are dropped, and a repeated key keeps its
     * last value.
     */
    fun parseVersion(text: String): Map<String, String> =
        text.lineSequence().mapNotNull { line ->
            val i = line.indexOf(':')
            if (i <= 0) null else line.substring(0, i).trim().lowercase() to line.substring(i + 1).trim()
        }.toMap()

    /**
     * A missing key yields null, and the null-safe equals then returns false, so both fields must
     * be present and match ignoring case.
     */
    fun isCompatible(v: Map<String, String>): Boolean =
        v["platform"]?.trim().equals(PLATFORM, true) && v["custom"]?.trim().equals(CUSTOM, true)

    /**
     * The last chunk and the submit step use stricter phrases than this generic check.
     */
    fun chunkOk(resp: String): Boolean = resp.contains("success", true)
    fun lastChunkOk(resp: String): Boolean = resp.contains("file check success", true)
    fun submitOk(resp: String): Boolean = resp.contains("success download", true)
    fun submitUrl(name: String): String = "$HOST/cgi-bin/submition.cgi?filename=$name&"

    fun md5Hex(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("MD5").digest(bytes))
    /**
     * Formats each byte as two lowercase hex digits; a negative byte such as -1 prints as "ff".
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
