/*
 * Checks for, downloads and installs a newer build of this app. check runs on a worker thread and
 * stores the release it finds in UpdatePrefs, and available compares that release with this build.
 * start asks the user to confirm. Then download fetches the APK into the cache, verify checks it,
 * and install hands it to PackageInstaller, whose answer arrives in InstallResult. While step is
 * not IDLE, a new check or update is not started. step returns to IDLE after a failure or the
 * installer's final answer, and error holds the last failure for the screens to show.
 */
package com.torravel.headswap.update

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import com.torravel.headswap.AppLog
import com.torravel.headswap.BuildConfig
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import com.torravel.headswap.ui.UiText
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

/**
 * Self-update from the project's releases: a check (API, else the `releases/latest` redirect), a
 * banner, and download, checksum and install through Android's package installer. The state
 * ([step], [progress], [error]) is read by the screens on their tick.
 */
object Updater {
    /**
     * step goes IDLE, CHECKING, IDLE for a check, or IDLE, DOWNLOADING, INSTALLING, IDLE for an
     * update. Worker threads and the installer's receiver write it, and the screens read it.
     */
    enum class Step { IDLE, CHECKING, DOWNLOADING, INSTALLING }

    @Volatile var step = Step.IDLE
        private set
    /** Download progress, percent. */
    @Volatile var progress = 0
        private set
    @Volatile var error: UiText? = null
        private set

    /**
     * The install result comes back on this action. The receiver is registered as not exported,
     * and the intent is limited to this package.
     */
    private const val ACTION_INSTALLED = "com.torravel.headswap.UPDATE_INSTALLED"

    /** When the last check failed; a background check waits [UpdateLogic.RETRY_MS] after it. */
    @Volatile private var failedAt = 0L

    /** On resume: a background check when one is due. */
    fun maybeCheck(activity: Activity) {
        val prefs = UpdatePrefs(activity)
        val now = System.currentTimeMillis()
        // Checks only when two conditions both hold. shouldCheck must approve, based on the
        // enabled flag and the last successful check. RETRY_MS must also have passed since the
        // last failure. failedAt is kept only in memory, so it resets with the process.
        if (UpdateLogic.shouldCheck(prefs.enabled, prefs.lastCheck, now) && now - failedAt >= UpdateLogic.RETRY_MS)
            check(activity, false)
    }

    /** Looks for a newer release on a worker thread; a failure is shown on screen, [force] first clears the last one. */
    fun check(ctx: Context, force: Boolean, then: (UpdateLogic.Release?) -> Unit = {}) {
        val app = ctx.applicationContext
        // When a check or update is already running, this returns at once and then is never
        // called.
        if (step != Step.IDLE) return
        step = Step.CHECKING
        if (force) error = null
        Thread({
            val prefs = UpdatePrefs(app)
            val rel = try {
                // A successful check saves the release and the check time and clears any earlier
                // error.
                latest(app).also { prefs.save(it); prefs.lastCheck = System.currentTimeMillis(); error = null }
            } catch (e: Exception) {
                AppLog.e("обновление: проверка не удалась: ${e.javaClass.simpleName}: ${e.message}")
                // A Failure brings its own text, and any other exception shows the generic check
                // error. failedAt starts the RETRY_MS pause used by maybeCheck.
                error = UiText.res((e as? Failure)?.text ?: R.string.upd_err_check)
                failedAt = System.currentTimeMillis()
                null
            }
            step = Step.IDLE
            AppLog.i("обновление: последняя версия ${rel?.version ?: "?"}, у нас ${BuildConfig.VERSION_NAME}")
            // then receives available(app), not rel. So after a failed check it can still get a
            // newer release that was saved earlier.
            then(available(app))
        }, "update-check").start()
    }

    /** From the diagnostics: check now and offer the update at once. */
    fun checkAndUpdate(host: Activity) = check(host, true) { rel ->
        if (rel != null) host.runOnUiThread { start(host) }
        else if (error == null) error = UiText.res(R.string.upd_err_not_newer)
    }

    /** The stored release when it is newer than this build. */
    fun available(ctx: Context): UpdateLogic.Release? =
        UpdatePrefs(ctx).release()?.takeIf { UpdateLogic.isNewer(it.version, BuildConfig.VERSION_NAME) }

    /** The home screen's banner: an available release the user has not dismissed. */
    fun banner(ctx: Context): UpdateLogic.Release? =
        available(ctx)?.takeIf { it.version != UpdatePrefs(ctx).dismissed }

    /**
     * Hides the banner for this version only. A later version shows the banner again, because it
     * no longer matches the stored dismissed version.
     */
    fun dismiss(ctx: Context, version: String) { UpdatePrefs(ctx).dismissed = version }

    /** Confirms, then downloads, checks and installs the available release. */
    fun start(host: Activity) {
        val rel = available(host) ?: return
        if (step != Step.IDLE) return
        // Without permission to install unknown apps, the dialog only opens that setting for this
        // package. The update does not start, so start has to be called again afterwards.
        if (!host.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(host, R.style.Theme_Headswap_Dialog)
                .setTitle(R.string.upd_unknown_title)
                .setMessage(R.string.upd_unknown_message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    host.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${host.packageName}")))
                }
                .setNegativeButton(R.string.upd_later, null)
                .show()
            return
        }
        // Example: a size of 5242880 bytes shows as 5120 KiB. A release with no known size, such
        // as one built from the redirect with size -1, shows the no-size text instead.
        val size = if (rel.size > 0) "${host.getString(R.string.upd_dialog_size)}: ${rel.size / 1024} KiB"
            else host.getString(R.string.upd_dialog_no_size)
        // Empty notes are left out, and the bridge warning is added only while the bridge is
        // running. The parts are separated by a blank line.
        val msg = listOfNotNull(
            rel.notes.ifEmpty { null }, size,
            if (CarLifeState.running) host.getString(R.string.upd_dialog_bridge) else null,
        ).joinToString("\n\n")
        AlertDialog.Builder(host, R.style.Theme_Headswap_Dialog)
            .setTitle(host.getString(R.string.upd_dialog_title) + " " + rel.version)
            .setMessage(msg)
            .setPositiveButton(R.string.upd_btn_update_now) { _, _ -> download(host.applicationContext, rel) }
            .setNegativeButton(R.string.upd_later, null)
            .show()
    }

    /**
     * step is set to DOWNLOADING before the thread starts, so a second start or check sees that it
     * is busy straight away.
     */
    private fun download(app: Context, rel: UpdateLogic.Release) {
        step = Step.DOWNLOADING
        progress = 0
        error = null
        Thread({
            val file = File(app.cacheDir, "update.apk")
            // failure is verify's error text, or upd_err_download when fetching or hashing throws
            // an IOException. null means the file passed.
            val failure = try {
                fetch(url(app, rel.apkUrl), file)
                verify(app, rel, file)
            } catch (e: IOException) {
                AppLog.e("обновление: загрузка не удалась: ${e.message}")
                R.string.upd_err_download
            }
            // On failure, the partial or rejected file is deleted and step goes back to IDLE. On
            // success, install takes over and step stays busy.
            if (failure != null) {
                file.delete()
                error = UiText.res(failure)
                step = Step.IDLE
            } else {
                install(app, file)
            }
        }, "update-download").start()
    }

    /** null when [file] is the release's app, else the error's text. */
    private fun verify(app: Context, rel: UpdateLogic.Release, file: File): Int? {
        // Checks the size when the release knows it, then the SHA-256 when it has one, and finally
        // the archive's package name, which must match this app's. A release built from the
        // redirect has size -1 and no checksum, so only the package name is checked for it.
        if (rel.size > 0 && file.length() != rel.size) return R.string.upd_err_incomplete
        if (rel.sha256 != null && sha256(file) != rel.sha256) return R.string.upd_err_checksum
        val info = app.packageManager.getPackageArchiveInfo(file.path, 0)
        return if (info?.packageName == app.packageName) null else R.string.upd_err_not_apk
    }

    private fun install(app: Context, file: File) {
        step = Step.INSTALLING
        try {
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val id = installer.createSession(params)
            // The APK is copied into the session with its exact length. The result receiver is
            // registered before commit, so it is already listening when the installer answers.
            installer.openSession(id).use { s ->
                s.openWrite("update.apk", 0, file.length()).use { out -> file.inputStream().use { it.copyTo(out) } }
                app.registerReceiver(InstallResult(), IntentFilter(ACTION_INSTALLED), Context.RECEIVER_NOT_EXPORTED)
                // The session id as request code gives each session its own PendingIntent.
                // FLAG_MUTABLE lets the installer add the status extras to the intent.
                val pi = PendingIntent.getBroadcast(app, id, Intent(ACTION_INSTALLED).setPackage(app.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                s.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            // Any failure while creating, writing or committing the session ends here with the
            // generic install error.
            AppLog.e("обновление: установка не удалась: ${e.javaClass.simpleName}: ${e.message}")
            error = UiText.res(R.string.upd_err_install)
            step = Step.IDLE
        }
    }

    /** The installer's answer: a confirmation to show, or the end of the install. */
    private class InstallResult : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            // PENDING_USER_ACTION is not the end. The installer's confirmation screen is started
            // as a new task, and the receiver stays registered for the final answer.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                return
            }
            // Every other status is final, so the receiver unregisters itself from the application
            // context it was registered on.
            ctx.applicationContext.unregisterReceiver(this)
            AppLog.i("обновление: установщик ответил $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            // Success clears error, and a conflict gets its own text. Any other status, including
            // a missing one read as STATUS_FAILURE, gets the generic install error.
            error = when (status) {
                PackageInstaller.STATUS_SUCCESS -> null
                PackageInstaller.STATUS_FAILURE_CONFLICT -> UiText.res(R.string.upd_err_conflict)
                else -> UiText.res(R.string.upd_err_install)
            }
            step = Step.IDLE
        }
    }

    /** The latest release: from the API, else from the `releases/latest` redirect. */
    private fun latest(app: Context): UpdateLogic.Release = try {
        // Parses the API's JSON: the tag, then each asset's name, URL, size (-1 when absent) and
        // digest (null when empty). pickApk then chooses the APK that matches the version.
        val json = JSONObject(String(get(url(app, UpdateLogic.API_LATEST)).use { it.readBytes() }))
        val tag = json.getString("tag_name")
        val version = UpdateLogic.versionFromTag(tag)
        val list = json.optJSONArray("assets")
        val assets = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }.map {
            UpdateLogic.Asset(it.getString("name"), it.getString("browser_download_url"),
                it.optLong("size", -1L), it.optString("digest").ifEmpty { null })
        }
        val apk = UpdateLogic.pickApk(assets, version) ?: throw Failure(R.string.upd_err_no_apk)
        UpdateLogic.Release(version, tag, apk.url, apk.size, UpdateLogic.sha256(apk.digest),
            UpdateLogic.notes(json.optString("body")), json.optString("html_url").ifEmpty { UpdateLogic.tagPage(tag) })
    } catch (e: Failure) {
        // Failure is rethrown here so that the redirect fallback below does not catch it.
        throw e
    } catch (e: Exception) {
        AppLog.i("обновление: API не ответил (${e.javaClass.simpleName}), читаю redirect")
        // Any other error falls back to the latest-release page with redirects turned off. A 3xx
        // Location header gives the tag. The release built from it has no size, checksum or notes,
        // and its APK URL is built from the tag.
        val c = open(url(app, UpdateLogic.PAGE_LATEST)).apply { instanceFollowRedirects = false }
        // responseCode connects, so an unreachable host fails here as a failed check.
        val tag = (if (c.responseCode in 300..399) UpdateLogic.tagFromLocation(c.getHeaderField("Location")) else null)
            .also { c.disconnect() } ?: throw Failure(R.string.upd_err_no_release)
        val version = UpdateLogic.versionFromTag(tag)
        UpdateLogic.Release(version, tag, UpdateLogic.assetUrl(tag, version), -1L, null, "", UpdateLogic.tagPage(tag))
    }

    /** A check that ended with a known reason, shown as [text]. */
    private class Failure(val text: Int) : IOException()

    /** [u] on the update server set in [UpdatePrefs.server], when one is set. */
    private fun url(app: Context, u: String): String =
        UpdatePrefs(app).server?.let { it.trimEnd('/') + URI(u).rawPath } ?: u

    /**
     * Allows 15 s to connect and 30 s to read, and sends a User-Agent with the app's version.
     */
    private fun open(u: String) = (URL(u).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("User-Agent", "headswap/${BuildConfig.VERSION_NAME}")
    }

    /**
     * Any status other than 200 throws an IOException. The caller closes the stream it gets back.
     */
    private fun get(u: String) = open(u).let { c ->
        if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode} $u")
        c.inputStream
    }

    /**
     * Copies the body in 64 KiB chunks and updates progress after each one when the server sent a
     * length. Example: with a total of 2000000 and 1048576 done, progress is 52. With no length,
     * progress stays at 0 until the end sets it to 100.
     */
    private fun fetch(u: String, to: File) {
        val c = open(u)
        if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode} $u")
        val total = c.contentLengthLong
        var done = 0L
        c.inputStream.use { input ->
            to.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) progress = (done * 100 / total).toInt()
                }
            }
        }
        progress = 100
    }

    /**
     * Lowercase hex with two digits per byte, in the same form as the release's sha256 string it
     * is compared with.
     */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
