/*
 * Forwards the desktop readiness check to DelegatedDesktopAccess.
 */
package com.torravel.headswap.dex

import android.content.Context

object DesktopAccess {
    fun isReady(context: Context): Boolean = DelegatedDesktopAccess.isReady(context)
}
