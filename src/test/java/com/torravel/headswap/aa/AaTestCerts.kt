package com.torravel.headswap.aa

import android.content.Context
import com.torravel.headswap.stubs.AaServerStandIn
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Head unit certificate sets made for a test and added to the app's assets as `aa/<set>/`. */
object AaTestCerts {
    fun install(ctx: Context, sets: List<String> = AapCerts.SETS, keyOf: (String) -> String = { it }) {
        val made = (sets + sets.map(keyOf)).distinct().associateWith { AaServerStandIn.selfSigned("CN=hu-$it") }
        val zip = File.createTempFile("aa-certs", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { z ->
            fun put(name: String, type: String, der: ByteArray) {
                z.putNextEntry(ZipEntry("assets/aa/$name"))
                z.write("-----BEGIN $type-----\n${Base64.getMimeEncoder().encodeToString(der)}\n-----END $type-----\n".toByteArray())
                z.closeEntry()
            }
            for (set in sets) {
                put("$set/cert.pem", "CERTIFICATE", made.getValue(set).chain.first().encoded)
                put("$set/key.pem", "PRIVATE KEY", made.getValue(keyOf(set)).key.encoded)
            }
        }
        ctx.assets.javaClass.getMethod("addAssetPath", String::class.java).invoke(ctx.assets, zip.absolutePath)
    }
}
