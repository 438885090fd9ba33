/*
 * Adapts a VirtualDisplay to OwnedDisplay by forwarding display, resize and release straight to
 * it.
 */
package com.torravel.headswap.dex

import android.hardware.display.VirtualDisplay
import android.view.Display

/** Штатный displayId, выданный DisplayManager. */
class LocalDisplay(private val virtual: VirtualDisplay) : OwnedDisplay {
    override val display: Display get() = virtual.display
    override fun resize(width: Int, height: Int, density: Int) =
        virtual.resize(width, height, density)
    override fun release() = virtual.release()
}
