/*
 * Reads from the package manager which location permissions (fine, coarse, background) the given
 * package holds, and formats them as one log line.
 */
package com.torravel.headswap.carapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Какие гео-разрешения выданы пакету. [describe] — однострочник для лога.
 */
data class CarAppLocation(
    val fine: Boolean,
    val coarse: Boolean,
    val background: Boolean,
) {
    fun describe(): String = "fine=$fine coarse=$coarse фон=$background"

    companion object {
        fun of(ctx: Context, pkg: String): CarAppLocation {
            val pm = ctx.packageManager
            // The check is for pkg, not this app; any result other than PERMISSION_GRANTED counts
            // as false, so each flag is independent of the others.
            fun granted(perm: String) =
                pm.checkPermission(perm, pkg) == PackageManager.PERMISSION_GRANTED
            return CarAppLocation(
                fine = granted(Manifest.permission.ACCESS_FINE_LOCATION),
                coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION),
                background = granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            )
        }
    }
}
