/*
 * Pairs with, and opens shell sessions to, a Wireless debugging endpoint through Kadb, then uses a
 * session to launch an activation command and to read back its log. pair and session first check
 * the port and host, then register an IdentityStore with KadbCert once; the store keeps Kadb's
 * private key PEM encrypted under an AndroidKeyStore AES-GCM key. Each call tracks its progress in
 * an Operation, which logs each stage with elapsed time and turns any exception into a single
 * logged AdbAccessException. activate runs inside session and records its nonce in
 * PhoneActivationState before dispatch; readLog uses that nonce in a later session.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.flyfishxu.kadb.Kadb
import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.cert.KadbPrivateKeyStore
import com.torravel.headswap.AppLog
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.runBlocking

/** Explicit desktop ADB operations for PHONE source. */
object PhoneAdb {
    private const val CLIENT_NAME = "Headswap Desktop"
    /**
     * Guarded by this object's monitor in both configure and forget; forget resets it so the next
     * call registers a new IdentityStore.
     */
    private var configured = false

    @Synchronized
    private fun configure(context: Context) {
        if (configured) return
        KadbCert.configure(IdentityStore(context.applicationContext))
        // configured is set only after ensureReady returns, so if it throws, the next call retries
        // the whole setup.
        KadbCert.ensureReady()
        configured = true
    }

    /** Wi-Fi (не сотовая/иная сеть) для Wireless debugging. */
    fun wifiAvailable(context: Context): Boolean = runCatching {
        // A missing service and any exception from these calls both yield false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@runCatching false
        // True if any network has Wi-Fi transport, whether or not it is the default network.
        cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
    }.getOrDefault(false)

    /**
     * Checks only that the blob file is present, not that it still decrypts.
     */
    fun hasIdentity(context: Context): Boolean = IdentityStore(context.applicationContext).exists()

    fun forget(context: Context) {
        // Errors while deleting are swallowed; the flag is reset either way.
        runCatching { IdentityStore(context.applicationContext).clear() }
        synchronized(this) { configured = false }
    }

    fun pair(context: Context, host: String, port: Int, code: String) {
        val operation = Operation("pair", port)
        try {
            operation.stage(AdbStage.VALIDATE)
            if (!PhoneActivationPolicy.isValidPort(port)) throw AdbAccessException(AdbStage.VALIDATE, AdbReason.INVALID_PORT)
            if (!PhoneActivationPolicy.isValidCode(code)) throw AdbAccessException(AdbStage.VALIDATE, AdbReason.INVALID_CODE)
            if (!LocalAddressPolicy.accepts(host, LocalAddressPolicy.ownAddresses())) {
                throw AdbAccessException(AdbStage.VALIDATE, AdbReason.NETWORK_UNREACHABLE)
            }
            val endpoint = LocalAddressPolicy.normalizeOrNull(host)!!
            operation.stage(AdbStage.IDENTITY)
            configure(context)
            operation.stage(AdbStage.PAIR_CONNECT)
            // Kadb pairs against the tunnel's local port on 127.0.0.1. onConnected moves the stage
            // to PAIR_HANDSHAKE, so later errors are attributed to the handshake. use closes the
            // tunnel on every path.
            PairingTunnel(endpoint, port, onConnected = { operation.stage(AdbStage.PAIR_HANDSHAKE) }).use { tunnel ->
                try {
                    runBlocking { Kadb.pair("127.0.0.1", tunnel.port, code, CLIENT_NAME) }
                } catch (e: Exception) {
                    val tunnelFailure = tunnel.failure
                    // A RELAY failure, or no tunnel failure at all, rethrows Kadb's own exception.
                    // Other tunnel failures replace it: CONNECT is reported at PAIR_CONNECT, and
                    // anything else at the current stage, which is PAIR_HANDSHAKE once onConnected has
                    // fired.
                    if (tunnelFailure != null && tunnelFailure.kind != PairingTunnel.FailureKind.RELAY) {
                        val stage = if (tunnelFailure.kind == PairingTunnel.FailureKind.CONNECT) {
                            AdbStage.PAIR_CONNECT
                        } else {
                            operation.current
                        }
                        // failure logs and remembers this exception; the outer catch passes the
                        // same object back, and failure returns it unchanged without logging it
                        // twice.
                        throw operation.failure(tunnelFailure.error, stage)
                    }
                    throw e
                }
            }
            operation.success()
        } catch (e: Exception) {
            // An AdbAccessException keeps its own stage and reason; any other exception is
            // classified at the current stage.
            throw operation.failure(e)
        }
    }

    fun <T> session(context: Context, host: String, port: Int, block: (Kadb) -> T): T {
        val operation = Operation("session", port)
        try {
            operation.stage(AdbStage.VALIDATE)
            if (!PhoneActivationPolicy.isValidPort(port)) throw AdbAccessException(AdbStage.VALIDATE, AdbReason.INVALID_PORT)
            if (!LocalAddressPolicy.accepts(host, LocalAddressPolicy.ownAddresses())) {
                throw AdbAccessException(AdbStage.VALIDATE, AdbReason.NETWORK_UNREACHABLE)
            }
            val endpoint = LocalAddressPolicy.normalizeOrNull(host)!!
            operation.stage(AdbStage.IDENTITY)
            configure(context)
            operation.stage(AdbStage.CONNECT)
            // Connect timeout 3 s, socket timeout 15 s. The stage becomes SHELL before block runs,
            // so exceptions from block are classified at SHELL. use closes Kadb even when block
            // throws.
            return Kadb.create(endpoint, port, connectTimeout = 3_000, socketTimeout = 15_000).use { kadb ->
                operation.stage(AdbStage.SHELL)
                // Success is logged only when block returns normally.
                block(kadb).also { operation.success() }
            }
        } catch (e: Exception) {
            throw operation.failure(e)
        }
    }

    fun activate(
        context: Context,
        host: String,
        port: Int,
        audio: Boolean,
        state: PhoneActivationState,
    ): String {
        // Both the normal return and the swallowed-failure return happen after newNonce has been
        // assigned, so the returned value is always that nonce.
        var nonce = ""
        var started = false
        try {
            session(context, host, port) { kadb ->
                val uid = kadb.shell("id -u")
                // The command must exit 0 and print a shell UID; anything else is SHELL_REJECTED.
                if (uid.exitCode != 0 || !PhoneActivationPolicy.isShellUid(uid.output)) {
                    throw AdbAccessException(AdbStage.SHELL, AdbReason.SHELL_REJECTED)
                }
                val sourceDir = context.applicationInfo.sourceDir
                val packagePath = kadb.shell("pm path ${context.packageName}")
                // The device's pm path output must list the sourceDir of the running app, or the
                // call fails with PACKAGE_MISMATCH.
                if (packagePath.exitCode != 0 ||
                    !PhoneActivationPolicy.packageListed(packagePath.output, sourceDir)
                ) {
                    throw AdbAccessException(AdbStage.SHELL, AdbReason.PACKAGE_MISMATCH)
                }
                // With && the exit code is nonzero if any of the three binaries is missing or not
                // executable.
                val toolbox = kadb.shell(
                    "test -x /system/bin/setsid && test -x /system/bin/nohup && " +
                        "test -x /system/bin/app_process",
                )
                if (toolbox.exitCode != 0) {
                    throw AdbAccessException(AdbStage.SHELL, AdbReason.UNSUPPORTED_SHELL)
                }
                nonce = PhoneActivationPolicy.newNonce()
                val token = ActivationToken(context)
                val command = PhoneActivationPolicy.dispatchCommand(
                    sourceDir,
                    token.options(audio, VdmDesktop.activationFlag(context)),
                    nonce,
                )
                // State is recorded before the dispatch command runs, so it already holds the
                // nonce if the stream is lost mid-dispatch.
                state.connectPort = port
                state.begin(nonce)
                started = true
                val dispatch = kadb.shell(command!!)
                if (!PhoneActivationPolicy.dispatchAccepted(dispatch.exitCode, dispatch.output, nonce)) {
                    throw AdbAccessException(AdbStage.DISPATCH, AdbReason.DISPATCH_UNCONFIRMED)
                }
            }
        } catch (e: AdbAccessException) {
            // session turns every exception into an AdbAccessException, so all failures arrive
            // here. After started, any reason but DISPATCH_UNCONFIRMED counts as dispatched: e.g.
            // a dropped socket during dispatch is logged, the state kept and the nonce returned.
            if (started && e.reason != AdbReason.DISPATCH_UNCONFIRMED) {
                AppLog.i("PHONE activation dispatched, stream lost: ${e.reason}")
            } else {
                // Failures before dispatch, or an unconfirmed dispatch, clear the state and
                // propagate.
                state.clear()
                throw e
            }
        }
        return nonce
    }

    fun readLog(context: Context, host: String, port: Int, nonce: String): String =
        session(context, host, port) { kadb ->
            val command = PhoneActivationPolicy.readLogCommand(nonce)
            val output = kadb.shell(command).output
            // Deletes every matching log in /data/local/tmp, not only this nonce's; its result is
            // ignored.
            kadb.shell("rm -f /data/local/tmp/headswap-phone-*.log")
            output
        }

    private class IdentityStore(context: Context) : KadbPrivateKeyStore {
        /**
         * The blob sits in no-backup storage and can only be decrypted with the key held in
         * AndroidKeyStore.
         */
        private val file = context.noBackupFilesDir.resolve("headswap-adb-identity.bin")
        private val alias = "headswap.adb.identity.v1"

        private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        private fun key(): SecretKey {
            val store = keyStore()
            (store.getKey(alias, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            return generator.generateKey()
        }

        fun exists(): Boolean = file.exists()

        // Blob layout: version byte (1), 12-byte GCM IV, ciphertext.
        override fun readPrivateKeyPem(): ByteArray? = synchronized(this) {
            // A missing file means no identity: null.
            if (!file.exists()) return null
            val blob = file.readBytes()
            // Minimum 30 = 1 version byte + 12 IV bytes + 16-byte GCM tag + at least 1 ciphertext
            // byte; larger than 16 KiB or another version byte throws IllegalArgumentException.
            require(blob.size in 30..16_384 && blob[0] == 1.toByte()) { "Повреждена сохранённая ADB-идентичность" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag is checked in doFinal, which throws if the blob was altered or the
            // key was replaced.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob.copyOfRange(1, 13)))
            cipher.doFinal(blob.copyOfRange(13, blob.size))
        }

        @Synchronized
        override fun writePrivateKeyPemAtomic(privateKeyPem: ByteArray) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider generates one; cipher.iv is read after init and
            // written right after the version byte.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            // Writing to a temp file, syncing it to disk, then renaming means the main file is
            // either the old blob or the complete new one.
            val temp = file.resolveSibling(file.name + ".tmp")
            temp.outputStream().use { output ->
                output.write(byteArrayOf(1) + cipher.iv + cipher.doFinal(privateKeyPem))
                output.fd.sync()
            }
            // A failed rename throws IllegalStateException; the temp file stays until clear
            // removes it.
            check(temp.renameTo(file)) { "Не удалось сохранить ADB-идентичность" }
        }

        @Synchronized
        override fun clear() {
            file.delete()
            file.resolveSibling(file.name + ".tmp").delete()
            keyStore().deleteEntry(alias)
        }
    }

    private class Operation(
        private val name: String,
        port: Int,
    ) {
        private val started = System.nanoTime()
        /**
         * An invalid port is logged as the word invalid, not as its raw value.
         */
        private val safePort = if (PhoneActivationPolicy.isValidPort(port)) port.toString() else "invalid"
        /**
         * The last exception already logged, used to avoid logging the same failure twice.
         */
        private var logged: AdbAccessException? = null

        @Volatile
        var current: AdbStage = AdbStage.VALIDATE
            private set

        fun stage(value: AdbStage) {
            current = value
            AppLog.detail("${prefix()} result=started")
        }

        fun success() {
            AppLog.i("${prefix()} result=success")
        }

        fun failure(error: Exception, stage: AdbStage = current): AdbAccessException {
            if (error === logged) return error as AdbAccessException
            // Untyped errors at IDENTITY become IDENTITY_FAILURE; at any other stage
            // AdbDiagnostics chooses the reason.
            val typed = error as? AdbAccessException ?: AdbAccessException(
                stage,
                if (stage == AdbStage.IDENTITY) AdbReason.IDENTITY_FAILURE else AdbDiagnostics.classify(error, stage),
            )
            // The logged prefix then shows the stage the error belongs to, e.g. PAIR_CONNECT for a
            // tunnel connect failure raised during the handshake.
            current = typed.stage
            AppLog.e("${prefix()} result=failed reason=${typed.reason} trace=${AdbDiagnostics.safeTrace(error)}")
            logged = typed
            return typed
        }

        private fun prefix(): String {
            // Integer division from nanoseconds, e.g. 2_600_000 ns gives 2 ms.
            val elapsed = (System.nanoTime() - started) / 1_000_000
            return "PHONE adb operation=$name stage=$current port=$safePort elapsedMs=$elapsed"
        }
    }
}
