package com.torravel.headswap.carapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.torravel.headswap.AppLog

/**
 * Каталог навигаторов для хоста: поиск сервисов CarApp категории навигации
 * и проверка, можно ли поднимать их сейчас.
 */
object CarAppCatalog {
    const val ACTION = "androidx.car.app.CarAppService"
    const val CATEGORY_NAVIGATION = "androidx.car.app.category.NAVIGATION"

    /** Общая память вердиктов для всех вызовов. */
    val verdicts = CarAppVerdicts()

    /** Все провайдеры-навигаторы установленных приложений, по пакету. */
    fun navigators(ctx: Context): Map<String, CarAppTarget> {
        val pm = ctx.packageManager
        val services = try {
            pm.queryIntentServices(
                Intent(ACTION).addCategory(CATEGORY_NAVIGATION),
                PackageManager.GET_META_DATA,
            )
        } catch (e: Exception) {
            // Список получить не удалось — показываем пустой, без падения.
            AppLog.i("CARAPP поиск навигаторов не удался: ${e.javaClass.simpleName}: ${e.message}", false)
            emptyList()
        }
        return services
            .mapNotNull { resolved ->
                val info = resolved.serviceInfo ?: return@mapNotNull null
                // Only exported, enabled services qualify, since other apps cannot bind a service
                // that is not exported.
                val candidate = info.takeIf { it.exported && it.enabled } ?: return@mapNotNull null
                CarAppTarget(
                    pkg = candidate.packageName,
                    service = candidate.name,
                    versionCode = runCatching {
                        // If this lookup fails, for example because the package vanished after the
                        // query, version 0 is used and the entry is kept.
                        pm.getPackageInfo(candidate.packageName, 0).longVersionCode
                    }.getOrDefault(0L),
                    permission = candidate.permission,
                )
            }
            .let { CarAppPick.targets(it, ctx.packageName) }
    }

    /**
     * Цель пакета, если её можно запускать сейчас: нет запрета по вердиктам
     * и у хоста есть разрешение, которого требует сервис.
     */
    fun usable(ctx: Context, pkg: String): CarAppTarget? {
        // Each call queries the package manager again, and an unknown package gives null.
        val target = navigators(ctx)[pkg] ?: return null
        if (verdicts.refusal(target) != null) return null
        // У сервиса может быть своё разрешение; без него хост не поднимаем.
        val permission = target.permission
        // A null permission means the service demands none, so only a declared permission is
        // checked.
        if (permission != null && ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            AppLog.i("CARAPP $pkg: сервис требует $permission, хост не поднимаем", false)
            // This goes into the shared verdicts used by every caller.
            verdicts.refuse(target, CarAppRefusal.PERMISSION)
            return null
        }
        return target
    }
}
