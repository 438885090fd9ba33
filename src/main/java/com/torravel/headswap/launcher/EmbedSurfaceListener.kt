package com.torravel.headswap.launcher

import android.graphics.SurfaceTexture
import android.view.TextureView

/** Forwards surface availability to [EmbedHost]. */
internal class EmbedSurfaceListener(
    private val slot: EmbedSlot,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        st: SurfaceTexture,
        w: Int,
        h: Int,
    ) {
        // The listener's size arguments are not passed on; only the slot and texture are.
        EmbedHost.textureAvailable(slot, st)
    }

    /**
     * Size changes need no action here.
     */
    override fun onSurfaceTextureSizeChanged(
        st: SurfaceTexture,
        w: Int,
        h: Int,
    ) = Unit

    /** The texture is released only when the slot no longer holds it. */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = synchronized(slot.lock) { slot.texture !== st }

    /**
     * Frame updates need no action here.
     */
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
}
