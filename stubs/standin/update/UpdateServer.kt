// Stand-in for the release host the Updater checks (an outside server): on this machine it serves one latest release of
// the app, built from an APK file it is given: the release API's JSON, the `releases/latest` redirect and the file.
package standin.update

import com.sun.net.httpserver.HttpServer
import com.torravel.headswap.update.UpdateLogic
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServer(private val version: String, private val apk: File, private val notes: String = "", port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val repo = "/" + UpdateLogic.REPO
    private val tag = "v$version"
    private val name = "headswap-$version.apk"

    /** Base URL to set as the Updater's update server. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Whether the release API answers; off, the Updater falls back to the redirect. */
    @Volatile var apiUp = true

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.rawPath
            println("UPDATE-SERVER ${ex.requestMethod} $path")
            val (code, type, body) = when (path) {
                "/repos$repo/releases/latest" -> if (apiUp) Triple(200, "application/json", release().toByteArray()) else Triple(503, "text/plain", ByteArray(0))
                "$repo/releases/latest" -> {
                    ex.responseHeaders.add("Location", "$url$repo/releases/tag/$tag")
                    Triple(302, "text/plain", ByteArray(0))
                }
                "$repo/releases/download/$tag/$name" -> Triple(200, "application/vnd.android.package-archive", apk.readBytes())
                else -> Triple(404, "text/plain", ByteArray(0))
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
            ex.close()
        }
    }

    private fun release(): String {
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val asset = org.json.JSONObject().put("name", name).put("size", bytes.size)
            .put("browser_download_url", "$url$repo/releases/download/$tag/$name").put("digest", "sha256:$sha")
        return org.json.JSONObject().put("tag_name", tag).put("body", notes).put("html_url", "$url$repo/releases/tag/$tag")
            .put("assets", org.json.JSONArray().put(asset)).toString()
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    companion object {
        /** By hand: `UpdateServer <version> <apk> [port]`. */
        @JvmStatic fun main(args: Array<String>) {
            val s = UpdateServer(args[0], File(args[1]), port = args.getOrNull(2)?.toInt() ?: 0).start()
            println("UPDATE-SERVER ${s.url} serves ${args[0]}")
        }
    }
}
