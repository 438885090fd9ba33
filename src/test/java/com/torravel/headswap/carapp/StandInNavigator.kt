package com.torravel.headswap.carapp

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.navigator.NavigatorApp
import standin.navigator.NavigatorService

/** Installs the stand-in navigator in Robolectric's package manager and answers binds to its service with its binder. */
fun installNavigator(app: Application, versionCode: Long = 3, minApi: Int = 1): NavigatorApp {
    val cn = ComponentName(NavigatorService.PACKAGE, NavigatorService::class.java.name)
    val info = ApplicationInfo().apply { packageName = cn.packageName }
    val service = ServiceInfo().apply {
        packageName = cn.packageName; name = cn.className; exported = true; enabled = true; applicationInfo = info
    }
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = cn.packageName; applicationInfo = info; longVersionCode = versionCode
    })
    pm.addOrUpdateService(service)
    pm.addIntentFilterForService(cn, IntentFilter(CarAppCatalog.ACTION).apply { addCategory(CarAppCatalog.CATEGORY_NAVIGATION) })
    val binder = NavigatorApp(minApi)
    shadowOf(app).setComponentNameAndServiceForBindService(cn, binder)
    return binder
}

/** Runs the main looper (where binds are answered) until [done] holds, for at most five seconds. */
fun awaitCar(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
