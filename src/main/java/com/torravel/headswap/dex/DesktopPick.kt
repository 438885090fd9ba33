/*
 * Builds the list of apps Desktop may target. installed() asks the package manager for LAUNCHER
 * and HOME activities and passes the launcher entries through DesktopAppCatalog.select with the
 * app's own package name. options() then keeps entries whose key is among the HOME strings, one
 * per package. isComponent checks the shape of a stored component string, and selected() maps a
 * stored component back to an option by package. A failed query is logged and yields an empty list
 * or set, so the result is then empty.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.content.Intent
import com.torravel.headswap.AppLog
import com.torravel.headswap.desktop.DesktopAppCatalog
import com.torravel.headswap.launcher.AppRef

/**
 * Выбор цели для Desktop: только приложения каталога, чьи активности одновременно
 * являются HOME-компонентами.
 */
object DesktopPick {
    /** Записи каталога, чей ключ есть среди HOME-компонентов, по одной на пакет. */
    fun options(catalog: List<DesktopAppCatalog.Entry>, homeKeys: Set<String>): List<DesktopAppCatalog.Entry> =
        catalog.filter { it.key in homeKeys }.distinctBy { it.packageName }

    /**
     * A null value returns false here; "a/b" passes, while "a/", "/b" and a string without a slash
     * fail.
     */
    fun isComponent(value: String?): Boolean {
        val slash = value?.indexOf('/') ?: return false
        return slash > 0 && slash < value.length - 1
    }

    /**
     * Only the parsed package is matched, so the class part of a stored component does not affect
     * which option is returned.
     */
    fun selected(component: String?, options: List<DesktopAppCatalog.Entry>): DesktopAppCatalog.Entry? =
        if (component == null) null else AppRef.parse(component)?.pkg?.let { pkg -> options.firstOrNull { it.packageName == pkg } }

    fun installed(context: Context): List<DesktopAppCatalog.Entry> {
        val pm = context.packageManager
        val launchers = runCatching {
            @Suppress("DEPRECATION")
            val rows = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
            )
            rows.mapNotNull { resolve ->
                val info = resolve.activityInfo ?: return@mapNotNull null
                // If loading the label throws, the package name becomes the label.
                DesktopAppCatalog.Entry(
                    packageName = info.packageName,
                    className = info.name,
                    label = runCatching { resolve.loadLabel(pm).toString() }
                        .getOrElse { info.packageName },
                    enabled = info.applicationInfo.enabled,
                    exported = info.exported
                )
            }
        }.getOrElse { error ->
            // Отказ резолва не пробрасывается: остаётся пустой список.
            AppLog.i("DESKTOP лаунчеры: LAUNCHER ${error.javaClass.simpleName}", false)
            emptyList()
        }
        // HOME keys take the form package/class, the form options() matches entry keys against.
        val homeKeys = runCatching {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
                .asSequence()
                .mapNotNull { it.activityInfo?.let { info -> "${info.packageName}/${info.name}" } }
                .toHashSet()
        }.getOrElse { error ->
            AppLog.i("DESKTOP лаунчеры: HOME ${error.javaClass.simpleName}", false)
            emptySet()
        }
        return options(DesktopAppCatalog.select(launchers, context.packageName), homeKeys)
    }
}
