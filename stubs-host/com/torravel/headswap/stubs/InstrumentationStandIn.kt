// Stand-in for Android's part of `am instrument` (the activity manager and the shell's UiAutomation connection, which
// Robolectric lacks): it starts the named instrumentation in this process, the app's main process, with the given
// arguments and hands its status bundles to am's watcher; adopting the shell's permission identity grants the app
// those permissions, dropping it takes them back; its finish hands the result to am's watcher. PhoneAdbd calls it; register
// [ShellPermissions] and [Finish] as shadows.
package com.torravel.headswap.stubs

import adbd.PhoneAdbd
import android.app.ActivityThread
import android.app.IInstrumentationWatcher
import android.app.Instrumentation
import android.app.UiAutomation
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityThread
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowUiAutomation
import org.robolectric.util.reflector.Reflector.reflector

object InstrumentationStandIn : PhoneAdbd.Instrumentations {
    override fun start(
        component: String,
        arguments: Map<String, String>,
        watcher: (Map<String, String>, Int, Boolean) -> Unit,
    ): Boolean {
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName.unflattenFromString(component) ?: return false
        // Only an instrumentation that the app's manifest declares is started.
        val declared = app.packageManager.getPackageInfo(name.packageName, PackageManager.GET_INSTRUMENTATION).instrumentation
        if (declared.orEmpty().none { it.name == name.className && it.targetPackage == app.packageName }) return false
        val instrumentation = Class.forName(name.className).getDeclaredConstructor().newInstance() as Instrumentation
        fun Bundle?.toMap() = this?.let { b -> b.keySet().associateWith { b.get(it).toString() } }.orEmpty()
        val link = object : IInstrumentationWatcher.Stub() {
            override fun instrumentationStatus(name: ComponentName?, code: Int, results: Bundle?) = watcher(results.toMap(), code, false)
            override fun instrumentationFinished(name: ComponentName?, code: Int, results: Bundle?) = watcher(results.toMap(), code, true)
        }
        running = name to link
        // The app's main thread binds the instrumentation, as it binds the application.
        return Handler(Looper.getMainLooper()).post {
            reflector(ShadowInstrumentation.InstrumentationReflector::class.java, instrumentation)
                .init(RuntimeEnvironment.getActivityThread() as ActivityThread, app, app, name, link, null)
            instrumentation.onCreate(Bundle().apply { arguments.forEach(::putString) })
        }
    }

    /** The instrumentation running in the app's process and am's watcher of it. */
    @Volatile private var running: Pair<ComponentName, IInstrumentationWatcher>? = null

    /** An instrumentation's finish, as the app's thread reports it to the activity manager: its result goes to am's watcher. */
    @Implements(ActivityThread::class)
    class Finish : ShadowActivityThread() {
        @Implementation
        fun finishInstrumentation(resultCode: Int, results: Bundle?) {
            running?.let { (name, watcher) -> running = null; watcher.instrumentationFinished(name, resultCode, results) }
        }
    }

    @Implements(UiAutomation::class)
    class ShellPermissions : ShadowUiAutomation() {
        private var adopted: Array<out String> = emptyArray()

        @Implementation
        fun adoptShellPermissionIdentity(vararg permissions: String) {
            adopted = permissions
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        }

        @Implementation
        fun dropShellPermissionIdentity() = shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*adopted)
    }
}
