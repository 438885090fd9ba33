// Stand-in for the Car App Library (androidx.car.app), which no registry here serves: only what Headswap's host uses.
package androidx.car.app;

import android.view.Surface;

public final class SurfaceContainer {
    private final Surface mSurface;
    private final int mWidth;
    private final int mHeight;
    private final int mDpi;

    public SurfaceContainer(Surface surface, int width, int height, int dpi) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
        mDpi = dpi;
    }

    public Surface getSurface() { return mSurface; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public int getDpi() { return mDpi; }
}
