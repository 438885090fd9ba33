/*
 * Abstracts a process-owned display so callers can resize and release it without knowing what
 * backs it.
 */
package com.torravel.headswap.dex

import android.os.RemoteException
import android.view.Display

/** Виртуальный дисплей, которым владеет процесс. */
interface OwnedDisplay {
    val display: Display
    fun resize(width: Int, height: Int, density: Int)

    @Throws(RemoteException::class)
    fun release()
}
