/*
 * Sets out the runtime operations the desktop code needs: creating a top-level or child display
 * backed by a Surface, launching the desktop or an app into a display, querying a child display's
 * tasks and packages, and injecting input events.
 */
package com.torravel.headswap.dex

import android.os.IBinder
import android.os.RemoteException
import android.view.InputEvent
import android.view.Surface

internal interface DesktopRuntimeAccess {
    fun createDisplay(surface: Surface, width: Int, height: Int, density: Int, mode: Int): OwnedDisplay
    fun createChildDisplay(surface: Surface, width: Int, height: Int, density: Int): OwnedDisplay

    /**
     * Register, resize and unregister have empty default bodies, so an implementation must supply
     * only display creation, launching, task queries and injection.
     */
    @Throws(RemoteException::class)
    fun registerParentDisplay(id: Int, token: IBinder, width: Int, height: Int) {}
    @Throws(RemoteException::class)
    fun registerChildDisplay(
        parentId: Int,
        id: Int,
        token: IBinder,
        width: Int,
        height: Int
    ) {}
    fun resizeRegisteredDisplay(id: Int, token: IBinder, width: Int, height: Int) {}
    @Throws(RemoteException::class)
    fun unregisterDisplay(id: Int, token: IBinder) {}
    fun launchDesktop(mode: Int, id: Int)
    fun launchChild(parentId: Int, id: Int, packageName: String, className: String)
    fun childTaskState(id: Int, packageName: String): Int
    fun childFullscreen(id: Int, packageName: String): Int
    fun childTaskPackages(id: Int): List<String>?
    fun inject(event: InputEvent, id: Int, actionButton: Int = 0)
}
