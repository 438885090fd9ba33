/*
 * Reports whether delegated desktop access is usable and forwards activation leases to one shared
 * DelegatedBootstrapState. status requires API 33 or later and an active lease before it checks
 * the four required permissions. A lease held without those permissions therefore reports
 * PERMISSION_LOST. Callers pair begin with end around an activation, and requestStop runs the
 * lease's stop callback.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object DelegatedDesktopAccess {
    enum class Status { INACTIVE, PERMISSION_LOST, READY }

    const val PROTOCOL = 1
    const val MIN_SDK = 33
    const val LOG_TAG = "HeadSwapDelegated"
    const val ADD_TRUSTED_DISPLAY = "android.permission.ADD_TRUSTED_DISPLAY"
    const val ADD_ALWAYS_UNLOCKED_DISPLAY = "android.permission.ADD_ALWAYS_UNLOCKED_DISPLAY"
    const val INJECT_EVENTS = "android.permission.INJECT_EVENTS"
    const val REAL_GET_TASKS = "android.permission.REAL_GET_TASKS"
    const val MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL"

    private val bootstrap = DelegatedBootstrapState()

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= MIN_SDK

    fun status(context: Context): Status = when {
        // Once stop is requested or no lease is held, the result is INACTIVE even if the
        // permissions are still granted.
        !isSupported() || !bootstrap.isActive() -> Status.INACTIVE
        hasPermissions(context) -> Status.READY
        else -> Status.PERMISSION_LOST
    }

    fun isReady(context: Context): Boolean = status(context) == Status.READY

    /**
     * All four permissions must be granted, and any exception from the checks counts as not
     * granted.
     */
    fun hasPermissions(context: Context): Boolean = isSupported() && runCatching {
        context.checkSelfPermission(ADD_TRUSTED_DISPLAY) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(INJECT_EVENTS) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(REAL_GET_TASKS) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(MEDIA_CONTENT_CONTROL) == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * The always-unlocked display permission is checked apart from hasPermissions, so READY does
     * not depend on it.
     */
    fun canKeepUnlocked(context: Context): Boolean = isSupported() && runCatching {
        context.checkSelfPermission(ADD_ALWAYS_UNLOCKED_DISPLAY) == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    internal fun begin(stop: () -> Unit): DelegatedBootstrapState.Lease = bootstrap.begin(stop)
    internal fun end(lease: DelegatedBootstrapState.Lease) = bootstrap.end(lease)

    fun requestStop(): Boolean = bootstrap.requestStop()
}
