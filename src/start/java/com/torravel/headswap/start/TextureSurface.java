// The start's host part: Android's Surface of a SurfaceTexture is valid. Under native graphics Robolectric's
// SurfaceTexture has no native consumer and makes none, so the launcher's app windows would be refused. Nothing draws
// into these.
package com.torravel.headswap.start;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeSurface;

@Implements(Surface.class)
public class TextureSurface extends ShadowNativeSurface {
    @Implementation protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) { return 1; }
    @Implementation protected static boolean nativeIsValid(long ptr) { return ptr != 0; }
    @Implementation protected static void nativeRelease(long ptr) {}
}
