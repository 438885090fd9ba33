/*
 * Presents a display created through the delegated-input gateway as an OwnedDisplay, forwarding
 * resize and release to the gateway by display id.
 */
package com.torravel.headswap.dex

import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.RemoteException
import android.view.Display

class GatewayDisplay(
    private val gateway: IDelegatedInputGateway,
    private val id: Int,
    private val owner: Binder,
    displays: DisplayManager
) : OwnedDisplay {
    /**
     * Construction throws IllegalStateException if DisplayManager does not know the id.
     */
    override val display: Display =
        checkNotNull(displays.getDisplay(id)) { "Экран виртуального устройства не найден" }

    override fun resize(width: Int, height: Int, density: Int) {
        gateway.resizeDeviceDisplay(id, width, height, density)
    }

    @Throws(RemoteException::class)
    override fun release() {
        gateway.releaseDeviceDisplay(id)
    }
}
