package com.torravel.headswap.dex;

import android.view.Surface;

/** The shell-side VirtualDevice host (VdmHostMain). */
interface IVdmHost {
    String status();
    int createDisplay(in Surface surface, String name, int width, int height, int density, int flags);
    String lastError();
    int displayGroup(int displayId);
    void resizeDisplay(int displayId, int width, int height, int density);
    void releaseDisplay(int displayId);
}
