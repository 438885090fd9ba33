/*
 * Surface lifecycle callbacks, each tagged with a generation; onFirstFrame is optional and does
 * nothing by default.
 */
package com.torravel.headswap.aa

import java.io.IOException

interface DesktopSurfaceListener {
    fun onSurfaceAvailable(generation: Long, input: SurfaceVideoInput)

    @Throws(IOException::class)
    fun onSurfaceClosing(generation: Long)

    fun onFirstFrame(generation: Long) = Unit
}
