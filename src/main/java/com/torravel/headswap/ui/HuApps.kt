/*
 * Finds Android Auto apps on the device, merges them with a fixed catalog, and opens or downloads
 * them. detect calls scan, which queries the PackageManager for projection services and
 * CAR_LAUNCHER activities and records each package's system flag and installer. select then drops
 * our own package, system apps and Play installs, and adds any catalog apps that are installed.
 * Catalog apps still missing come back as available. The object holds no state, so calls can come
 * in any order.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build

import com.torravel.headswap.AppLog
import com.torravel.headswap.R

/** Поиск, скачивание и запуск приложений для Android Auto. */
object HuApps {

    /**
     * Category for activities that scan looks up next to the projection services.
     */
    private const val CATEGORY_CAR_LAUNCHER = "android.intent.category.CAR_LAUNCHER"
    private const val CATEGORY_PROJECTION = "com.google.android.gms.car.category.CATEGORY_PROJECTION"
    /**
     * select compares each candidate's installer with this package name and leaves out those that
     * match.
     */
    const val PLAY_INSTALLER = "com.android.vending"

    /**
     * select filters this list, so its order is the order of the available apps. An app left at
     * minSdk 0 is never marked unsupported.
     */
    val CATALOG = listOf(
        HuApp("Fermata Auto",
            "me.aap.fermata.auto.dear.google.why",
            "https://dev1.example/Fermata/releases",
            R.string.apps_fermata_desc),
        HuApp("ParkedTube",
            "dev.codex.aaparkedyoutube",
            "https://dev2.example/ParkedTube/releases",
            R.string.apps_parkedtube_desc,
            R.string.apps_aabrowser_req,
            minSdk = 35),
        HuApp("AABrowser",
            "com.example.aabrowser",
            "https://dev3.example/AABrowser/releases",
            R.string.apps_aabrowser_desc,
            R.string.apps_aabrowser_req,
            minSdk = 35),
    )

    /** Приложение каталога: установлено ли и поддерживается ли данным SDK. */
    fun status(app: HuApp, isInstalled: (String) -> Boolean, sdkInt: Int): HuAppStatus =
        HuAppStatus(isInstalled(app.pkg), sdkInt < app.minSdk)

    /**
     * Установленные: найденные кандидаты (кроме нашего, системных и поставленных из Play)
     * плюс установленные из каталога. Доступные: остальные приложения каталога.
     */
    fun select(candidates: List<AppCandidate>, selfPkg: String, catalog: List<HuApp>,
               isInstalled: (String) -> Boolean): AppsSelection {
        // LinkedHashSet keeps the order packages were first seen and drops repeats, so a catalog
        // app that scan also found appears once, at its scan position.
        val found = LinkedHashSet<String>()
        for (c in candidates) {
            // isSystem also covers updated system apps.
            if (c.pkg == selfPkg || c.isSystem) continue
            // A null installer, which is unknown or a failed lookup, does not match, so those
            // candidates stay in the list.
            if (c.installer == PLAY_INSTALLER) continue
            found.add(c.pkg)
        }
        // isInstalled only checks that a package is present, so a catalog app installed from Play,
        // which was dropped above, is added back here.
        for (a in catalog) if (isInstalled(a.pkg)) found.add(a.pkg)
        val installed = found.toList()
        // Example: if only Fermata is installed, installed is its package and available is
        // ParkedTube and AABrowser.
        val available = catalog.filter { it.pkg !in found }
        return AppsSelection(installed, available)
    }

    /** Находит установленные приложения для AA и недостающие из каталога. */
    fun detect(ctx: Context): AppsSelection = select(scan(ctx.packageManager),
        ctx.packageName, CATALOG) { isInstalled(ctx, it) }

    /** Приложения с сервисом проекции AA или активностью CAR_LAUNCHER, без повторов. */
    private fun scan(pm: PackageManager): List<AppCandidate> {
        val aaIntent = Intent("android.intent.action.MAIN")
            .addCategory(CATEGORY_PROJECTION)
        val launchIntent = Intent("android.intent.action.MAIN")
            .addCategory(CATEGORY_CAR_LAUNCHER)

        val raw = ArrayList<ApplicationInfo>()
        // Both queries share one try. If the service query throws, the activity query never runs
        // and raw keeps what was gathered, possibly nothing.
        try {
            // From SDK 33 the ResolveInfoFlags overload is used. Both branches pass no flags.
            val resolves: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= 33)
                pm.queryIntentServices(aaIntent, PackageManager.ResolveInfoFlags.of(0L))
            else @Suppress("DEPRECATION") pm.queryIntentServices(aaIntent, 0)
            for (r in resolves) r.serviceInfo?.applicationInfo?.let { raw.add(it) }

            val activities: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= 33)
                pm.queryIntentActivities(launchIntent, PackageManager.ResolveInfoFlags.of(0L))
            else @Suppress("DEPRECATION") pm.queryIntentActivities(launchIntent, 0)
            for (r in activities) r.activityInfo?.applicationInfo?.let { raw.add(it) }
        } catch (e: Exception) {
            AppLog.e("Поиск приложений для AA не удался: ${e.message}")
        }
        // distinctBy keeps the first entry, so an app with both a service and an activity becomes
        // one candidate.
        return raw.distinctBy { it.packageName }
            .map { ai ->
                AppCandidate(
                    pkg = ai.packageName,
                    isSystem = (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0,
                    installer = installerOf(pm, ai.packageName),
                )
            }
    }

    /**
     * From SDK 30 getInstallSourceInfo is used. Any exception gives null, which select treats as
     * not from Play.
     */
    private fun installerOf(pm: PackageManager, pkg: String): String? = try {
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
    } catch (e: Exception) { null }

    /**
     * Only NameNotFoundException is caught. Other exceptions reach the caller.
     */
    fun isInstalled(ctx: Context, pkg: String): Boolean =
        try { ctx.packageManager.getPackageInfo(pkg, 0); true }
        catch (e: PackageManager.NameNotFoundException) { false }

    /** Приложение каталога: установлено ли и поддерживается ли системой. */
    fun status(ctx: Context, app: HuApp): HuAppStatus =
        status(app, { isInstalled(ctx, it) }, Build.VERSION.SDK_INT)

    /**
     * Returns null when the package has no launch activity. FLAG_ACTIVITY_NEW_TASK lets the intent
     * start from a context that is not an Activity.
     */
    fun launchIntent(ctx: Context, pkg: String): Intent? =
        ctx.packageManager.getLaunchIntentForPackage(pkg)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * A failure to open the URL is only logged. The caller is not told.
     */
    fun download(ctx: Context, app: HuApp) {
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Exception) { AppLog.e("${app.name}: браузер не открылся: ${e.message}") }
    }

    /**
     * Does nothing and logs nothing when there is no launch intent.
     */
    fun open(ctx: Context, pkg: String) {
        try { launchIntent(ctx, pkg)?.let { ctx.startActivity(it) } }
        catch (e: Exception) { AppLog.e("$pkg: не запустился: ${e.message}") }
    }
}
