/*
 * Sets a display's IME policy to LOCAL through the window manager binder, which it gets by
 * reflection from ServiceManager and IWindowManager.Stub. available checks the permission first,
 * then api, which touches all three lazy reflection values and turns any failure into false.
 * enable writes the policy only when it differs, then reads it back to confirm.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import java.lang.reflect.InvocationTargetException

internal object DisplayIme {
    /**
     * The policy value that enable writes and expects to read back.
     */
    private const val LOCAL = 0
    const val PERMISSION = "android.permission.INTERNAL_SYSTEM_WINDOW"

    private val wmType by lazy { Class.forName("android.view.IWindowManager") }
    private val windowManager by lazy {
        val service = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "window")
        Class.forName("android.view.IWindowManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, service)
            .let { checkNotNull(it) }
    }
    private val getPolicy by lazy {
        wmType.getMethod("getDisplayImePolicy", Int::class.javaPrimitiveType!!)
    }
    private val setPolicy by lazy {
        wmType.getMethod(
            "setDisplayImePolicy",
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
        )
    }
    /**
     * The result is cached, so a failed probe stays false for the life of the process.
     */
    private val api by lazy {
        try {
            windowManager
            getPolicy
            setPolicy
            true
        } catch (error: Exception) {
            false
        } catch (error: LinkageError) {
            false
        }
    }

    /**
     * The && short-circuits, so no reflection is tried without the permission.
     */
    fun available(context: Context): Boolean =
        context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED && api

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun enable(id: Int) {
        require(id > 0) { "Клавиатуру основного экрана не трогаем" }
        // These calls go through Method.invoke, so framework errors arrive wrapped in
        // InvocationTargetException, as the annotation declares. The result is boxed and compared
        // with equals.
        if (getPolicy(windowManager, id) != LOCAL) {
            setPolicy(windowManager, id, LOCAL)
            check(getPolicy(windowManager, id) == LOCAL) {
                "Android не применил клавиатуру к дисплею $id"
            }
        }
    }
}
